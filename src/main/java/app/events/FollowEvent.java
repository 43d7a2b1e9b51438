package app.events;

/**
 * Bus event: supporter status and GPS bonus of the own player.
 */
public class FollowEvent {
    public final boolean enabled;
    public final boolean bonus;

    public FollowEvent(boolean enabled, boolean bonus) {
        this.enabled = enabled;
        this.bonus = bonus;
    }
}
