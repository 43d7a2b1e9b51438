/*
 * Robolectric tests of the map fragment, run against a host that starts the app with a stored
 * sign-in token and plays Android's side. start waits until the Splash is on top with a resumed
 * map fragment whose turf is turfing, then keeps its GoogleMap. Each test drives the screen with
 * clicks, camera moves, simulated GPS fixes, touch or key events. pass advances both real time and
 * looper time so the app's handlers run. Assertions then read back view visibility, toasts,
 * dialogs, toplist rows and saved settings.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.daldezo.turf.Turf;
import com.daldezo.turf.TurfListener;
import com.daldezo.turf.android.activity.Splash;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.dialogs.AppUtils;
import app.dialogs.ZoneOverlay;
import app.events.Team;
import app.events.Zone;
import app.screens.ToplistsFragment;
import host.StartApp;
import se.turfwars.android.R;

/** The map screen (started with a stored token): camera buttons, taps on zones, follow, keys and pause. */
@RunWith(RobolectricTestRunner.class)
public class TurfMapFragmentTest {
    private StartApp host;
    private Splash splash;
    private ActivityController<? extends Activity> splashController;
    private TurfMapFragment main;
    private GoogleMap map;

    @Before
    public void start() throws Exception {
        // Must come before the host starts, so the app finds the token at launch.
        StartApp.signIn("stored-token");
        host = new StartApp();
        host.run(6000);
        // The first activity on the host's stack is taken to be the Splash.
        splashController = host.stack.get(0);
        splash = (Splash) splashController.get();
        // On a loaded machine the run may end before the permission screen has closed: play on until the map is back.
        long end = System.currentTimeMillis() + 30000;
        // The loop rechecks every 50 ms, for at most 30 s. main is assigned inside the condition,
        // so it holds the latest fragment when the loop ends, whether it ended by success or by
        // timeout.
        while (!(host.top() == splash && (main = splash.getMainFragment()) != null && main.isResumedFlag()
                && main.activeTurfOptional.map(Turf::isTurfing).orElse(false)) && System.currentTimeMillis() < end) {
            pass(50);
        }
        map = main.mapOptional.get();
    }

    /** Lets time pass while the host plays Android's part (activities the app starts, permission answers). */
    private void pass(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            // Each round steps the host, sleeps 20 ms of wall time for background threads, then
            // runs 20 ms of main-looper tasks. The do-while runs at least once, even when ms is 0.
            host.step();
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (System.currentTimeMillis() < end);
    }

    private String toastText() {
        // Reads the toast's own view, so this works only for toasts whose view contains R.id.text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    private View view(int id) {
        return main.getView().findViewById(id);
    }

    private View mapView() {
        // The map fragment is a child of the map screen fragment, so it is looked up in the child
        // manager.
        return main.getChildManager().findFragmentById(R.id.map).getView();
    }

