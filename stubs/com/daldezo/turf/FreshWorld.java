/*
 * Part of the engine stand-in (ShadowTurfShared): each test starts on a new game server, as Robolectric resets the
 * framework's own state. Robolectric calls @Resetter methods only of the shadows it generates itself.
 */
package com.daldezo.turf;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public class FreshWorld implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        ShadowTurfShared.resetWorld();
    }
}
