/*
 * Turns each store callback into a NativeBridge event. The emit is posted through
 * AldeLia.runOnGLThread, so the native side always receives it on the main thread, whatever thread
 * the store reported from.
 */
package com.aldelia.plugin;

import com.aldelia.jnibridge.NativeBridge;

/** Hands the results of a store plug-in to the game's native side, one event name a callback. */
public final class IAPWrapper {

    private IAPWrapper() {
    }

    public static void onInitialized(boolean result) {
        emit("IAP.onInitialized", result);
    }

    public static void onRequestResult(InterfaceIAP adapter, int ret, String msg, String data) {
        emit("IAP.onRequestResult", ret, msg, data);
    }

    public static void onPayResult(InterfaceIAP adapter, int ret, String msg) {
        // The shorter forms fill the missing receipt, payload and order id with empty strings, so
        // IAP.onPayResult always carries five values.
        onPayResult(adapter, ret, msg, "", "", "");
    }

    public static void onPayResult(InterfaceIAP adapter, int ret, String msg, String orderId) {
        onPayResult(adapter, ret, msg, "", "", orderId);
    }

    public static void onPayResult(InterfaceIAP adapter, int ret, String msg, String receipt, String payload, String orderId) {
        emit("IAP.onPayResult", ret, msg, receipt, payload, orderId);
    }

    public static void onRestoreComplete(boolean result, String msg) {
        emit("IAP.onRestoreComplete", result, msg);
    }

    private static void emit(final String name, final Object... values) {
        // The varargs array goes to NativeBridge.emit as one Object, so the receiver gets the
        // whole array, e.g. [0, "ok", "", "", "A1"], not separate arguments.
        AldeLia.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeBridge.emit(name, values);
            }
        });
    }
}
