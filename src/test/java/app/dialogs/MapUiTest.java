/*
 * Drives the map screen's widgets under Robolectric: the mini menu, status panels, toasts, zone
 * suggesting, the take-over meter, event countdowns, compass, timers, date display, marker
 * thinning and text auto-sizing. Each test starts a signed-in app through StartApp, then calls the
 * fragment's collaborators directly or clicks views, and reads visibility and text back. Because
 * the app's Rx timers run on real time while view animations run on the main looper's clock, the
 * pass helper advances both together; one test instead routes the Rx computation scheduler to the
 * main thread and restarts the app, so that minutes can be skipped at once. The teardown resets
 * RxJavaPlugins so that this routing never leaks into the next test.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldezo.turf.InsideZoneStatus;
import com.daldezo.turf.Supporter;
import com.daldezo.turf.Turf;
import com.daldezo.turf.TurfText;
import com.daldezo.turf.android.activity.Splash;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.squareup.otto.Subscribe;

import androidx.core.widget.TextViewCompat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.plugins.RxJavaPlugins;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.TurfMapFragment;
import app.dialog.EventDialog;
import app.events.BusProvider;
import app.events.Event;
import app.events.Member;
import app.game.GameEventListener;
import host.StartApp;
import se.turfwars.android.R;

/** The map screen's menu, panels, toasts, suggest mode, meter, countdown, compass and timers, as the user sees them. */
@RunWith(RobolectricTestRunner.class)
public class MapUiTest {
    /**
     * Fragment under test; one test replaces it with the fragment of a second start.
     */
    private TurfMapFragment main;
    /**
     * Activity hosting the fragment, used for string resources and as the context of timers and
     * views.
     */
    private Splash splash;

    @Before
    public void start() throws Exception {
        StartApp.signIn("t");
        StartApp host = new StartApp();
        host.run(6000);
        splash = (Splash) host.stack.get(0).get();
        main = splash.getMainFragment();
    }

    /**
     * Clears any scheduler handler installed by a test, so later tests use the default Rx
     * schedulers again.
     */
    @After
    public void stop() {
        RxJavaPlugins.reset();
    }

    /** Real time for the Rx timers, Robolectric time for the view animations. */
    private static void pass(long ms) throws InterruptedException {
        // The loop runs in 20 ms steps, sleeping for real and then advancing the looper by the
        // same amount; being a do-while, it takes at least one step, and pass(600) takes about 30.
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (System.currentTimeMillis() < end);
    }

    private View view(int id) {
        return main.getView().findViewById(id);
    }

