/*
 * Checks the map screen's dialogs under Robolectric against a signed-in app started by StartApp,
 * whose first activity supplies the TurfMapFragment that each dialog is built on. Each test builds
 * or triggers one dialog and then takes the latest shown dialog after idling the main looper, so
 * shows and clicks posted to the looper have taken effect before anything is asserted. Some
 * dialogs come through GameEventListener callbacks or a JoinCodeCallback fed with users, zones and
 * codes. Others are constructed directly and opened with showDialog. Views are found by resource
 * id, and their text is compared with string resources formatted as the dialog is expected to
 * format them.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.daldezo.turf.ZoneVisitType;
import com.daldezo.turf.android.activity.Splash;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.TurfMapFragment;
import app.events.Sponsor;
import app.events.Zone;
import app.game.GameEventListener;
import host.StartApp;
import se.turfwars.android.R;

/** The map screen's dialogs, opened as their callers open them; the test plays the engine's part. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * Map fragment of the freshly started activity; every dialog in these tests takes it as its
     * owner.
     */
    private TurfMapFragment main;
    /**
     * Controller of the first activity on the host's stack, kept so a test can pause and resume
     * the screen.
     */
    private ActivityController<? extends Activity> splash;

    /**
     * Runs before each test, so every test starts from a new signed-in app rather than sharing
     * dialogs with an earlier one.
     */
    @Before
    public void start() throws Exception {
        StartApp.signIn("t");
        StartApp host = new StartApp();
        host.run(6000);
        splash = host.stack.get(0);
        main = ((Splash) splash.get()).getMainFragment();
    }

    /**
     * Idles the main looper first, so a dialog whose show was posted rather than run at once is
     * already counted by getLatestDialog.
     */
    private static Dialog top() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Idles after the click, so a dialog opened or closed by the click handler is in place before
     * the next call to top.
     */
    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the same dialog so the call can be nested directly in click.
     */
    private static Dialog type(Dialog d, String s) {
        ((EditText) d.findViewById(R.id.input)).setText(s);
        return d;
    }

    @Test
    public void actionDialogRunsConfirmThenCloses() {
        // A one-element array, because the lambda cannot assign a local variable but can write
        // into an array it captures.
        boolean[] ran = {false};
        new ActionDialog(main, "Title", "Body", "Do", () -> ran[0] = true, "Skip", null).showDialog();
        Dialog d = top();
        assertEquals("Title", text(d, R.id.title));
        assertEquals("Body", text(d, R.id.message));
        // Masking with 0xFFFFFF compares only the red, green and blue parts, so a colour differing
        // only in alpha from the background (0x80FFFFFF against 0xFFFFFFFF) still counts as the
        // same and fails the check.
        assertNotEquals(((TextView) d.findViewById(R.id.message)).getCurrentTextColor() & 0xFFFFFF,
                ((ColorDrawable) d.getWindow().getDecorView().getBackground()).getColor() & 0xFFFFFF);
        assertEquals(View.GONE, d.findViewById(R.id.input).getVisibility());
        click(d, R.id.alert_positive);
        assertTrue(ran[0]);
        assertFalse(d.isShowing());
    }

    @Test
    public void oneButtonDialogHidesTheOther() {
        new NormalDialog(main, "T", "M").showDialog();
        Dialog d = top();
        // With only a title and a message, the single positive button is labelled with the close
        // string.
        assertEquals(main.getString(R.string.close), text(d, R.id.alert_positive));
        assertEquals(View.GONE, d.findViewById(R.id.alert_negative).getVisibility());
    }

    @Test
    public void pausedScreenQueuesDialogsButDropsTakeoverWhenAutoClosing() {
        // Setting 17 is switched on before the pause; before is read through top so that any
        // dialog this setting opens is already the baseline.
        main.settings.setSetting((byte) 17, Boolean.TRUE);
        Dialog before = top();
        splash.pause();
        Zone zone = new Zone(main, 7);
        zone.name = "Harbour";
        new ZoneTakeoverDialog(main, zone, null, null, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888),
                new HashSet(), ZoneVisitType.Normal).showDialog();
        new NormalDialog(main, "Queued", "M").showDialog();
        // While the activity is paused, neither show reaches the screen, so the latest dialog is
        // still the one from before the pause.
        assertSame(before, top());
        splash.resume();
        // After resume the queued normal dialog is the one on top.
        Dialog d = top();
        assertEquals("Queued", text(d, R.id.title));
        // No shown dialog has a zone name view, so the takeover dialog was never shown, not even
        // after resume.
        for (Dialog x : ShadowDialog.getShownDialogs()) assertNull(x.findViewById(R.id.zonename));
    }

    @Test
    public void takeoverAssistedForAnOwnerNotYetSeenHidesTheAssistRow() {
        // The zone comes from the data loaded at start-up, and the assist list holds only the
        // signed-in user's id.
        Zone zone = (Zone) main.zoneRepository.getSelectableUnits().get(0);
        int me = main.activeTurfOptional.get().getUserId();
        // Owner id 424243 is never reported through onUser in this test, which is the unseen owner
        // of the test name.
        new GameEventListener(main).onZoneTakenOver(ZoneVisitType.Assist, zone.id, 424243, 0, new int[]{me});
        Dialog d = top();
        assertEquals(zone.name, text(d, R.id.zonename));
        assertEquals(View.GONE, d.findViewById(R.id.assist_wrapper).getVisibility());
    }

    @Test
    public void userDialogShowsZoneListOnlyInPortrait() {
        // User 9001 is reported to the listener first, so UserDialog can find the name it
        // displays.
        new GameEventListener(main).onUser(9001, "Walker", 0, 0, 0, 0, 0, 0, 0, 0L, new int[0]);
        new UserDialog(main, 9001).showDialog();
        Dialog d = top();
        assertEquals("Walker", text(d, R.id.username));
        // The orientation change goes through a static method, so it reaches the already open
        // dialog without recreating it.
        BaseDialog.notifyOrientationChanged(Configuration.ORIENTATION_LANDSCAPE);
        assertEquals(View.GONE, d.findViewById(R.id.zone_list).getVisibility());
        BaseDialog.notifyOrientationChanged(Configuration.ORIENTATION_PORTRAIT);
        assertEquals(View.VISIBLE, d.findViewById(R.id.zone_list).getVisibility());
    }

    @Test
    public void searchRejectsShortQueryAfterRemovingSpaces() {
        new SearchDialog(main).showDialog();
        // "a b" is three characters long but only two once the space is removed; the test expects
        // the minimum-length message in reply.
        click(type(top(), "a b"), R.id.alert_positive);
        assertEquals(main.getString(R.string.search_min_length), text(top(), R.id.message));
    }

    @Test
    public void userSearchResultLeavesOutUnseenUsers() {
        new GameEventListener(main).onUser(9002, "Seen", 0, 0, 0, 0, 0, 0, 0, 0L, new int[0]);
        // Only 9002 has been reported through onUser; 424242 has not, so the list is expected to
        // hold one row.
        new SearchResultDialog(main, "t", null, Arrays.asList(9002, 424242)).showDialog();
        Dialog d = top();
        assertEquals(View.VISIBLE, d.findViewById(R.id.user_list).getVisibility());
        assertEquals(1, ((ListView) d.findViewById(R.id.toplist_list)).getAdapter().getCount());
    }

    @Test
    public void suggestedNameKeepsSpacesAndDigitsButDropsSeparators() {
        new SuggestZoneDialog(main).showDialog();
        // From "Park 12;=" the semicolon and the equals sign are dropped while the space and the
        // digits stay, giving "Park 12" in the confirmation.
        click(type(top(), "Park 12;="), R.id.alert_positive);
        assertEquals(main.getString(R.string.suggest_zone_confirmation, "Park 12"), text(top(), R.id.message));
    }

    @Test
    public void validTeamCodeClosesSpinnerAndAsksForEmail() {
        SpinnerDialog spinner = new SpinnerDialog(main);
        spinner.showDialog();
        // Idles so the spinner is actually showing before the callback has to close it.
        top();
        // The callback gets "Event" on success, yet the dialog title is expected to show the code
        // "ABC".
        new JoinCodeCallback(new TeamJoinDialog(main), spinner, "ABC").success("Event");
        Dialog d = top();
        assertFalse(spinner.isShowing());
        assertEquals("ABC", text(d, R.id.title));
        assertEquals(main.getString(R.string.teams_code_correct_text, "ABC"), text(d, R.id.message));
        EditText input = d.findViewById(R.id.input);
        assertEquals(View.VISIBLE, input.getVisibility());
        assertEquals("", input.getText().toString());
        // The empty input is expected to take an email address, using the text class combined with
        // the email-address variation.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, input.getInputType());
    }

    @Test
    public void invalidTeamCodeShowsErrorWhoseOkReopensJoin() {
        SpinnerDialog spinner = new SpinnerDialog(main);
        spinner.showDialog();
        top();
        new JoinCodeCallback(new TeamJoinDialog(main), spinner, "BAD").fail();
        Dialog err = top();
        assertFalse(spinner.isShowing());
        assertEquals(main.getString(R.string.teams_join_code_invalid), text(err, R.id.message));
        // Pressing OK on the error has to open a new join dialog, not leave the error dialog on
        // top.
        click(err, R.id.alert_positive);
        Dialog join = top();
        assertNotSame(err, join);
        assertEquals(main.getString(R.string.teams_join_code_title), text(join, R.id.title));
    }

    @Test
    public void sponsorImageOfAZoneOpensTheSponsorsLink() {
        Zone zone = null;
        // Picks the last selectable zone with a positive score, since the score is then used as
        // the key of that zone's sponsor in cachedItems.
        for (Object z : main.zoneRepository.getSelectableUnits()) if (((Zone) z).getScore() > 0) zone = (Zone) z;
        main.zoneRepository.showConflictDialog(zone);
        Dialog d = top();
        assertEquals(View.VISIBLE, d.findViewById(R.id.image).getVisibility());
        click(d, R.id.image);
        String link = ((Sponsor) main.settings.cachedItems.get(zone.getScore())).link;
        // Tapping the image opens a message built from the visit string and the sponsor's link.
        assertEquals(main.getString(R.string.sponsor_visit, link), text(top(), R.id.message));
    }

    @Test
    public void eventFlashClosesOnAnyTap() {
        new EventFlashDialog(main, "Go!").showDialog();
        Dialog d = top();
        assertEquals("Go!", text(d, R.id.text));
        ((View) d.findViewById(R.id.text).getParent()).performClick();
        assertFalse(d.isShowing());
    }
}
