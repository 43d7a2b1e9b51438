/*
 * Hands every caller one shared Otto event bus, created once with ThreadEnforcer.ANY so it can be
 * used from any thread.
 */
package app.events;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public abstract class BusProvider {
    private static final Bus bus = new Bus(ThreadEnforcer.ANY);

    public static Bus getBus() {
        return bus;
    }
}
