package app.events;

/**
 * Bus event: move the camera to an event's area and draw it.
 */
public class ShowEventAreaEvent {
    public final Event area;

    public ShowEventAreaEvent(Event area) {
        this.area = area;
    }
}
