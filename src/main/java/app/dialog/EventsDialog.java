package app.dialog;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.TurfMapFragment;

import app.events.Event;

import java.util.List;

import se.turfwars.android.R;

/**
 * Lists current events. Tapping one opens its EventDialog, which is given this list so it can
 * close it too.
 */
public class EventsDialog extends BaseDialog {
    public EventsDialog(TurfMapFragment act) {
        super(act, R.layout.dialog_events);
    }

    @Override
    void setup() {
        show(null, true);
    }

    @Override
    void fill() {
        // posText is null, so only the close button shows.
        configureViews(this.act.getResources().getString(R.string.events_title), null, null, this.act.getResources().getString(R.string.close), null, null, null);
        LinearLayout root = (LinearLayout)this.view.findViewById(R.id.content);
        // An empty list leaves only the title and the close button.
        List<Event> events = this.act.eventCountdown.getEventsSorted();

        for(int i = 0; i < events.size(); ++i) {
            final Event e = (Event)events.get(i);
            // inflateWith does not attach the view, so it must be added to root explicitly.
            View ev = this.inflateWith(R.layout.event_cell, root);
            ((TextView)ev.findViewById(R.id.when)).setText(e.getStatusText());
            ((TextView)ev.findViewById(R.id.title)).setText(e.name);
            ev.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    (new EventDialog(EventsDialog.this.act, e, EventsDialog.this)).showDialog();
                }
            });
            root.addView(ev);
        }

    }
}
