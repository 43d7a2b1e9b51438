/*
 * Drives the camera screen under Robolectric with native graphics so bitmaps hold real pixels. The
 * test opens it with a zone name, taps the shutter, and polls until a share chooser is started. It
 * then decodes the stored JPEG through the content resolver to check its width and corner colours.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.daldezo.turf.android.activity.CameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import se.turfwars.android.R;

/** The camera screen as the map's camera button opens it (intent extra zoneName); the device is the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraShareTest {

    /** Taking a photo stores it with the overlay pasted in and offers it to share, tagged with the zone. */
    @Test
    public void photoIsStoredAndShared() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("zoneName", "Park");
        // setup() takes the activity through create, start, resume and visible, so the camera view
        // is laid out and has the width compared further down.
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, open).setup().get();
        assertEquals("Park", ((TextView) activity.findViewById(R.id.shareinfo)).getText().toString());

        activity.findViewById(R.id.takePicture).performClick();
        Intent chooser = null;
        // The share starts some time after the click, so each round runs posted main-looper work
        // and then sleeps 50 ms, for at most 100 rounds (about five seconds plus idling).
        for (int i = 0; i < 100 && chooser == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(activity).getNextStartedActivity();
            if (chooser == null) Thread.sleep(50);
        }
        assertNotNull("no share offered", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual ACTION_SEND intent in EXTRA_INTENT, so type, text and
        // stream are read from that inner intent.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertEquals("#Park #turfgame", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri stored = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(stored);
        // The stored photo is the camera's plain grey picture with the overlay (blue) pasted into its
        // bottom-right corner.
        Bitmap photo = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(stored));
        View camera = activity.findViewById(R.id.camera);
        assertEquals(camera.getWidth(), photo.getWidth());
        // Both samples sit two pixels in from the corners, clear of the edges.
        assertGrey(photo.getPixel(2, 2));
        assertBlue(photo.getPixel(photo.getWidth() - 2, photo.getHeight() - 2));
    }

    private static void assertGrey(int c) {
        // Grey means red and blue each within 11 of 0x80; for example, 0x8A red (138) is 10 off
        // and passes. Green is not checked.
        assertTrue(Integer.toHexString(c), Math.abs(Color.red(c) - 0x80) < 12 && Math.abs(Color.blue(c) - 0x80) < 12);
    }

    private static void assertBlue(int c) {
        // Blue must exceed red by more than 60; pure grey, with equal channels, fails.
        assertTrue(Integer.toHexString(c), Color.blue(c) > Color.red(c) + 60);
    }
}
