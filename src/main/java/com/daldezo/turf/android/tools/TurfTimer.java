/*
 * Runs one countdown on RxJava for a Splash screen's main fragment and calls the listener on the
 * main thread. With updates it ticks every 20 ms from a computation thread and stops once the wall
 * clock passes the stop time; without them it fires a single timer. The subscription is also added
 * to the fragment's disposables, so disposing those stops the timer.
 */
package com.daldezo.turf.android.tools;

import com.daldezo.turf.android.activity.Splash;

import app.TurfMapFragment;

import io.reactivex.disposables.Disposable;

import java.io.Closeable;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class TurfTimer implements Closeable {
    private final long durationMillis;
    private final TurfMapFragment fragment;
    private TurfTimerListener listener;

    private Disposable subscription;

    public TurfTimer(final Splash activity, long durationMillis, TurfTimerListener listener) {
        this.fragment = activity.getMainFragment();
        this.durationMillis = durationMillis;
        this.listener = listener != null ? listener : new TurfTimerListener() {
            @Override
            public boolean needUpdates() {
                return false;
            }

            @Override
            public void onUpdate(long timeMillis) {
            }

            @Override
            public void onDone() {
            }
        };
    }

    public interface TurfTimerListener {
        public boolean needUpdates();
        public void onUpdate(long millisecondsTillDone);
        public void onDone();
    }

    /**
     * Disposing before completion means onDone is not called; close calls it explicitly.
     */
    synchronized public void cancel() {
        if (subscription != null)
            subscription.dispose();
    }

    /**
     * Also true before start, when there is no subscription yet.
     */
    boolean isCancelled() {
        if (subscription != null) {
            return subscription.isDisposed();
        } else
            return true;
    }

    public void setListener(TurfTimerListener listener) {
        this.listener = listener;
    }

    synchronized public void start() {
        long stopTimerAt = System.currentTimeMillis() + durationMillis;
        TurfTimer self = this;
        // listener::onDone binds to the listener set at start, while updates read the field on
        // each tick, so setListener after start redirects only updates. takeWhile runs before
        // doOnNext, so the tick that finds no time left completes without an update, and the first
        // tick comes at once.
        if (listener.needUpdates()) {
            // Tick every 20 ms until the stop time is reached
            subscription = Observable.interval(0,
                    20l, TimeUnit.MILLISECONDS, Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .takeWhile( tick -> hasTimeLeft(stopTimerAt, tick))
                    .doOnComplete(listener::onDone)
                    .doOnNext(tick -> self.notifyUpdate(stopTimerAt,tick))
                    .subscribe();
        } else {
            subscription = Observable.timer(durationMillis, TimeUnit.MILLISECONDS, Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete(listener::onDone)
                    .subscribe();
        }
        fragment.subscriptions.disposables.add(subscription);
    }

    @Override
    public void close() {
        cancel();
        // onDone runs only if the fragment is visible.
        fragment.runIfVisible(listener::onDone);
    }

    /**
     * The tick index is ignored; remaining time comes from the wall clock, so a late tick still
     * ends on time.
     */
    private static boolean hasTimeLeft(long stopTimerAt, Long tick) {
        long remaining = stopTimerAt - System.currentTimeMillis();
        return  remaining > 0;
    }

    private void notifyUpdate(long stopTimerAt, Long tick) {
        listener.onUpdate(stopTimerAt - System.currentTimeMillis());
    }
}
