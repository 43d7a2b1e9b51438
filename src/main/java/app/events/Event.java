/*
 * Represents a timed map event with a start and stop time in milliseconds, an optional place and a
 * polygon of int vertex pairs. Every time check uses the active Turf's server time when one is
 * present, else the device clock, so getState, isRunning and the countdown methods share one
 * source. compareTo orders ended events first. The text methods format times through this event's
 * own Calendar and one static formatter.
 */
package app.events;

import com.daldezo.turf.Turf;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import app.TurfMapFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import java8.util.function.Function;

import app.dialogs.ZoneManager;

import se.turfwars.android.R;

public class Event implements Comparable {
    /**
     * The pattern gives day and month without a year, followed by a 24-hour time.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("d/M HH:mm");
    public int id;
    private long start;
    private long stop;
    public String info;
    private String link;
    public String name;
    public String type;
    public LatLng place;
    /**
     * Raw list that should hold int[] pairs, since containsPoint casts each element to int[] and
     * reads indexes 0 and 1.
     */
    public List vertexes = Collections.synchronizedList(new ArrayList<>());
    public boolean monthEvent;
    public LatLngBounds eventBox;
    /**
     * Reused by all three text methods, each of which sets its time just before formatting.
     */
    private Calendar calendar = Calendar.getInstance();
    private final TurfMapFragment context;

    public Event(TurfMapFragment context) {
        this.context = context;
    }

    /**
     * Server time from the active Turf, or System.currentTimeMillis() when no Turf is active.
     */
    private long currentTime() {
        return (Long) context.activeTurfOptional.map((Function<Turf, Long>) Turf::getServerTime)
            .orElse(System.currentTimeMillis());
    }

    /**
     * Ended events (state 1) come before all others and sort among themselves by stop ascending;
     * all other pairs, running or upcoming alike, sort by start ascending. Example: an ended event
     * with stop 500 goes before an upcoming one with start 100, whatever the times.
     */
    public int compareStart(Event other) {
        int state1 = getState();
        int state2 = other.getState();
        if (state1 == 1 && state2 == 1) {
            return Long.valueOf(stop).compareTo(Long.valueOf(other.stop));
        }
        if (state1 == 1 && state2 != 1) {
            return -1;
        }
        if (state1 != 1 && state2 == 1) {
            return 1;
        }
        return Long.valueOf(start).compareTo(Long.valueOf(other.start));
    }

    /**
     * State 0 gives the "now" string, 1 the "ended" string, and 2 the formatted start time.
     */
    public String getStatusText() {
        int s = getState();
        if (s != 0) {
            if (s != 1) {
                calendar.setTimeInMillis(start);
                return dateFormat.format(calendar.getTime());
            }
            return context.getActivity().getString(R.string.event_ended);
        }
        return context.getActivity().getString(R.string.event_now);
    }

    public String getStartText() {
        calendar.setTimeInMillis(start);
        return dateFormat.format(calendar.getTime());
    }

    @Override
    public int compareTo(Object other) {
        return compareStart((Event) other);
    }

    /**
     * Returns 1 once now is past stop, 0 strictly between start and stop, otherwise 2. A time
     * equal to start or stop gives 2, while isRunning counts both as running. Example with start
     * 1000 and stop 2000: now 1500 gives 0, 2000 gives 2, 2001 gives 1.
     */
    public int getState() {
        long currentDate = currentTime();
        if (currentDate > stop) {
            return 1;
        }
        if (currentDate > start && currentDate < stop) {
            return 0;
        }
        return 2;
    }

    public String getStopText() {
        calendar.setTimeInMillis(stop);
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Turns negative once stop has passed; getMillisToStart does the same after start.
     */
    public long getMillisToStop() {
        return stop - currentTime();
    }

    public long getMillisToStart() {
        return start - currentTime();
    }

    public boolean isRunning() {
        long currentDate = currentTime();
        return currentDate <= stop && currentDate >= start;
    }

    /**
     * Copies the vertex pairs into separate x and y arrays and passes them with the count to
     * ZoneManager.isPointInPolygon; i2 only advances the index after each pair.
     */
    public boolean containsPoint(int lat, int lng) {
        int size = vertexes.size();
        int[] x = new int[size];
        int[] y = new int[size];
        int i = 0;
        for (int[] position : (List<int[]>) vertexes) {
            int i2 = i + 1;
            x[i] = position[0];
            y[i] = position[1];
            i = i2;
        }
        return ZoneManager.isPointInPolygon(lat, lng, x, y, size);
    }

    public boolean isTeams() {
        // The literal comes first, so a null type gives false.
        return "teams".equals(type);
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setMonthEvent(boolean monthEvent) {
        this.monthEvent = monthEvent;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPlace(double lat, double lng) {
        this.place = new LatLng(lat, lng);
    }

    /**
     * Both values are milliseconds on the same clock as currentTime, because getState compares
     * against them directly.
     */
    public void setTimes(long start, long stop) {
        this.start = start;
        this.stop = stop;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Event{");
        sb.append(", id=").append(this.id);
        sb.append(", start=").append(this.start);
        sb.append(", stop=").append(this.stop);
        sb.append(", info='").append(this.info).append('\'');
        sb.append(", link='").append(this.link).append('\'');
        sb.append(", name='").append(this.name).append('\'');
        sb.append(", type='").append(this.type).append('\'');
        sb.append(", place=").append(this.place);
        sb.append(", vertexes=").append(this.vertexes);
        sb.append(", monthEvent=").append(this.monthEvent);
        sb.append(", eventBox=").append(this.eventBox);
        sb.append('}');
        return sb.toString();
    }
}
