/*
 * Drives the Splash activity under Robolectric, mostly through a StartApp host: stack, top(),
 * step(), run() and services expose what the app started, and the static signIn(token) is called
 * before a host is built. The first test has no token and expects the register screen, and backing
 * out of it must end with the splash finishing. The next three sign in with tokens of their own
 * and read the map fragment and its Turf object. The last two build Splash directly: one checks
 * that an early teardown throws nothing on any thread, the other checks the sound-channel
 * notifications.
 */
package com.daldezo.turf.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.daldezo.turf.Turf;
import com.daldezo.turf.TurfForegroundService;
import com.daldezo.turf.TurfRegisterActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import app.TurfMapFragment;
import app.dialogs.FormattedMessage;
import host.StartApp;
import se.turfwars.android.R;

/** The start: registration on a fresh install, the map screen with a stored token, and the sound notifications. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void freshInstallOpensRegistrationAndCancellingClosesTheApp() throws Exception {
        StartApp host = new StartApp();
        host.run(4000);
        // The bottom of the stack is kept as the splash, so its finishing state can still be read
        // once the register screen on top has gone.
        Activity splash = host.stack.get(0).get();
        Activity top = host.top();
        assertTrue(top instanceof TurfRegisterActivity);

        // Back on the register screen is the cancel; step() is then called until it returns false,
        // so all of the host's queued work has run before the splash is checked.
        top.onBackPressed();
        while (host.step()) {
        }
        assertTrue(splash.isFinishing());
    }

    @Test
    public void storedTokenBringsUpTheMapWithServiceAndConnectedEngine() throws Exception {
        // The token is set before the host exists, so start-up takes the signed-in path from its
        // first step.
        StartApp.signIn("t1");
        StartApp host = new StartApp();
        host.run(8000);
        TurfMapFragment main = ((Splash) host.top()).getMainFragment();
        assertNotNull(main);
        assertTrue(host.services.get(0) instanceof TurfForegroundService);
        // In ShadowTurfShared, userId() stays 0 until connect() has picked a player, so a positive
        // id shows that connect ran.
        assertTrue(main.activeTurfOptional.get().getUserId() > 0);
        assertEquals(View.VISIBLE, main.ownStatusView.getVisibility());
        // Text in status_zones shows the status view was filled in, not merely made visible.
        assertTrue(((TextView) main.ownStatusView.findViewById(R.id.status_zones)).getText().length() > 0);
    }

    @Test
    public void theWorldOutlivesTheMapScreen() throws Exception {
        StartApp.signIn("t2");
        StartApp host = new StartApp();
        host.run(8000);
        Turf turf = ((Splash) host.top()).getMainFragment().activeTurfOptional.get();
        turf.changeName("Stayer", null);
        // The first activity is paused, stopped and destroyed as if it had been left; the second
        // host below must still find the new name.
        host.stack.get(0).pause().stop().destroy();

        host = new StartApp();
        host.run(8000);
        TurfMapFragment main = ((Splash) host.top()).getMainFragment();
        assertEquals("Stayer", main.mapStateManager.getEntry(main.activeTurfOptional.get().getUserId()).name);
    }

    @Test
    public void leavingDuringTheSplashWaitBreaksNothing() throws Exception {
        StartApp.signIn("t3");
        List<Throwable> thrown = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Any thread without a handler of its own sends an uncaught exception here, so a crash in
        // delayed or background work becomes a failed assertion; finally puts the old handler back
        // for later tests.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            Robolectric.buildActivity(Splash.class).setup().pause().stop().destroy(); // back, before the map comes up
            // Gives work left behind by the destroyed activity 1.5 seconds of real time to run and
            // throw.
            Thread.sleep(1500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Comparing with an empty list makes a failure print every collected exception.
        assertEquals(new ArrayList<>(), thrown);
    }

    @Test
    public void notificationGoesOnItsSoundChannelAndASecondWithin500msIsDropped() {
        // Only create() is called: the activity is neither started nor resumed.
        Splash splash = Robolectric.buildActivity(Splash.class).create().get();
        FormattedMessage text = new FormattedMessage(R.string.channel_zone_taken);
        // Two calls, one right after the other and on different channels; afterwards the manager
        // must hold a single notification.
        splash.notifyChannel(text, text, Splash.SoundChannel.ZONE_TAKEN, false);
        splash.notifyChannel(text, text, Splash.SoundChannel.ZONE_LOST, false);

        ShadowNotificationManager manager = shadowOf((NotificationManager) splash.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(1, manager.size());
        // The notification that remains is read under id 2 and must sit on channel turf_sound_2.
        assertEquals("turf_sound_2", manager.getNotification(2).getChannelId());
        // Tapping the notification must open Splash: the saved intent behind its content intent
        // names that class.
        assertEquals(Splash.class.getName(), shadowOf(manager.getNotification(2).contentIntent).getSavedIntent().getComponent().getClassName());
        // The channel must also be registered with the NotificationManager, so posting to it alone
        // is not enough.
        assertNotNull(((NotificationManager) splash.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("turf_sound_2"));
    }
}
