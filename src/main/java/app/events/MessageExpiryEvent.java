package app.events;

import app.dialogs.EventCountdown;

/**
 * Bus event for the status bar: a player's points, or a text flashed for a while.
 */
public class MessageExpiryEvent {
    public enum Type {UPDATE_USER_POINTS, SET_TEXT}

    public final Type type;
    public boolean isOwn;
    public int points;
    public int pph;
    public int zones;
    public EventCountdown.EventMode mode;
    public String title;
    public long subtitle;

    /**
     * A null text restores the points; a delay of -1 keeps the text.
     */
    public MessageExpiryEvent(String text, long delayMs) {
        this.type = Type.SET_TEXT;
        this.title = text;
        this.subtitle = delayMs;
    }

    public MessageExpiryEvent(Team entry, EventCountdown.EventMode mode) {
        this.type = Type.UPDATE_USER_POINTS;
        this.isOwn = entry.isOwnedByMe();
        this.points = entry.score;
        this.pph = entry.points;
        this.zones = entry.turnsLeft;
        this.mode = mode;
    }
}
