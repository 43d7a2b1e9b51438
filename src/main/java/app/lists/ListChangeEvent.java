package app.lists;

/**
 * A change of an observable list: an item was added (or replaced) or removed.
 */
public class ListChangeEvent {
    public enum Action {ADD, REMOVE}

    private final Action action;

    public ListChangeEvent(Action action) {
        this.action = action;
    }

    public Action getAction() {
        return action;
    }
}
