package app.events;

/**
 * A live chat line as it arrives, before ChatView turns it into a Member.
 */
public class ChatMessage {
    public final String text;
    public final long timestamp;
    public final Team sender;
    public final byte level;

    public ChatMessage(String text, long timestamp, Team sender, byte level) {
        this.text = text;
        this.timestamp = timestamp;
        this.sender = sender;
        this.level = level;
    }
}
