/*
 * Checks that AldeLiaOneSignalListener turns its notification and id callbacks into
 * PluginOneSignalEvent objects that reach the native side only after the background executor and
 * main looper have run. After settle, two events named PluginOneSignalEvent arrive in call order.
 * Their type is kOnNotification or kOnIdsAvailable, and the call's arguments are copied into
 * fields.
 */
package com.aldelia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aldelia.example.NativeSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AldeLiaOneSignalListenerTest {

    @Test
    public void callbacks_reachTheNativeSideOnTheMainLooper() throws Exception {
        NativeSide nativeSide = new NativeSide(false);
        AldeLiaOneSignalListener listener = new AldeLiaOneSignalListener();
        listener.onNotification(true, "hello", "{\"k\":1}");
        listener.onIdsAvailable("user", "token");
        // Nothing arrives synchronously: the events are posted, not delivered on the calling
        // thread.
        assertTrue(nativeSide.events.isEmpty());

        NativeSide.settle();
        List<Object[]> events = nativeSide.values("PluginOneSignalEvent");
        PluginOneSignalEvent notification = (PluginOneSignalEvent) events.get(0)[0];
        assertEquals(PluginOneSignalEvent.kOnNotification, notification.type);
        assertTrue(notification.isActive);
        assertEquals("hello", notification.message);
        assertEquals("{\"k\":1}", notification.additionalData);
        PluginOneSignalEvent ids = (PluginOneSignalEvent) events.get(1)[0];
        assertEquals(PluginOneSignalEvent.kOnIdsAvailable, ids.type);
        assertEquals("user", ids.userId);
        assertEquals("token", ids.pushToken);
        assertEquals(2, events.size());
    }
}
