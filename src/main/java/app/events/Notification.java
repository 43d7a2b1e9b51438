package app.events;

/**
 * Bus event: a toast (duration 0 short, 1 long) that also goes to the chats named by kind.
 */
public class Notification {
    public final int resId;
    public final int duration;
    public final byte kind;

    public Notification(int resId, int duration, byte kind) {
        this.resId = resId;
        this.duration = duration;
        this.kind = kind;
    }
}
