package app.events;

/**
 * Bus event: one chat line from the history.
 */
public class ChatHistoryEvent extends ChatMessage {
    public ChatHistoryEvent(String text, long timestamp, Team sender, byte level) {
        super(text, timestamp, sender, level);
    }
}
