/*
 * Relays named events from the library to the one receiver that the native side installs.
 * setReceiver replaces any earlier receiver, and emit calls it on the caller's own thread.
 */
package com.aldelia.jnibridge;

/**
 * Hands events to the game's native side. That side is not in this library: it registers one
 * receiver, and with none registered an event is dropped.
 */
public final class NativeBridge {

    public interface Receiver {
        void onEvent(String name, Object event);
    }

    private static volatile Receiver sReceiver;

    private NativeBridge() {
    }

    public static void setReceiver(Receiver receiver) {
        sReceiver = receiver;
    }

    public static void emit(String name, Object event) {
        // Read the volatile field once, so a concurrent setReceiver(null) can't empty it between
        // the check and the call.
        Receiver receiver = sReceiver;
        if (receiver != null) {
            receiver.onEvent(name, event);
        }
    }
}
