package app.dialog;

import android.widget.TextView;

import app.TurfMapFragment;

import app.events.ShowEventAreaEvent;
import app.events.BusProvider;
import app.events.Event;

import se.turfwars.android.R;

/**
 * Shows one event. It also holds the dialog it was opened from, so "where" can close both.
 */
public class EventDialog extends BaseDialog {
    private Event event;
    private BaseDialog parent;

    public EventDialog(TurfMapFragment act, Event event, BaseDialog parent) {
        super(act, R.layout.dialog_event);
        this.event = event;
        this.parent = parent;
    }

    @Override
    void setup() {
        show(null, true);
    }

    @Override
    void fill() {
        // The "where" button is shown only when the event has a place.
        if (this.event.place == null) {
            this.configureViews(this.event.name, this.event.info, null, this.act.getResources().getString(R.string.close), null, null, null);
        } else {
            this.configureViews(this.event.name, this.event.info, this.act.getResources().getString(R.string.where), this.act.getResources().getString(R.string.close), null, this.createWhereAction(), null);
        }

        ((TextView)this.view.findViewById(R.id.event_start)).setText(this.event.getStartText());
        ((TextView)this.view.findViewById(R.id.event_stop)).setText(this.event.getStopText());
    }

    private Runnable createWhereAction() {
        return new Runnable() {
            public void run() {
                // Both dialogs are closed before the area event is posted. The post itself goes
                // through runIfVisible.
                EventDialog.this.parent.dismissIfShowing();
                EventDialog.this.dismissIfShowing();
                final ShowEventAreaEvent s = new ShowEventAreaEvent(EventDialog.this.event);
                EventDialog.this.act.runIfVisible(new Runnable() {
                    public void run() {
                        BusProvider.getBus().post(s);
                    }
                });
            }
        };
    }
}
