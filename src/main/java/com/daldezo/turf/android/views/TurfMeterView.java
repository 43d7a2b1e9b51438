/*
 * Draws a vertical meter of stacked, slightly skewed bars, one per second of duration and at most
 * 100. update takes a Zone, a progress and a duration, and from them sets the fill color and how
 * many bars from the bottom are filled, then requests a redraw. Markers added through addMarker
 * each paint one bar in the enemy color, at a height proportional to their remaining time, but
 * only for the zone last passed to update. addMarker does not invalidate, so new markers appear at
 * the next draw.
 */
package com.daldezo.turf.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.events.Zone;

public class TurfMeterView extends View {
    /**
     * Keyed by marker id, so re-adding an id replaces its expiry.
     */
    private final Map markers;
    private final Path path;
    private final Matrix matrix;
    private final Paint paint;
    private float progress;
    private long duration;
    private int zoneId;
    private int currentColor;
    /**
     * Bar indexes taken by markers, refilled on every draw so that no new set is allocated.
     */
    private Set enemySlots;

    public TurfMeterView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.markers = new HashMap();
        this.progress = 0.0F;
        this.duration = 0L;
        this.currentColor = TurfMeterView.Tint.RED.getArgb();
        this.path = new Path();
        this.matrix = new Matrix();
        this.paint = new Paint();
        this.enemySlots = new HashSet();
        this.paint.setPathEffect(new CornerPathEffect(10.0F));
        this.paint.setAntiAlias(true);
    }

    /**
     * A zero or negative delay removes the marker. Otherwise it stores the absolute expiry and
     * prunes every marker already past its own expiry.
     */
    public void addMarker(int oid, int zoneId, long inMs, long durationMs) {
        if (inMs <= 0L) {
            this.markers.remove(oid);
        } else {
            this.markers.put(oid, new Marker(oid, zoneId, System.currentTimeMillis() + inMs, durationMs));
            Iterator i = this.markers.entrySet().iterator();

            // Drop markers that have already expired.
            while(i.hasNext()) {
                Marker m = (Marker)((Map.Entry)i.next()).getValue();
                long diff = m.expiresAt - System.currentTimeMillis();
                if (diff <= 0L) {
                    i.remove();
                }
            }

        }
    }

    /**
     * With a null zone only progress and duration change, and the color and zoneId stay as they
     * were.
     */
    public void update(Zone zone, float progress, long duration) {
        long previousDuration = this.duration;
        this.progress = progress;
        this.duration = duration;
        if (zone != null) {
            this.zoneId = zone.id;
            // An idle meter, or a zone owned by the user and not locked, shows full green and
            // keeps the earlier duration so the bar count does not change.
            if (progress == 0.0F && duration == 0L || zone.isOwnedByMe() && !zone.isLocked()) {
                this.currentColor = TurfMeterView.Tint.GREEN.getArgb();
                this.progress = 1.0F;
                this.duration = previousDuration;
            } else if (zone.isProtected() && !zone.isOwnedByMe()) {
                this.currentColor = TurfMeterView.Tint.RED.getArgb();
                this.progress = 1.0F - progress;
            } else {
                this.currentColor = TurfMeterView.Tint.GREEN.getArgb();
            }
        }

        this.postInvalidate();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = this.getWidth();
        int height = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
        // Duration in seconds, kept between 1 and 100: 45000 ms gives 45 bars, 0 gives 1, and
        // 250000 gives 100.
        int slots = (int)Math.min(Math.max(this.duration / 1000L, 1L), 100L);
        // 20 px of the padded height is kept free for the top and bottom margins.
        float slotHeight = ((float)height - 20.0F) / (float)slots;
        float rightEdge = (float)width;
        // Bars at and after this index are filled: with 20 bars and progress 0.25, offset is 15,
        // so bars 15 to 19 (the bottom five) take the color.
        int offset = (int)((float)slots - (float)slots * this.progress);
        this.enemySlots.clear();
        long now = System.currentTimeMillis();
        Iterator iterator = this.markers.entrySet().iterator();

        while(iterator.hasNext()) {
            Marker m = (Marker)((Map.Entry)iterator.next()).getValue();
            long diff = m.expiresAt - now;
            if (diff > 0L && m.zoneId == this.zoneId) {
                long duration = m.durationMs;
                // Works out to diff / duration, the fraction of time left: durationMs 10000 with
                // 2500 left gives 0.25, which is bar 10 of 40.
                double progress = 1.0D - (double)(duration - diff) / (double)duration;
                this.enemySlots.add((int)((double)slots * progress));
            }
        }

        // A marker bar keeps the enemy color even inside the filled part.
        for(int i = 0; i < slots; ++i) {
            int color = TurfMeterView.Tint.NONE.getArgb();
            Iterator j = this.enemySlots.iterator();

            while(j.hasNext()) {
                int x = (Integer)j.next();
                if (x == i) {
                    color = TurfMeterView.Tint.ENEMY.getArgb();
                    break;
                }
            }

            if (color == TurfMeterView.Tint.NONE.getArgb()) {
                if (i >= offset) {
                    color = this.currentColor;
                } else {
                    color = TurfMeterView.Tint.NONE.getArgb();
                }
            }

            // pos counts from the middle bar, and 0.025 per step skews each bar's right edge: bars
            // above the middle slope upward and bars below slope downward. trim leaves a 10% gap
            // between bars.
            int pos = i - slots / 2;
            float trim = slotHeight * 0.9F;
            double curve = (double)pos * 0.025D;
            this.path.reset();
            this.path.moveTo(0.0F, 0.0F);
            this.path.lineTo(rightEdge, (float)curve * trim);
            this.path.lineTo(rightEdge, (float)((double)trim + (double)trim * curve));
            this.path.lineTo(0.0F, trim);
            this.path.close();
            this.matrix.reset();

            // Moving by pos bars and then by half the bar count plus 15 px places bar 0 at y = 15
            // when the count is even, with later bars below it.
            this.matrix.setTranslate(0,pos * slotHeight);
            this.matrix.postTranslate(0.0F, (float)(slots / 2) * slotHeight + (float) 10 + (float)5);
            this.path.transform(this.matrix);
            this.paint.setColor(color);
            canvas.drawPath(this.path, this.paint);
        }

    }

    /**
     * expiresAt is an absolute wall-clock time in milliseconds, compared with
     * System.currentTimeMillis.
     */
    class Marker {
        final int id;
        final int zoneId;
        final long expiresAt;
        final long durationMs;

        public Marker(int id, int zoneId, long expiresAt, long durationMs) {
            this.id = id;
            this.zoneId = zoneId;
            this.expiresAt = expiresAt;
            this.durationMs = durationMs;
        }
    }

    /**
     * ARGB fill colors; NONE marks empty bars and is the default that onDraw tests for before
     * applying the fill.
     */
    private enum Tint {
        RED(Color.argb(255, 252, 0, 68)),
        GREEN(Color.argb(255, 182, 255, 0)),
        ENEMY(Color.argb(255, 252, 0, 68)),
        NONE(Color.argb(255, 57, 77, 82));

        private final int argb;

        private Tint(int argb) {
            this.argb = argb;
        }

        public int getArgb() {
            return this.argb;
        }
    }
}
