package com.aldelia.plugin;

/**
 * One push event for the native side. type holds one of the k constants and is fixed at
 * construction; the other fields are public and set afterwards.
 */
public class PluginOneSignalEvent {

    public static final int kOnNotificationOpened = 0;
    public static final int kOnNotification = 1;
    public static final int kOnGetTags = 2;
    public static final int kOnIdsAvailable = 3;
    public static final int kOnPostNotification = 4;
    public static final int kOnNotificationReceived = 5;

    public final int type;
    public String message;
    public boolean isActive;
    public String additionalData;
    public String userId;
    public String pushToken;
    public boolean success;

    public PluginOneSignalEvent(int type) {
        this.type = type;
    }
}
