package app;

public abstract class ChannelSetup {

    /**
     * Called before a notification channel is made. The channels need no setup of their own.
     */
    public static void prepare() {
    }
}
