package app.events;

/**
 * Bus event: the zones on the map must be reloaded.
 */
public class MapUpdateEvent {
}
