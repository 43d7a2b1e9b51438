/*
 * Drives the registration activity under Robolectric through its pager pages: picking a new name,
 * logging in to a taken name with a mailed code, stepping back, showing the licence, and surviving
 * recreation. page() finds the current pager fragment by its tag, and the helpers type into, click
 * and read views on that page. await runs the main looper in 100 ms steps while real time passes,
 * because name checks and server answers arrive asynchronously. Mailed codes are read from the log
 * lines written under the TurfServer tag.
 */
package com.daldezo.turf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import se.turfwars.android.R;

@RunWith(RobolectricTestRunner.class)
public class TurfRegisterActivityTest {
    private TurfRegisterActivity act;

    private void start(Intent intent) {
        act = Robolectric.buildActivity(TurfRegisterActivity.class, intent).setup().get();
    }

    /** The page the pager shows now. */
    private View page() {
        // The tag built next is the one FragmentPagerAdapter gives its pages, "android:switcher:"
        // plus the pager id plus the position. The pager here is looked up by that numeric id.
        ViewPager pager = act.findViewById(17426);
        Fragment f = act.getSupportFragmentManager().findFragmentByTag("android:switcher:17426:" + pager.getCurrentItem());
        return f.getView();
    }

    private View view(int id) {
        return page().findViewById(id);
    }

    /** Lets the name check's timer, posted answers and the hint animations run until the condition holds. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Each round advances Robolectric's clock by 100 ms and sleeps 20 ms of real time. The
        // condition is checked before the deadline, so a late success still passes. The test fails
        // once eight real seconds have gone.
        long end = System.currentTimeMillis() + 8000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private void awaitShown(int id) throws InterruptedException {
        // The view can be absent while the page changes, hence the null check before the
        // visibility check.
        await(() -> view(id) != null && view(id).getVisibility() == View.VISIBLE);
    }

    private void type(String text) {
        ((TextView) view(R.id.input)).setText(text);
    }

    private void click(int id) {
        assertTrue(view(id).performClick());
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void awaitResult(int code) throws InterruptedException {
        // Finishing shows the activity has set its result, so the result code can then be
        // compared.
        await(() -> act.isFinishing());
        assertEquals(code, shadowOf(act).getResultCode());
    }

    /** The code in the last mail the server sent (the stand-in server delivers mail to its log). */
    private static String mailedCode() {
        // Takes the last word of the latest log message, so the code must end the message and a
        // fresh mail must have been logged.
        List<ShadowLog.LogItem> mails = ShadowLog.getLogsForTag("TurfServer");
        String m = mails.get(mails.size() - 1).msg;
        return m.substring(m.lastIndexOf(' ') + 1);
    }

    private void registerNewName(String name) throws InterruptedException {
        type(name);
        awaitShown(R.id.nextButton);
        click(R.id.nextButton);
        assertEquals(name, text(R.id.enteredValueText));
        click(R.id.nextButton);
        awaitResult(Activity.RESULT_OK);
    }

    @Test
    public void newNameRegistersAndStoresToken() throws Exception {
        start(null);
        // A two-letter name brings up the alternate error before a valid name is tried.
        type("ab");
        awaitShown(R.id.alternateErrorText);
        registerNewName("Newcomer7");
        assertFalse(act.getSharedPreferences("p_turf_shared_pref", 0).getString("token", "").isEmpty());

        // A second activity run with the same name must now show it as taken and hide Next.
        start(null);
        type("Newcomer7");
        awaitShown(R.id.nameTakenText);
        assertEquals(View.INVISIBLE, view(R.id.nextButton).getVisibility());
    }

    private void askForLoginCode(String name) throws InterruptedException {
        start(null);
        type(name);
        awaitShown(R.id.nameTakenText);
        click(R.id.nameTakenText);
        assertEquals(name, text(R.id.enteredValueText));
        click(R.id.nextButton);
    }

    @Test
    public void existingNameWithoutMailGetsTheSendCodeError() throws Exception {
        start(null);
        // The name is registered without an email first, so asking for a login code then shows the
        // error.
        registerNewName("Walker42");
        askForLoginCode("Walker42");
        awaitShown(R.id.alternateErrorText);
    }

    @Test
    public void backStepsToFirstPageThenCancels() throws Exception {
        start(null);
        type("Rambler");
        awaitShown(R.id.nextButton);
        click(R.id.nextButton);
        // Back from the confirm page returns to the name page (its checking indicator shows)
        // without finishing; only a further back cancels.
        click(R.id.backButton);
        await(() -> view(R.id.checkingIndicator) != null);
        assertFalse(act.isFinishing());
        act.onBackPressed();
        awaitResult(Activity.RESULT_CANCELED);
    }

    @Test
    public void emailIsRegisteredWithMailedCode() throws Exception {
        start(null);
        registerNewName("Mailer");
        // The listener is a dynamic proxy whose handler returns null for every call, so the Turf
        // instance can connect without a real listener.
        Turf turf = new Turf(RuntimeEnvironment.getApplication(), (TurfListener) Proxy.newProxyInstance(
                TurfListener.class.getClassLoader(), new Class[]{TurfListener.class}, (p, m, a) -> null));
        turf.connect();
        assertFalse(turf.hasRegisteredEmail());
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        turf.openEmailRegistration(caller);
        // The intent that openEmailRegistration started from the caller becomes the intent of a
        // new register activity.
        start(shadowOf(caller).getNextStartedActivity());
        type("mailer@example.com");
        click(R.id.nextButton);
        await(() -> view(R.id.enteredValueText) != null);
        assertEquals("mailer@example.com", text(R.id.enteredValueText));
        type(mailedCode());
        click(R.id.nextButton);
        // After the code is accepted the page has no input but still has Next, which finishes the
        // flow.
        await(() -> view(R.id.input) == null && view(R.id.nextButton) != null);
        click(R.id.nextButton);
        assertTrue(act.isFinishing());
        assertTrue(turf.hasRegisteredEmail());

        // The name now logs in with the mailed code.
        askForLoginCode("Mailer");
        await(() -> view(R.id.input) != null);
        String code = mailedCode();
        // A code with an extra digit appended must show the error text; the unchanged code then
        // succeeds.
        type(code + "9");
        click(R.id.nextButton);
        awaitShown(R.id.errorText);
        type(code);
        click(R.id.nextButton);
        awaitResult(Activity.RESULT_OK);
    }

    @Test
    public void licenceLinkShowsEula() {
        start(null);
        click(R.id.eulaLink);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is a WebView loaded with the EULA URL; the negative button dismisses
        // it.
        assertEquals(TurfShared.getEULAUrl(), ((WebView) shadowOf(d).getView()).getUrl());
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
    }

    @Test
    public void recreatedActivityStillShowsTheWelcomePage() {
        ActivityController<TurfRegisterActivity> c = Robolectric.buildActivity(TurfRegisterActivity.class).setup();
        // recreate() rebuilds the activity, as on a configuration change; the first page must
        // still show its input.
        act = c.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view(R.id.input) != null);
    }
}
