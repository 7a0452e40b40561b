package com.quararo.gif;

/**
 * Resource ids of the notification; notificationIcon is a drawable.
 */
public final class MenuResourceIds {
    public static final int notificationIcon = R.drawable.notification_icon;

    private MenuResourceIds() {
    }
}
