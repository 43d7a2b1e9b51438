package app;

import android.app.NotificationChannelGroup;

public abstract class NotificationChannelGroups {

    /**
     * NotificationChannelGroup exists only from API level 26, so callers must check the version first.
     */
    public static NotificationChannelGroup create(String id, CharSequence name) {
        return new NotificationChannelGroup(id, name);
    }
}
