/*
 * Supplies the rows of a chat list from the owning ChatView's visibleMessages, one chat_cell per
 * message, with text made of an optional bracketed timestamp, an optional sender name and the
 * message title. Binding row 0 also asks the active Turf for history under the view's filter, and
 * refreshPending keeps that to one request in flight. Message age is measured against the Turf's
 * server time when one is active, and setting 14 together with that age chooses a relative, clock
 * or date stamp.
 */
package com.daldezo.turf.android.views;

import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldezo.turf.Turf;

import app.TurfMapFragment;

import app.events.Member;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import se.turfwars.android.R;

class ChatAdapter extends BaseAdapter {
    private final ChatView chatView;
    private final TurfMapFragment activity;
    /**
     * Cleared only through markRefreshed from the history callback; if that callback never runs,
     * row 0 sends no further requests.
     */
    private boolean refreshPending = false;
    /**
     * Colors the sender name; the span object is static and shared by every row.
     */
    private static final ForegroundColorSpan messageColorSpan = new ForegroundColorSpan(-1973791);
    /**
     * Shrinks the timestamp prefix to half the text size.
     */
    private static final RelativeSizeSpan timeSizeSpan = new RelativeSizeSpan(0.5F);
    /**
     * Day/month stamp for older messages, e.g. "3/7".
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("d/M");
    /**
     * 24-hour clock stamp, e.g. "14:05".
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    public ChatAdapter(ChatView chatView) {
        this.chatView = chatView;
        this.activity = chatView.activity;
    }

    private void markRefreshed() {
        this.refreshPending = false;
    }

    private void listenForUpdates(Turf turf) {
        // The callback clears the flag so that the next bind of row 0 may send a new request.
        turf.requestHistory(this.chatView.filter, () -> {
            this.markRefreshed();
        });
    }

    public int getCount() {
        return this.chatView.visibleMessages.size();
    }

    /**
     * getView reads rows straight from visibleMessages, so this adapter offers no item objects and
     * no stable ids.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int arg0) {
        return 0L;
    }

    public View getView(int position, View v, ViewGroup arg2) {
        // Binding row 0 sends at most one update request at a time. The flag is set only when a
        // request is sent, and cleared only by the request's callback.
        if (position == 0 && !this.refreshPending) {
            this.activity.activeTurfOptional.ifPresent((turf) -> {
                this.refreshPending = true;
                this.listenForUpdates(turf);
            });
        }

        // Reuses the recycled row when there is one; a new row is inflated without a parent
        // because the list attaches it.
        if (v == null) {
            v = LayoutInflater.from(this.activity.activity).inflate(R.layout.chat_cell, null);
        }

        Member comment = (Member)this.chatView.visibleMessages.get(position);
        LinearLayout layout = (LinearLayout)v;
        layout.setGravity(Gravity.LEFT);
        TextView text = (TextView)v.findViewById(R.id.chat_text);
        // Prefers server time so that ages do not drift with the device clock; without an active
        // Turf the device clock is used.
        long now = this.activity.activeTurfOptional.map(Turf::getServerTime).orElse(System.currentTimeMillis());
        long diff = now - comment.timestamp;
        // True selects clock or date stamps over relative ages.
        boolean absoluteTime = (Boolean)this.activity.settings.getSetting((byte)14);
        String timestamp = null;
        // Truncates to whole minutes; a message dated ahead of "now" gives zero or fewer minutes
        // and is shown as "now".
        int minutes = (int)(diff / 1000L / 60L);
        // Active messages get no timestamp, so the text starts with the name.
        if (!comment.active) {
            if (!absoluteTime) {
                // Relative mode, by age: 240 to 359 minutes shows clock time, 60 to 239 whole
                // hours (150 gives "[2h] "), 1 to 59 minutes ("[5m] "), 0 or less the "now"
                // string, and 360 or more the date.
                if (minutes >= 240 && minutes < 360) {
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(comment.timestamp);
                    timestamp = "[" + timeFormat.format(c.getTime()) + "] ";
                } else if (minutes >= 60 && minutes < 240) {
                    timestamp = "[" + minutes / 60 + "h] ";
                } else if (minutes < 60 && minutes > 0) {
                    timestamp = "[" + minutes + "m] ";
                } else if (minutes <= 0) {
                    timestamp = "[" + this.activity.getContext().getString(R.string.chat_time_now) + "] ";
                } else {
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(comment.timestamp);
                    timestamp = "[" + dateFormat.format(c.getTime()) + "] ";
                }
            } else if (minutes < 720) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(comment.timestamp);
                timestamp = "[" + timeFormat.format(c.getTime()) + "] ";
            } else {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(comment.timestamp);
                timestamp = "[" + dateFormat.format(c.getTime()) + "] ";
            }
        }

        // SPANNABLE makes getText return a Spannable, which the cast on the next line relies on.
        text.setText((timestamp != null ? timestamp : "") + (comment.name != null ? comment.name : "") + comment.title, TextView.BufferType.SPANNABLE);
        Spannable span = (Spannable)text.getText();
        // Span offsets follow the order of the text above: timestamp, then name.
        if (timestamp != null) {
            span.setSpan(timeSizeSpan, 0, timestamp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (comment.name != null) {
            if (timestamp != null) {
                // The name starts right after the timestamp: with "[5m] " (length 5) and name
                // "Ann", the color covers offsets 5 to 8.
                span.setSpan(messageColorSpan, timestamp.length(), timestamp.length() + comment.name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                span.setSpan(messageColorSpan, 0, comment.name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return v;
    }
}