    /**
     * Depth-first search of the view tree for any TextView whose text contains the given text as a
     * substring.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * Fails the test when the latest dialog is not showing, so the callers never look inside a
     * dialog that is already closed.
     */
    private View dialogView() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d.getWindow().getDecorView();
    }

    /**
     * Icons are found by a tag equal to their drawable id; the Integer tag matches by equals. The
     * waits let the menu open and then act on the click.
     */
    private void clickMenu(int icon) throws InterruptedException {
        view(R.id.miniMenu).performClick();
        pass(600);
        view(R.id.miniMenuContainer).findViewWithTag(icon).performClick();
        pass(400);
    }

    @Test
    public void menuOpensFourRowsAndCloses() throws Exception {
        ViewGroup menu = (ViewGroup) view(R.id.miniMenuContainer);
        view(R.id.miniMenu).performClick();
        pass(600);
        assertTrue(main.miniMenuState.isExpanded());
        assertEquals(View.VISIBLE, menu.getChildAt(0).getVisibility());
        // Expanded, the fourth row holds four children; collapsed, it holds one.
        assertEquals(4, ((ViewGroup) menu.getChildAt(3)).getChildCount());
        view(R.id.miniMenu).performClick();
        pass(600);
        assertEquals(View.GONE, menu.getChildAt(0).getVisibility());
        assertEquals(1, ((ViewGroup) menu.getChildAt(3)).getChildCount());
    }

    @Test
    public void helpOpensFullScreenPanelThatCloses() throws Exception {
        clickMenu(R.drawable.menu_help);
        assertFalse(main.miniMenuState.isExpanded());
        View panel = dialogView();
        // After choosing help, the menu is collapsed and the help text is shown in the latest
        // dialog.
        assertTrue(shows(panel, splash.getString(R.string.panel_help_text)));
        panel.findViewById(R.id.status_close).performClick();
        pass(100);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void statisticsPanelShowsSessionAndSupporters() throws Exception {
        Turf turf = main.activeTurfOptional.get();
        // A supporter named Alice with "12" is expected to be listed as "Alice: 12".
        main.statusTracker.showView(turf, R.layout.statistics_view, -1, Arrays.asList(new Supporter("Alice", "12", null, null)));
        pass(100);
        View panel = dialogView();
        assertTrue(shows(panel, "Alice: 12"));
        // Time reads as hh:mm:ss with an optional leading "Days: N ", as in "Days: 2 03:04:05" or
        // "00:12:30"; distance is digits and dots followed by m or km.
        assertTrue(((TextView) panel.findViewById(R.id.statistics_time)).getText().toString().matches("(Days: \\d+ )?\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(((TextView) panel.findViewById(R.id.statistics_distance)).getText().toString().matches("[\\d.]+ (m|km)"));
    }

    @Test
    public void noticeBecomesToastAndServerMessageADialog() throws Exception {
        // A notice id becomes a toast, while a server message with a title becomes a dialog.
        main.toaster.postNotice(R.string.suggest_err_large);
        pass(100);
        assertTrue(shows(ShadowToast.getLatestToast().getView(), splash.getString(R.string.suggest_err_large)));
        main.toaster.showMessage(20, "Notice", "Server says hi");
        pass(100);
        assertTrue(shows(dialogView(), "Server says hi"));
    }

    @Test
    public void suggestModeSwapsStatusBarForSuggestButtons() throws Exception {
        clickMenu(R.drawable.menu_suggest);
        assertTrue(main.suggester.suggesting);
        assertEquals(View.VISIBLE, view(R.id.suggest_layout).getVisibility());
        // Entering suggest mode shows the suggest layout and opens a dialog with the suggest
        // instructions.
        assertTrue(shows(dialogView(), splash.getString(R.string.suggest_zone_text)));
        pass(600);
        assertEquals(View.GONE, view(R.id.statusView).getVisibility());
        view(R.id.suggest_clear).performClick();
        assertNull(main.suggester.getZone());
        // Adds one vertex at the centre of the visible map, converted to E6 integer coordinates,
        // so the overlay has a zone to clear.
        main.suggester.addVertex(AppUtils.toE6Array(main.cameraTracker.visibleBounds.getCenter()));
        assertNotNull(ZoneOverlay.getZone(0));
        // The back key has to end suggest mode and also remove the overlay zone.
        main.handleKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(main.suggester.suggesting);
        assertNull(ZoneOverlay.getZone(0));
        // Waits so that the closing animations end inside this test.
        pass(600);
    }

    @Test
    public void meterSlidesInWhileTakingAndOutOnLeaving() throws Exception {
        // Zone 424242 is not among the loaded zones, so the status bar is expected to show
        // "Unknown" while the meter is in.
        main.meter.onZoneEvent(InsideZoneStatus.TAKING, 424242, 5000, 10000);
        pass(400);
        assertEquals(View.VISIBLE, view(R.id.meterView).getVisibility());
        assertTrue(shows(view(R.id.statusView), "Unknown"));
        main.meter.onZoneEvent(InsideZoneStatus.LEFT, 424242, 0, 0);
        pass(600);
        assertEquals(View.GONE, view(R.id.meterView).getVisibility());
        assertFalse(shows(view(R.id.statusView), "Unknown"));
    }

    @Test
    public void countdownEndsOnGoOnceAfterARepeatedSchedule() throws Exception {
        List<String> chat = new ArrayList<>();
        // An Otto subscriber that records the title of every Member posted on the bus during the
        // countdown.
        Object reader = new Object() {
            @Subscribe public void on(Member m) { chat.add(m.title); }
        };
        BusProvider.getBus().register(reader);
        long now = main.activeTurfOptional.get().getServerTime();
        // The event starts 2000 ms after the current server time and ends 600000 ms, ten minutes,
        // after that.
        main.eventCountdown.createEvent(77, "Race", now + 2000, now + 600000, "", "", "normal", null, null, false);
        main.eventCountdown.rescheduleAll();
        main.eventCountdown.rescheduleAll(); // as on a second server-time update
        pass(3000);
        // Unregisters before asserting, so posts after this point cannot change the list.
        BusProvider.getBus().unregister(reader);
        // Exactly one "started" message despite two reschedules, which shows that a repeated
        // schedule does not fire the start twice.
        assertEquals(1, chat.stream().filter(splash.getString(R.string.event_n_started, "Race")::equals).count());
        assertEquals(View.VISIBLE, view(R.id.countdown_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.countdown).getVisibility());
        // 3000 ms is past the 2000 ms start, so the countdown now shows the go text.
        assertEquals(splash.getString(R.string.event_go), ((TextView) view(R.id.countdown)).getText().toString());
        pass(3000);
        // After a further 3000 ms the whole countdown layout is hidden.
        assertEquals(View.GONE, view(R.id.countdown_layout).getVisibility());
    }

    /** The event that has not started yet, as the events list has it. */
    private Event upcoming() {
        // Takes the first event in sorted order whose state is 2, and throws an AssertionError if
        // there is none, which fails the calling test.
        for (Object e : main.eventCountdown.getEventsSorted()) if (((Event) e).getState() == 2) return (Event) e;
        throw new AssertionError("no upcoming event");
    }

    @Test
    public void upcomingEventCountsDownBeforeItStarts() throws Exception {
        // A start with the app's Rx timers on the main looper's clock, so the minutes to the event can pass at once.
        RxJavaPlugins.setComputationSchedulerHandler(s -> AndroidSchedulers.mainThread());
        // The app is started again so that its timers are created under the scheduler handler just
        // installed.
        StartApp again = new StartApp();
        again.run(6000);
        main = ((Splash) again.stack.get(0).get()).getMainFragment();
        Event event = upcoming();
        List<String> shown = new ArrayList<>();
        ((TextView) view(R.id.countdown)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Records only texts shown before the start while the countdown layout is visible,
                // leaving out the go text and anything shown while hidden.
                if (event.getMillisToStart() > 0 && view(R.id.countdown_layout).getVisibility() == View.VISIBLE) shown.add(s.toString());
            }
            public void afterTextChanged(Editable s) {}
        });
        // Advances the looper clock by exactly the time left to the start, so every tick up to the
        // start runs at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(event.getMillisToStart()));
        // The last ten seconds are expected as the numbers 10 down to 1, each once and in order.
        assertEquals(Arrays.asList("10", "9", "8", "7", "6", "5", "4", "3", "2", "1"), shown);
        assertEquals(event.name, ((TextView) view(R.id.countdown_text)).getText().toString());
    }

    @Test
    public void showAreaOfAnEventDrawsItOnTheMap() throws Exception {
        Event event = upcoming();
        clickMenu(R.drawable.menu_event);
        ViewGroup list = dialogView().findViewById(R.id.content);
        // Clicks every row that shows the upcoming event's name, which opens that event's dialog.
        for (int i = 0; i < list.getChildCount(); i++) if (shows(list.getChildAt(i), event.name)) list.getChildAt(i).performClick();
        pass(300);
        dialogView().findViewById(R.id.alert_positive).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the camera flies there in 2 s, then the area is drawn
        // The drawn polygon is stored under the event's id and has to have one point for each
        // vertex of the event.
        Polygon area = (Polygon) main.zoneEventHandler.polygons.get(event.id);
        assertEquals(event.vertexes.size(), area.getPoints().size());
    }

    @Test
    public void compassShowsOnlyWhileTurnedOrTilted() throws Exception {
        // A non-zero first camera value shows the compass, and with both values zero it is hidden
        // again.
        main.compassController.onCameraChanged(30f, 0f);
        pass(500);
        assertEquals(View.VISIBLE, view(R.id.compassView).getVisibility());
        main.compassController.onCameraChanged(0f, 0f);
        pass(500);
        assertEquals(View.GONE, view(R.id.compassView).getVisibility());
    }

    @Test
    public void liveTimerIdWinsOverANewRequestUntilCancelled() throws Exception {
        List<String> ran = new ArrayList<>();
        // Both requests use timer id 5; while the first is live the second is ignored, and a
        // one-shot timer has no id, so it runs as well.
        main.timers.schedule(splash, 5, 300, () -> ran.add("first"), null);
        main.timers.schedule(splash, 5, 300, () -> ran.add("second"), null);
        main.timers.scheduleOnce(splash, 300, () -> ran.add("once"));
        pass(700);
        ran.sort(null); // both fire at 300 ms, in either order
        assertEquals(Arrays.asList("first", "once"), ran);
        // Timer 6 is cancelled before its 300 ms pass, so nothing is added to the list.
        main.timers.schedule(splash, 6, 300, () -> ran.add("cancelled"), null);
        main.timers.cancelAll();
        pass(700);
        assertEquals(Arrays.asList("first", "once"), ran);
    }

    @Test
    public void eventJustAfterMidnightShowsHour00() throws Exception {
        // Tomorrow at 00:30 local time; the seconds are left as they are, which does not change
        // the hours and minutes being checked.
        Calendar night = Calendar.getInstance();
        night.add(Calendar.DAY_OF_MONTH, 1);
        night.set(Calendar.HOUR_OF_DAY, 0);
        night.set(Calendar.MINUTE, 30);
        main.eventCountdown.createEvent(79, "Night walk", night.getTimeInMillis(), night.getTimeInMillis() + 3600000, "", "", "normal", null, null, false);
        new EventDialog(main, main.eventCountdown.getEvent(79), null).showDialog();
        pass(100);
        String start = ((TextView) dialogView().findViewById(R.id.event_start)).getText().toString();
        // The start time has to end in " 00:30", with the hour written as two digits; the message
        // of the assertion is the text itself, so a failure shows what was displayed.
        assertTrue(start, start.endsWith(" 00:30"));
    }

    @Test
    public void overSevenHundredFiftyZonesBetweenZoom14And15AreThinnedOut() throws Exception {
        LatLng here = main.cameraTracker.visibleBounds.getCenter();
        int[] e6 = AppUtils.toE6Array(here);
        int lat = e6[0], lng = e6[1];
        GameEventListener engine = new GameEventListener(main);
        // 751 zones, one more than 750, each a small triangle reaching 200 E6 units (0.0002
        // degrees) north and east of the map centre, so all of them sit in view.
        for (int i = 0; i < 751; i++)
            engine.onZone(800000 + i, "Zone " + i, 0, 0, 0, 0, (short) 0, (short) 0, 0L, 0L, 0, new int[][]{{lat, lng}, {lat + 200, lng}, {lat, lng + 200}});
        // Zoom 14.5 lies between 14 and 15, the range in which the test name says thinning
        // applies.
        main.mapOptional.get().moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(here, 14.5f, 0, 0)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.zoneRepository.getSelectableUnits().size() > 750);
        MarkerUpdateTask task = new MarkerUpdateTask(main, true);
        // onPreExecute is called directly to capture the zoom, which must read back as 14.5 with
        // no tolerance.
        task.onPreExecute();
        assertEquals(14.5f, task.zoomFactor, 0f);
        // With this many zones at this zoom, the marker list comes back null.
        assertNull(task.buildMarkerList());
        pass(100);
    }

    @Test
    public void textWithAMaximumBelowItsSizeShrinksToThatMaximum() {
        // A maximum of 10px is below the text's size, so the auto-size maximum is expected to
        // shrink to exactly 10.
        TurfText text = new TurfText(splash, Robolectric.buildAttributeSet().addAttribute(R.attr.turfTextMaxSize, "10px").build());
        assertEquals(10, TextViewCompat.getAutoSizeMaxTextSize(text));
    }
}
