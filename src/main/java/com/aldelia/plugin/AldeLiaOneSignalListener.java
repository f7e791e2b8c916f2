/*
 * Passes push-notification callbacks to native code. Each method copies its arguments into a
 * PluginOneSignalEvent tagged with a kind constant, then posts a task to the GL thread that emits
 * the event through NativeBridge under the fixed name "PluginOneSignalEvent". The methods share no
 * state, and each call builds and posts its own event.
 */
package com.aldelia.plugin;

import com.aldelia.jnibridge.NativeBridge;

public class AldeLiaOneSignalListener {
    /**
     * This is the callback for when a notification is opened
     *
     * @param strJson
     */
    public void onNotificationOpened(String strJson) {
        // The event is fully filled in before it is posted, so the GL thread emits it complete; it
        // is final so the runnable can capture it.
        final PluginOneSignalEvent event = new PluginOneSignalEvent(PluginOneSignalEvent.kOnNotificationOpened);
        event.message = strJson;
        // Emitting on the GL thread keeps native event handling off the caller's thread; the call
        // returns before the emit happens.
        AldeLia.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeBridge.emit("PluginOneSignalEvent", event);
            }
        });
    }

    /**
     * This is a callback handler for a notification
     *
     * @param isActive
     * @param message
     * @param additionalData
     */
    public void onNotification(boolean isActive, String message, String additionalData) {
        // Only isActive, message and additionalData are set; fields not set here keep their
        // defaults from PluginOneSignalEvent.
        final PluginOneSignalEvent event = new PluginOneSignalEvent(PluginOneSignalEvent.kOnNotification);
        event.isActive = isActive;
        event.message = message;
        event.additionalData = additionalData;
        AldeLia.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeBridge.emit("PluginOneSignalEvent", event);
            }
        });
    }

    /**
     * This is a callback handler for getTags
     *
     * @param message
     */
    public void onGetTags(String message) {
        final PluginOneSignalEvent event = new PluginOneSignalEvent(PluginOneSignalEvent.kOnGetTags);
        event.message = message;
        AldeLia.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeBridge.emit("PluginOneSignalEvent", event);
            }
        });
    }

    /**
     * This is a callback handler for idsAvailable
     *
     * @param userId
     * @param pushToken
     */
    public void onIdsAvailable(String userId, String pushToken) {
        // Carries userId and pushToken rather than message, so native handlers must read the
        // fields that match the event kind.
        final PluginOneSignalEvent event = new PluginOneSignalEvent(PluginOneSignalEvent.kOnIdsAvailable);
        event.userId = userId;
        event.pushToken = pushToken;
        AldeLia.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeBridge.emit("PluginOneSignalEvent", event);
            }
        });
    }

    /**
     * This is a callback handler for the result of the notification post
     *
     * @param success
     * @param message
     */
    public void onPostNotification(boolean success, String message) {
        // success carries the post outcome and message holds the accompanying text.
        final PluginOneSignalEvent event = new PluginOneSignalEvent(PluginOneSignalEvent.kOnPostNotification);
        event.success = success;
        event.message = message;
        AldeLia.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeBridge.emit("PluginOneSignalEvent", event);
            }
        });
    }

    /**
     * This is a callback handler for a received notification
     *
     * @param strJson
     */
    public void onNotificationReceived(String strJson) {
        // Same shape as onNotificationOpened, told apart only by the kind constant.
        final PluginOneSignalEvent event = new PluginOneSignalEvent(PluginOneSignalEvent.kOnNotificationReceived);
        event.message = strJson;
        AldeLia.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeBridge.emit("PluginOneSignalEvent", event);
            }
        });
    }
}
