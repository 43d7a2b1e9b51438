/*
 * Full-screen camera that takes a photo, stamps an overlay view onto its lower right corner and
 * hands the result to a share chooser titled with the zone name as a hashtag. start() builds the
 * launching intent from the map fragment, adding the zone name and an optional user bitmap.
 * onCreate reads the name back and hides the share label when it is absent. The camera is opened
 * in onResume and closed in onPause, and each capture flows from onPictureTaken through toBitmap
 * to sharePicture.
 */
package com.daldezo.turf.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.daldezo.turf.Turf;
import com.otaliastudios.cameraview.CameraView;

import app.TurfMapFragment;

import java8.util.Objects;

import app.events.Team;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Audio;

import se.turfwars.android.R;

public class CameraActivity extends FragmentActivity {
    private CameraView cameraView;
    /**
     * Zone name from the intent, or an empty string when none was passed; used to build the share
     * title.
     */
    private String zoneName;

    /**
     * Receives capture results; decoding, composing and saving all report failure through the same
     * error toast.
     */
    private CameraListener cameraListener = new CameraListener() {

        // Composes the overlay, saves the image to the media store and opens the chooser; any
        // failure, including out-of-memory while composing, ends with an error toast and no share.
        private void sharePicture(Bitmap picture) {
            // toBitmap hands over null when decoding fails, for example when memory runs out.
            if (picture == null) {
                showErrorToast(R.string.camera_take_error);
                return;
            }
            try {
                picture = composeWithOverlay(picture, findViewById(R.id.overlay));
            } catch (OutOfMemoryError oom) {
                Log.e("oom", "out of memory", oom);
                showErrorToast(R.string.camera_take_error);
                return;
            }
            // With zone name Park the title reads "#Park #turfgame"; an empty name gives "#
            // #turfgame".
            final String title = "#" + zoneName + " #turfgame";

            // insertImage returns null when the image cannot be stored, which skips the share.
            String path = MediaStore.Images.Media.insertImage(
                    getContentResolver(), picture, title, title);
            if (path == null) {
                showErrorToast(R.string.camera_take_error);
                return;
            }
            Uri pictureUri = Uri.parse(path);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
            shareIntent.putExtra(Intent.EXTRA_STREAM, pictureUri);
            startActivity(Intent.createChooser(shareIntent, title));
        }

        @Override
        public void onPictureTaken(PictureResult picture) {
            try {
                // toBitmap hands the decoded bitmap to the callback; only an out-of-memory error
                // thrown by this call itself is caught here.
                picture.toBitmap(bitmap -> sharePicture(bitmap));
            } catch (OutOfMemoryError oom) {
                Log.e("oom", "out of memory", oom);
                showErrorToast(R.string.camera_take_error);
            }
        }
    };

    /**
     * Scales the overlay so it covers the same share of the photo as of the screen: ratio = photo
     * width / visible frame width. A 3000 px photo on a 1080 px frame gives about 2.78, so a 300 x
     * 100 overlay becomes 833 x 277 px and is drawn at left = 3000 - 833. The photo is copied to a
     * mutable ARGB_8888 bitmap because a Canvas can only draw into a mutable bitmap.
     */
    private Bitmap composeWithOverlay(Bitmap composeOn, View overlay) {
        Rect displayFrame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(displayFrame);


        float ratioToOverlayBitmap = (float) composeOn.getWidth() / displayFrame.width();

        Bitmap overlayBitmap = captureView(overlay, ratioToOverlayBitmap);

        Bitmap result = composeOn.copy(Bitmap.Config.ARGB_8888, true);

        float left = result.getWidth() - overlayBitmap.getWidth();
        float top = result.getHeight() - overlayBitmap.getHeight();

        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(overlayBitmap, left, top, new Paint());
        return result;
    }

    /**
     * Draws the view into a bitmap scaled by the given ratio.
     */
    private Bitmap captureView(View overlay, float ratioByScale) {
        // Sizes are truncated to whole pixels and must be above zero, so the overlay has to be
        // laid out; scaling the canvas lets the view draw in its own coordinates.
        Bitmap bitmap = Bitmap.createBitmap(
                (int) (overlay.getWidth() * ratioByScale),
                (int) (overlay.getHeight() * ratioByScale),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(ratioByScale, ratioByScale);
        overlay.draw(canvas);
        return bitmap;
    }

    /**
     * Used as the button's click listener; the result arrives later in onPictureTaken.
     */
    private void takePicture(View ignore) {
        cameraView.takePicture();
    }

    /**
     * Looks up the team entry for the user id in the fragment's map state; a null result is
     * filtered out in start.
     */
    private static Team findUserById(TurfMapFragment fragment, Integer userId) {
        return fragment.mapStateManager.getEntry(userId);
    }

    private static boolean hasBitmap(Team user) {
        return user.avatar != null;
    }

    private static Bitmap getBitmap(Team user) {
        return user.banner;
    }

    private static void putImage(Bundle bundle, Bitmap bitmap) {
        // Stored under the key image in the launching extras.
        bundle.putParcelable("image", bitmap);
    }

    /**
     * Any step of the optional chain can end it: no active turf, no entry for the user, no avatar
     * or a null banner leaves image out. A null zoneName leaves its key absent, which onCreate
     * treats as no zone.
     */
    public static void start(TurfMapFragment fragment, String zoneName) {
        Intent intent = new Intent(fragment.activity, CameraActivity.class);
        Bundle extras = new Bundle();
        fragment.activeTurfOptional.map(Turf::getUserId)
                .map(userId -> findUserById(fragment, userId)).filter(Objects::nonNull)
                .filter(CameraActivity::hasBitmap).map(CameraActivity::getBitmap).filter(Objects::nonNull)
                .ifPresent(bitmap -> putImage(extras, bitmap));
        if (zoneName != null) {
            extras.putString("zoneName", zoneName);
        }
        intent.putExtras(extras);
        fragment.activity.startActivity(intent);
    }

    private void showErrorToast(int message) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the toast takes the view as its own and shows it briefly.
        View toastView = inflater.inflate(R.layout.toast_layout, null);

        TextView messageView = toastView.findViewById(R.id.text);
        messageView.setText(message);

        Toast toast = new Toast(this);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastView);
        toast.show();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.turf_camera_activity);
        cameraView = findViewById(R.id.camera);
        // Audio is switched off; captures here are still pictures.
        cameraView.setAudio(Audio.OFF);
        cameraView.addCameraListener(cameraListener);
        findViewById(R.id.takePicture).setOnClickListener(this::takePicture);
        zoneName = getIntent().getStringExtra("zoneName");
        if (zoneName == null) {
            zoneName = "";
            findViewById(R.id.shareinfo).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.shareinfo)).setText(zoneName);
        }
    }

    @Override
    protected void onPause() {
        // Releases the camera before pausing; onResume opens it again after super.onResume.
        cameraView.close();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraView.open();
    }
}
