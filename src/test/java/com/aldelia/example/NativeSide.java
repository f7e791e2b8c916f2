/*
 * Records every event handed to it as a receiver, in arrival order, and prints each one when print
 * is set. The constructor passes the new instance to NativeBridge.setReceiver. Tests then call
 * settle to let queued background and main-looper work finish, and read the results through values
 * or last, which match events by name. The event lists are filled on whatever thread delivers the
 * callback, so onEvent and values hold the instance lock.
 */
package com.aldelia.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.aldelia.jnibridge.NativeBridge;
import com.aldelia.plugin.AldeLia;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Stands in for the game's native side: the NativeBridge receiver, which keeps and may print each event. */
public class NativeSide implements NativeBridge.Receiver {

    /**
     * names and events stay index-aligned: entry i of names is the name of entry i of events,
     * because onEvent adds to both under the same lock.
     */
    public final List<String> names = new ArrayList<String>();
    public final List<Object> events = new ArrayList<Object>();
    private final boolean print;

    public NativeSide(boolean print) {
        this.print = print;
        NativeBridge.setReceiver(this);
    }

    @Override
    public synchronized void onEvent(String name, Object event) {
        names.add(name);
        events.add(event);
        if (print) {
            System.out.println(name + " " + describe(event));
        }
    }

    /** Each event of that name: an Object[]'s items, or the event object. */
    public synchronized List<Object[]> values(String name) {
        List<Object[]> values = new ArrayList<Object[]>();
        for (int i = 0; i < names.size(); ++i) {
            if (names.get(i).equals(name)) {
                Object e = events.get(i);
                // An event that is already an Object[], such as {0, "ok", ""}, is kept as it is.
                // Any other object, such as a PluginOneSignalEvent, is wrapped as a one-item
                // array, so callers read it at index 0.
                values.add(e instanceof Object[] ? (Object[]) e : new Object[] {e});
            }
        }
        return values;
    }

    public Object[] last(String name) {
        List<Object[]> values = values(name);
        // With no event of that name, values is empty and the index is -1, so this throws
        // IndexOutOfBoundsException.
        return values.get(values.size() - 1);
    }

    /** An Object[]'s items, or an event object's public fields. */
    static String describe(Object event) {
        if (event instanceof Object[]) {
            return Arrays.toString((Object[]) event);
        }
        StringBuilder s = new StringBuilder(event.getClass().getSimpleName()).append(" {");
        for (Field f : event.getClass().getFields()) {
            // getFields also returns inherited public fields, and only instance fields among them
            // are printed.
            if (!Modifier.isStatic(f.getModifiers())) {
                try {
                    s.append(' ').append(f.getName()).append('=').append(f.get(event));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return s.append(" }").toString();
    }

    /** Lets the background work end and the main looper run what was posted, a few rounds, so that every result arrives. */
    public static void settle() throws InterruptedException {
        // Each of the four rounds queues a marker task in the background, waits up to ten seconds
        // for it to run, and then idles the main looper. Repeating catches work that queues
        // further work. A timeout is not reported, because await's false result is ignored.
        for (int round = 0; round < 4; ++round) {
            CountDownLatch done = new CountDownLatch(1);
            AldeLia.executeInBackground(done::countDown);
            done.await(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
