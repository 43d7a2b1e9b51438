package com.daldezo.turf;

import android.app.NotificationChannel;

/**
 * Builds an Android NotificationChannel from an id, a display name and an importance level.
 */
public abstract class NotificationChannels {

    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
