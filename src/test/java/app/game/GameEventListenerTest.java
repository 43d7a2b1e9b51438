/*
 * Feeds a GameEventListener bound to the map fragment with engine callbacks, such as spectators,
 * network status, errors, chat messages and toplists, and checks what the screen, the toasts and
 * the notification manager then show. Each test starts a signed-in app through StartApp and idles
 * the main looper before reading views, so updates posted to it are visible. The settings test
 * starts the app a second time to check that a stored value is in effect for the new activity.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.daldezo.turf.ConnectionStatus;
import com.daldezo.turf.ZoneGameType;
import com.daldezo.turf.android.activity.Splash;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.TurfMapFragment;
import host.StartApp;
import se.turfwars.android.R;

/** The engine's callbacks as the map screen shows them (the test plays the engine's part), and the stored settings. */
@RunWith(RobolectricTestRunner.class)
public class GameEventListenerTest {
    private Splash splash;
    private TurfMapFragment main;
    /**
     * A listener built directly on the fragment, standing in for the engine that calls it.
     */
    private GameEventListener engine;

    @Before
    public void start() throws Exception {
        StartApp.signIn("t");
        StartApp host = new StartApp();
        host.run(6000);
        splash = (Splash) host.stack.get(0).get();
        main = splash.getMainFragment();
        engine = new GameEventListener(main);
    }

    /**
     * Reports a user with the given id and name and every other field zero, so later callbacks
     * that name this id can find the player.
     */
    private void player(int id, String name) {
        engine.onUser(id, name, 0, 0, 0, 0, 0, 0, 0, 0L, new int[0]);
    }

    private String shown(int id) {
        idle();
        return ((TextView) main.getView().findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void spectatorsCountOncePerPlayer() {
        player(9001, "Watcher");
        // A second onSpectate for the same id leaves the count at 1, and one onUnSpectate brings
        // it back to 0.
        engine.onSpectate(9001);
        assertEquals("1", shown(R.id.spectators));
        assertEquals(View.VISIBLE, main.getView().findViewById(R.id.spectators_layout).getVisibility());
        engine.onSpectate(9001);
        assertEquals("1", shown(R.id.spectators));
        engine.onUnSpectate(9001);
        assertEquals("0", shown(R.id.spectators));
    }

    @Test
    public void networkStatusPulsesUntilOk() {
        View status = main.getView().findViewById(R.id.connectionStatusView);
        // A slow status makes the connection view visible, and an OK status hides it again.
        engine.onNetworkStatus(ConnectionStatus.NETWORK_STATUS_SLOW);
        idle();
        assertEquals(View.VISIBLE, status.getVisibility());
        engine.onNetworkStatus(ConnectionStatus.NETWORK_STATUS_OK);
        idle();
        assertEquals(View.GONE, status.getVisibility());
    }

    @Test
    public void connectionErrorToasts() {
        // The connection error has to show as a toast whose text view holds the connection_error
        // string.
        engine.error(ConnectionStatus.CONNECTION_ERROR);
        idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.connection_error), ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void onlyAMentionNotifies() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification count is taken before the test starts, so only notifications from these
        // messages are counted.
        int before = shadowOf(nm).size();
        player(9002, "Talker");
        engine.onChatMessage(9002, System.currentTimeMillis(), (byte) 4, "hello everyone");
        idle();
        assertEquals(before, shadowOf(nm).size());
        String me = main.mapStateManager.getCurrentName();
        assertFalse(me.isEmpty());
        // The user's own name in upper case still notifies, so the mention is matched without
        // regard to case; the timestamp is one millisecond later so the two messages differ.
        engine.onChatMessage(9002, System.currentTimeMillis() + 1, (byte) 4, "hi " + me.toUpperCase());
        idle();
        assertEquals(before + 1, shadowOf(nm).size());
    }

    @Test
    public void toplistsComeAndGo() {
        engine.onToplist(77, ZoneGameType.Group, 3, 5, "My group");
        // A toplist is kept under its id until onToplistDeleted removes it.
        assertNotNull(main.subscriptions.toplists.get(77));
        engine.onToplistDeleted(77);
        assertNull(main.subscriptions.toplists.get(77));
    }

    /** Settings live in the app's preferences: defaults on a first start, stored values on the next start. */
    @Test
    public void keepScreenOnSettingOutlivesTheStart() throws Exception {
        // On the first start the window does not have the keep-screen-on flag.
        assertEquals(0, splash.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        main.settings.setSetting((byte) 13, Boolean.TRUE);
        StartApp again = new StartApp();
        again.run(6000);
        Splash next = null;
        // Keeps the last Splash found on the new stack, as the activity of the second start.
        for (int i = 0; i < again.stack.size(); i++) {
            if (again.stack.get(i).get() instanceof Splash) next = (Splash) again.stack.get(i).get();
        }
        // Setting 13, stored before the second start, puts the keep-screen-on flag on the new
        // window, and the new activity's preferences hold TRUE for setting 6.
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, next.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(Boolean.TRUE, next.preferences.getSetting((byte) 6));
    }
}
