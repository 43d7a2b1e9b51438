/*
 * Drives the zone meter view from zone presence events. Each event cancels any running timer.
 * Leaving hides the meter, while taking or blocking posts a chat notice, and a positive duration
 * starts a TurfTimer that redraws progress and shows the meter container. showZone resets the
 * meter to zero for a zone without starting a timer.
 */
package com.daldezo.turf.android.tools;

import android.view.View;

import com.daldezo.turf.InsideZoneStatus;
import com.daldezo.turf.android.activity.Splash;
import com.daldezo.turf.android.views.TurfMeterView;

import app.TurfMapFragment;

import app.animation.ViewAnimationListener;

import app.dialogs.FormattedMessage;

import app.events.Zone;

import se.turfwars.android.R;

public class ZoneMeterController {

    private final View container;
    private final TurfMapFragment host;
    private TurfMeterView meter;
    private TurfTimer timer;

    public ZoneMeterController(TurfMapFragment host, View container) {
        this.host = host;
        this.container = container;
        meter = (TurfMeterView)container.findViewById(R.id.turfMeterView);
    }

    public void updateMeter(int zoneId, int userId, long duration, long timeSinceDataUpdate) {
        meter.addMarker(userId, zoneId, duration, timeSinceDataUpdate);
    }

    public void showZone(int id) {
        // Initial state
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        Zone zone = host.zoneRepository.getUnit(id);
        // Zero progress and zero time.
        meter.update(zone,0f,0);
    }

    public void onZoneEvent(InsideZoneStatus status, int id, long duration, long timeSinceUpdated) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        Zone zone = host.zoneRepository.getUnit(id);
        if (status == InsideZoneStatus.LEFT) {
            hide();
            // The leaving notice is skipped only for an unlocked zone owned by the player, because
            // the condition reduces to not owned or locked.
            if (zone != null &&
                    (!zone.isOwnedByMe() || (zone.isOwnedByMe() && zone.isLocked())))
                host.activity.notifyChat(new FormattedMessage(), new FormattedMessage(R.string.zone_leaving), Splash.SoundChannel.LEAVING_ZONE);
        } else {
            if (zone != null) {
                switch (status) {
                case TAKING:
                    host.activity.notifyChat(new FormattedMessage(), new FormattedMessage(R.string.zone_taking), Splash.SoundChannel.TAKING_ZONE);
                    break;
                case BLOCKED:
                    host.activity.notifyChat(new FormattedMessage(), new FormattedMessage(R.string.alert_zone_blocked), Splash.SoundChannel.ZONE_BLOCKED);
                    // Setting timeSinceUpdated to duration makes the progress below run over the
                    // whole blocked duration.
                    timeSinceUpdated = duration;
                    break;
                }
            }
            // With no duration the meter is drawn once and not shown here.
            if (duration <= 0)
                meter.update(zone, 0f, timeSinceUpdated);
            else {
                // Progress is measured against this base: with base 60000 and 15000 ms left, 1 -
                // 15000/60000 gives 0.75 done.
                long baseDuration = timeSinceUpdated;
                timer = new TurfTimer(host.activity, duration, new TurfTimer.TurfTimerListener() {
                    // Starts at creation, so the first redraw comes about 300 ms after start.
                    long lastUpdate = System.currentTimeMillis();

                    @Override
                    public boolean needUpdates() {
                        return true;
                    }

                    @Override
                    public void onUpdate(long timeLeftMillis) {
                        long currentTimeMillis = System.currentTimeMillis();
                        // Redraw at most every 300 ms
                        if ((currentTimeMillis - lastUpdate) < 300)
                            return;
                        float amountTimeDone = 1f - (float) ((double) timeLeftMillis / baseDuration);
                        // The meter gets the larger of base and duration as the total time.
                        meter.update(zone, amountTimeDone, Math.max(baseDuration, duration));
                        lastUpdate = currentTimeMillis;
                    }

                    @Override
                    public void onDone() {
                    }

                });
                timer.start();
                // Shown after the timer starts, and only if it is not visible yet.
                show(zone);
            }
        }
    }

    private void hide() {
        // Visibility checks keep the slide animations and the status message from replaying when
        // the meter is already hidden or shown.
        if (container.getVisibility() != View.GONE) {
            this.host.ownStatusView.flashMessage(null,-1L);
            this.host.hideViewWithListener(R.id.meterView,R.anim.push_left_out,new ViewAnimationListener());
        }
    }

    private void show(Zone zone) {
        if (container.getVisibility() != View.VISIBLE) {
            if (zone != null)
                this.host.ownStatusView.flashMessage(zone.name,-1L);
            else
                this.host.ownStatusView.flashMessage("Unknown",-1L);
            this.host.showViewAnimated(R.id.meterView,R.anim.push_left_in);
        }
    }
}
