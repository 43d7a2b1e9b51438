package app;

public abstract class NotificationSetup {

    /**
     * Called before a notification channel group is made. The groups need no setup of their own.
     */
    public static void prepare() {
    }
}