    private void moveTo(LatLng target, float zoom) throws Exception {
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(target, zoom, 0, 0)));
        // Gives the camera change 500 ms to reach the fragment's listeners.
        pass(500);
    }

    private Zone zoneOnScreen() throws Exception {
        // Re-centres at zoom 15 so that selectable zones get listed; the test fails if none are.
        moveTo(map.getCameraPosition().target, 15);
        List zones = main.zoneRepository.getSelectableUnits();
        assertFalse(zones.isEmpty());
        return (Zone) zones.get(0);
    }

    /** A zone on screen that can be taken now. */
    private Zone openZone() throws Exception {
        moveTo(map.getCameraPosition().target, 15);
        for (Object z : main.zoneRepository.getSelectableUnits()) {
            // Protected zones cannot be taken now, so the first unprotected one is returned.
            if (!((Zone) z).isProtected()) return (Zone) z;
        }
        throw new AssertionError("no open zone on the map");
    }

    /** A fix from the phone's GPS. */
    private void walkTo(Zone zone) throws Exception {
        LatLng p = AppUtils.toLatLng(zone.getCenter());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(p.latitude);
        fix.setLongitude(p.longitude);
        // Accuracy 5 m and the current time mark the fix as precise and current.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // Delivered through the shadow LocationManager as if it came from the GPS hardware.
        shadowOf((LocationManager) splash.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        pass(600);
    }

    /** Walks into the zone and stays until the takeover, which takes 15 s, is done. */
    private void takeOver(Zone zone) throws Exception {
        walkTo(zone);
        // Idles the main looper for 16 s, one second past the 15 s takeover, without waiting that
        // long in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
    }

    private Team otherPlayer() {
        for (Team t : main.mapStateManager.getVisibleEntries()) {
            // Only a team that is not the player's own and has a route counts as another player.
            if (!t.isOwnedByMe() && t.getRoute() != null) return t;
        }
        throw new AssertionError("no other player on the map");
    }

    @Test
    public void walkingIntoAZoneStartsItsTakeover() throws Exception {
        walkTo(openZone());
        // The meter view shows once a fix lands inside an open zone.
        assertEquals(View.VISIBLE, view(R.id.meterView).getVisibility());
        assertTrue(main.activeTurfOptional.get().isTurfing());
    }

    /** True when the player owns more of these zones than anyone else does, by the owners the map shows. */
    private static boolean holdsMost(List<Zone> zones, int me) {
        Map<Integer, Integer> owned = new HashMap<>();
        // Counts zones per owner id. For example, owners [me, me, 7, 0] give {me: 2, 7: 1, 0: 1}.
        for (Zone z : zones) owned.merge(z.owner, 1, Integer::sum);
        for (Map.Entry<Integer, Integer> e : owned.entrySet())
            if (e.getKey() != me && e.getKey() != 0 && e.getValue() >= owned.getOrDefault(me, 0)) return false;
        // Also true when the map lists no zones or the only other owner is 0.
        return true;
    }

    @Test
    public void takingTheMostZonesOfARegionShowsItsBadge() throws Exception {
        int me = (int) main.activeTurfOptional.get().getUserId();
        List<Zone> zones = main.zoneRepository.getSelectableUnits(), region = new ArrayList<>();
        // The region is every listed zone that shares the first zone's teamKey.
        for (Zone z : zones) if (z.teamKey == zones.get(0).teamKey) region.add(z);
        for (Zone z : region) {
            // Checked before each zone, so takeovers stop as soon as the player leads.
            if (holdsMost(region, me)) break;
            if (z.isOwnedByMe() || z.isProtected()) continue;
            takeOver(z);
        }
        ToplistsFragment.show(main);
        pass(1000);
        ViewPager pager = main.getChildManager().findFragmentByTag(ToplistsFragment.class.getName()).getView().findViewById(R.id.viewPager);
        List<String> names = new ArrayList<>();
        // Each page is opened in turn, because ViewPager only builds views for pages near the
        // current one.
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page);
            pass(300);
            rowNames(pager, names);
        }
        // The star suffix is what TopListAdapter adds to the names of teams with badges. The
        // collected names are the failure message.
        assertTrue(names.toString(), names.contains(main.mapStateManager.getCurrentName() + " \u2605"));
    }

    /** The names in the rows of every toplist page under v. */
    private static void rowNames(View v, List<String> names) {
        // Recurses through the view tree and reads every toplist ListView found under it.
        if (v instanceof ListView && v.getId() == R.id.toplist_list) {
            ListView list = (ListView) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.toplist_name)).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) rowNames(((ViewGroup) v).getChildAt(i), names);
        }
    }

    @Test
    public void uniqueZonesShowTheZoneTakenOver() throws Exception {
        Zone zone = openZone();
        takeOver(zone);
        pass(300);
        view(R.id.miniMenu).performClick();
        pass(600);
        // The unique-zones entry is found by its drawable tag in the opened mini menu.
        view(R.id.miniMenuContainer).findViewWithTag(R.drawable.menu_unique).performClick();
        pass(400);
        // The overlay's active ids must include the zone just taken over.
        assertTrue(Arrays.stream(ZoneOverlay.getActiveZoneIds()).anyMatch(id -> id == zone.id));
    }

    @Test
    public void aSecondPhoneFollowingThePlayerShowsAsSpectator() throws Exception {
        // Another phone on the same server: its own storage, and a listener that only listens.
        Context phone = new ContextWrapper(splash.getApplicationContext()) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                return super.getSharedPreferences("other-" + name, mode);
            }
        };
        // The proxy returns null from every listener call, so the second client only follows.
        Turf other = new Turf(phone, (TurfListener) Proxy.newProxyInstance(TurfListener.class.getClassLoader(),
                new Class[]{TurfListener.class}, (p, m, a) -> null));
        other.connect();
        // Following the app's own user should raise the spectator count on the map screen to 1.
        other.followUser(main.activeTurfOptional.get().getUserId());
        pass(600);
        assertEquals(View.VISIBLE, view(R.id.spectators_layout).getVisibility());
        assertEquals("1", ((TextView) view(R.id.spectators)).getText().toString());
    }

    @Test
    public void aFixWhileThisAppMocksLocationsIsRefused() throws Exception {
        // A phone where the user chose this app as the mock-location app.
        shadowOf((AppOpsManager) splash.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), splash.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Zone zone = openZone();
        walkTo(zone);
        // The fix must be refused with the gps_mock toast. No takeover meter may show, and no GPS
        // location request may stay registered.
        assertEquals(splash.getString(R.string.gps_mock), toastText());
        assertEquals(View.GONE, view(R.id.meterView).getVisibility());
        assertTrue(shadowOf((LocationManager) splash.getSystemService(Context.LOCATION_SERVICE)).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void zoomButtonsStepOneLevel() throws Exception {
        // The map layer shows: the map fragment's root view is opaque.
        assertEquals(1f, ((View) mapView().getParent()).getAlpha(), 0f);
        float zoom = map.getCameraPosition().zoom;
        view(R.id.zoom_in).performClick();
        pass(400);
        // Each button changes the zoom by exactly one level, within 0.01.
        assertEquals(zoom + 1, map.getCameraPosition().zoom, 0.01);
        view(R.id.zoom_out).performClick();
        pass(400);
        assertEquals(zoom, map.getCameraPosition().zoom, 0.01);
    }

    @Test
    public void tapOnAZoneOpensItsDialog() throws Exception {
        Zone zone = zoneOnScreen();
        moveTo(AppUtils.toLatLng(zone.getCenter()), 16);
        // The test relies on a click on the map view hitting the zone centred at zoom 16.
        mapView().performClick();
        pass(500);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(zone.name, ((TextView) d.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void tapWhileSuggestingAddsACornerInsteadOfOpeningTheZone() throws Exception {
        Zone zone = zoneOnScreen();
        moveTo(AppUtils.toLatLng(zone.getCenter()), 16);
        main.suggester.startSuggestion();
        pass(400);
        Dialog before = ShadowDialog.getLatestDialog();
        // Any dialog the suggestion mode opened is dismissed and kept as the reference, so no
        // newer dialog may appear after the tap.
        if (before != null) before.dismiss();
        mapView().performClick();
        pass(500);
        // The tap adds the first corner of the suggested zone.
        assertEquals(1, main.suggester.getZone().vertices.length);
        assertTrue(ShadowDialog.getLatestDialog() == before);
    }

    @Test
    public void selectingAPlayerSwapsStatusBarsUntilClosed() throws Exception {
        // Selecting another player's team swaps the own status bar for the enemy bar and its
        // buttons.
        main.turfActions.select(otherPlayer().teamId);
        pass(600);
        assertEquals(View.GONE, view(R.id.statusView).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.statusViewEnemy).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.enemybuttons).getVisibility());
        view(R.id.enemybutton_close).performClick();
        pass(600);
        assertFalse(main.turfActions.hasSelection());
        assertEquals(View.VISIBLE, view(R.id.statusView).getVisibility());
        assertEquals(View.GONE, view(R.id.enemybuttons).getVisibility());
    }

    @Test
    public void longDragEndsFollowWithAToast() throws Exception {
        main.turfActions.select(otherPlayer().teamId);
        pass(600);
        ViewGroup touch = (ViewGroup) mapView().getParent();
        long t = SystemClock.uptimeMillis();
        // Drags 30% of the touch layer's width within 100 ms, delivered straight to the layer
        // holding the map.
        float w = touch.getWidth();
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10 + w * 0.3f, 10, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10 + w * 0.3f, 10, 0));
        pass(300);
        assertFalse(main.turfActions.hasSelection());
        assertEquals(splash.getString(R.string.toast_follow_mode_ended), toastText());
    }

    @Test
    public void compassClickTurnsTheMapBackNorth() throws Exception {
        CameraPosition c = map.getCameraPosition();
        // Tilt 20 and bearing 45 make the compass appear.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(c.target, c.zoom, 20, 45)));
        pass(500);
        assertEquals(View.VISIBLE, view(R.id.compassView).getVisibility());
        view(R.id.compassView).performClick();
        // 1500 ms gives the reset animation time to finish.
        pass(1500);
        assertEquals(0, map.getCameraPosition().bearing, 0.01);
        assertEquals(0, map.getCameraPosition().tilt, 0.01);
    }

    @Test
    public void snapLongPressStopsTurfingAndClickStartsIt() throws Exception {
        Turf turf = main.activeTurfOptional.get();
        assertTrue(turf.isTurfing());
        // While turfing, the long press is consumed and stops turfing. Once stopped, it is no
        // longer consumed, and a click starts GPS again.
        assertTrue(view(R.id.snap).performLongClick());
        pass(300);
        assertFalse(turf.isTurfing());
        assertFalse(view(R.id.snap).performLongClick());
        view(R.id.snap).performClick();
        pass(600);
        assertTrue(turf.isTurfing());
        assertEquals(splash.getString(R.string.gps_activated), toastText());
    }

    @Test
    public void backClosesMenuFirstThenAsksToExit() throws Exception {
        view(R.id.miniMenu).performClick();
        pass(600);
        // The first BACK collapses the expanded mini menu. The second opens an exit dialog without
        // finishing the activity.
        assertTrue(main.handleKeyDown(KeyEvent.KEYCODE_BACK, null));
        pass(600);
        assertFalse(main.miniMenuState.isExpanded());
        assertTrue(main.handleKeyDown(KeyEvent.KEYCODE_BACK, null));
        pass(300);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void pauseSavesTheCameraForTheNextStart() throws Exception {
        moveTo(new LatLng(59.3293, 18.0686), 12.4f);
        splashController.pause();
        // The camera is stored in millionths of a degree: 59.3293 gives 59329300 and 18.0686 gives
        // 18068600. Zoom 12.4 is stored as 12.
        assertEquals(59329300, main.settings.getSetting((byte) 0));
        assertEquals(18068600, main.settings.getSetting((byte) 1));
        assertEquals(12, main.settings.getSetting((byte) 2));
        // Resumed so the activity is left running after the test.
        splashController.resume();
    }
}
