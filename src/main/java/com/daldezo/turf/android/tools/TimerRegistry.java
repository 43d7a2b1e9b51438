/*
 * Keeps running TurfTimers by id so that an id has at most one live timer at a time, while id -1
 * marks an untracked one-shot timer.
 */
package com.daldezo.turf.android.tools;

import com.daldezo.turf.android.activity.Splash;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TimerRegistry {
    private Map timers = new ConcurrentHashMap<>();
    /**
     * Clamps level*15+600 to 300..1800 seconds: level 10 gives 750, level 80 and above give 1800,
     * and the lower bound only matters below level -20.
     */
    public static int getDelaySeconds(int level) {
        int result = level * 15 + 600;
        if (result < 300)
            result = 300;
        if (result > 1800)
            result = 1800;
        return result;
    }

    public void cancelAll() {
        for (Object timer : timers.values()) ((TurfTimer) timer).cancel();
        timers.clear();
    }

    public void schedule(final Splash splash, int timerId, long durationInMilliSeconds, final Runnable run, final Runnable update) {
        TurfTimer oldTimer = (TurfTimer)timers.get(timerId);
        // A request for an id whose timer is still live is dropped, not restarted; a cancelled
        // timer is replaced.
        if (oldTimer != null && timerId != -1) {
            if (!oldTimer.isCancelled()) {
                return;
            }
            else {
                timers.remove(timerId);
            }
        }
        TurfTimer newTimer = new TurfTimer(splash, durationInMilliSeconds, new TurfTimer.TurfTimerListener() {
            @Override
            public boolean needUpdates() {
                return (update != null);
            }

            @Override
            public void onUpdate(long timeLeftMilliseconds) {
                if (update != null)
                    update.run();
            }

            @Override
            public void onDone() {
                if (run != null)
                    run.run();
            }
        });
        newTimer.start();
        // Untracked timers are not reached by cancelAll.
        if (timerId != -1)
            timers.put(timerId,newTimer);
    }

    public void scheduleOnce(final Splash splash, long durationInMilliSeconds, final Runnable run) {
        schedule(splash,-1,durationInMilliSeconds,run,null);
    }
}
