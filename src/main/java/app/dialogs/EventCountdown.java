/*
 * Keeps known events in a SparseArray keyed by event id and turns their start and stop times into
 * one-shot timers that post chat notices, toasts, a ten-second on-screen countdown and vibrations.
 * Events enter through createEvent or addEvent but get timers only when rescheduleAll runs. That
 * method bumps a generation counter so older timers do nothing, then calls scheduleEvent for each
 * event. scheduleEvent picks which edge to time from the event state and posts announceStart,
 * showEventLabels and showCountdownTick at fixed offsets before it. The lookup methods read the
 * same array for the rest of the map screen.
 */
package app.dialogs;

import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.TurfMapFragment;
import app.animation.AnimationEndListener;
import app.events.Event;
import com.daldezo.turf.android.views.ChatView;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.turfwars.android.R;

public class EventCountdown {
    private final TurfMapFragment host;
    private final SparseArray events = new SparseArray();
    private int generation;

    public EventCountdown(TurfMapFragment host) {
        this.host = host;
    }

    private void hideCountdownLayout() {
        host.hideViewAnimated(R.id.countdown_layout, R.anim.fade_out_long);
    }

    /**
     * Runs once per second before an edge, with seconds counting down from 10 to 0. Tick 10
     * animates the layout in, while lower ticks just set it visible. A countdown posted with under
     * ten seconds left has no tick 10, so it still appears.
     */
    private void showCountdownTick(int seconds, boolean start, Event event) {
        host.setViewVisibilityById(R.id.countdown_text, View.VISIBLE);
        host.setViewVisibilityById(R.id.countdown_title, View.VISIBLE);
        if(seconds == 10)
            host.showViewAnimated(R.id.countdown_layout, R.anim.timer_in);
        else if(seconds < 10)
            host.setViewVisibilityById(R.id.countdown_layout, View.VISIBLE);
        TextView countdown = host.findViewOptional(R.id.countdown).map(v ->(TextView) v).orElse(null);
        // Without the countdown text view the tick stops here, after the layout and label
        // visibility is already set.
        if (countdown == null)
            return;

        // Tick 0 ends the countdown and the layout fades out 2000 ms later. The ended text drops
        // to 50sp, and showEventLabels sets it back to 80sp before the next countdown.
        if(seconds == 0) {
            if(start) {
                countdown.setText(host.resources.getString(R.string.event_go));
                ChatView.addSystemMessage(host, new ChatView.ChatMessageData(host.resources.getString(R.string.event_n_started, event.name), null, true, (byte) 2));
            } else {
                countdown.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50f);
                countdown.setText(host.resources.getString(R.string.event_ended_));
                ChatView.addSystemMessage(host, new ChatView.ChatMessageData(host.resources.getString(R.string.event_n_ended, event.name), null, true, (byte) 2));
            }
            host.setViewVisibilityById(R.id.countdown_title, View.GONE);
            host.timers.scheduleOnce(host.activity, 2000, () -> hideCountdownLayout());
            host.vibrate(700);
        } else {
            host.vibrate(80);
            countdown.setText(seconds + "");
        }
        // Each tick, including the last, replays the timer_out animation on the number.
        host.hideViewWithListener(R.id.countdown, R.anim.timer_out, new AnimationEndListener());
    }

    /**
     * Posts every timer for one event edge: start=true asks for the start countdown, false for the
     * stop countdown. A state 0 event that is not a month event is redirected to the stop side,
     * and a state 0 month event gets nothing. A start request in state 2 also schedules the stop
     * side for non-month events. The stop side is skipped in state 1 and for any start request
     * outside state 2.
     */
    private void scheduleEvent(Event event, boolean start) {
        int eventState = event.getState();
        if (eventState == 0) {
            boolean monthEvent = event.monthEvent;
            if (!monthEvent && start) {
                scheduleEvent(event, false);
                return;
            }
            if (monthEvent)
                return;
        }
        long waitTime;
        if (start && eventState == 2) {
            waitTime = event.getMillisToStart();
            if(!event.monthEvent)
                scheduleEvent(event, false);
        } else {
            if (start || eventState == 1)
                return;
            waitTime = event.getMillisToStop();
        }

        // Edges more than two days (172,800,000 ms) away get no timers.
        if(waitTime > 172800000)//2 days
            return;

        // Under 30 minutes before a start, one announcement is posted per whole 30-second mark
        // remaining. With waitTime 95,000, left takes 90,000, 60,000 and 30,000, posted at delays
        // 5,000, 35,000 and 65,000.
        if(waitTime < 1800000 && start) {//30m
            for (long left = waitTime - waitTime%30000; left > 0; left -= 30000) {
                long diff = left;
                post(waitTime-diff, () -> announceStart(diff, event));
            }
        }

        //chat notice
        post(waitTime-14000, () -> showEventLabels(start, event));

        //countdown
        int ticks = (int) (waitTime < 10000 ? waitTime / 1000 : 10);

        // ticks is 10, or the whole seconds left when the edge is under 10 s away. Tick i is
        // posted i seconds before the edge, so for waitTime 6,500, ticks 6 down to 0 fire at
        // delays 500 through 6,500.
        for(int i = 0; i <= ticks; i++) {
            int secs = i;
            post(waitTime-(i*1000), () -> showCountdownTick(secs, start, event));
        }
    }

    private void announceStart(long time, Event event) {
        // Whole minutes pick the channel: over 5 goes to chat, 2 to 5 goes to a toast in minutes,
        // and under 2 goes to a toast in seconds. A time of 90,000 gives 1 minute, so the text is
        // "90".
        if (time/1000/60 > 5) {
            String txt = host.resources.getString(R.string.event_starting_in_m, event.name, "" + time / 1000.0 / 60.0);
            ChatView.addSystemMessage(host, new ChatView.ChatMessageData(txt, null, true, (byte) 2));
        } else if (time/1000/60 > 1) {
            host.toaster.sendAction(new FormattedMessage(R.string.event_starting_in_m, event.name, "" + time / 1000.0 / 60.0), Toast.LENGTH_SHORT, (byte) 2);
        } else {
            host.toaster.sendAction(new FormattedMessage(R.string.event_starting_in_s, event.name, "" + time / 1000), Toast.LENGTH_SHORT, (byte) 2);
        }
    }

    /**
     * Posted 14 s before the edge, so the title, event name and 80sp number size are set before
     * tick 10 arrives 10 s before it.
     */
    private void showEventLabels(boolean start, Event event) {
        host.findViewOptional(R.id.countdown_title).map(v -> (TextView) v).ifPresent(v -> v.setText(start ?
                host.resources.getString(R.string.event_starting_in) :
                host.resources.getString(R.string.event_ending_in)));
        host.findViewOptional(R.id.countdown_text).map(v -> (TextView) v).ifPresent(v -> v.setText(event.name));
        host.findViewOptional(R.id.countdown).map(v -> (TextView) v).ifPresent(v -> v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 80f));
    }

    /**
     * Timers posted before the last rescheduleAll do nothing when they fire.
     */
    private void post(long delay, Runnable run) {
        int posted = generation;
        host.timers.scheduleOnce(host.activity, delay, () -> { if (posted == generation) run.run(); });
    }

    /**
     * Timers posted before this call are voided first, then every stored event is scheduled afresh
     * as a start request; scheduleEvent routes it to the stop side where the state calls for it.
     */
    public void rescheduleAll() {
        generation++;
        for (int i=0; i < events.size(); i++) {
            Event e = (Event)events.get(events.keyAt(i));
            if (e != null)
                scheduleEvent(e, true);
        }
    }

    public void addEvent(Event event) {
        // A second event with an existing id is ignored and the first one stays.
        if(events.get(event.id, null) == null)
            events.append(event.id, event);
    }

    /**
     * Builds an Event from raw values and stores it. Coordinates arrive as integer micro-degrees,
     * so 59329300 becomes 59.3293. Any exception is logged with the id, and if it is raised before
     * addEvent the event is not stored.
     */
    public void createEvent(long id, String name, long start, long end, String description, String link, String type, int[] centerPoint, int[][] vertexes, boolean monthEvent) {
        try {
            Event event = new Event(host);
            event.setId((int) id);
            event.setTimes(start, end);
            event.setName(name);
            event.setInfo(description);
            event.setLink(link);
            event.setType(type);
            event.setMonthEvent(monthEvent);

            if (centerPoint != null) {
                event.setPlace(centerPoint[0] / 1E6, centerPoint[1] / 1E6);
            }
            // Each vertex is copied into a new two-int array for event.vertexes, and all vertexes
            // feed the LatLngBounds kept in eventBox.
            if (vertexes != null) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (int[] vertex : vertexes) {
                    int[] point = new int[2];
                    point[0] = vertex[0];
                    point[1] = vertex[1];
                    event.vertexes.add(point);
                    builder.include(AppUtils.toLatLng(vertex));
                }

                event.eventBox = builder.build();
            }
            addEvent(event);
            // A running event is queued for the camera tracker only when its pendingEvents list
            // exists, and its area is shown either way.
            if(event.isRunning()) {
                if (host.cameraTracker.pendingEvents != null)
                    host.cameraTracker.pendingEvents.add(event);
                host.zoneEventHandler.showEventArea((int) id);
            }
        } catch (Exception e) {
            Log.e("EventCountdown", "Could not add event " + id, e);
        }
    }

    public Event getEvent(int id) {
        return (Event)events.get(id, null);
    }

    public final List getEventsSorted() {
        List<Event> eventList = new ArrayList<>();
        for (int i=0; i < events.size(); i++) {
            Event e = (Event)events.get(events.keyAt(i), null);
            if (e != null)
                eventList.add(e);
        }
        // Ordered by Event's own compareTo; the result is a new list, so sorting leaves the
        // SparseArray untouched.
        Collections.sort(eventList);
        return eventList;
    }

    /**
     * Collects state 0 events that are not month events, in the SparseArray's ascending id order.
     */
    public List getPendingEvents() {
        ArrayList results = new ArrayList<>();
        for (int i=0; i < events.size(); i++) {
            Event e = (Event)events.get(events.keyAt(i));
            if (e.getState() == 0 && !e.monthEvent)
                results.add(e);
        }
        return results;
    }

    public Event findPendingById(int eventId) {
        List<Event> pending = getPendingEvents();

        if (pending.size() > 0)
        {
            for (Event event: pending) {
                if (event.id == eventId)
                    return event;
            }
        }
        return null;
    }

    /**
     * Returns the first event in id order whose isTeams is true, whether it is running or not.
     */
    public Event findActiveEvent()
    {
        for (int i = 0; i < events.size(); i++) {
            Event event  = (Event) events.get(events.keyAt(i));
            if (event == null)
                continue;
            if (event.isTeams())
                return event;
        }
        return null;
    }

    /**
     * An absent or not-running event gives none; otherwise the result is teams or normal according
     * to isTeams.
     */
    public EventMode getEventMode(int eventId) {
        Event event = (Event) events.get(eventId, null);
        if(event != null && event.isRunning()) {
            if(event.isTeams())
                return EventMode.teams;
            return EventMode.normal;
        }
        return EventMode.none;
    }


    public enum EventMode{none, normal, teams}
}
