/*
 * Shows, hides and turns the compass view to match the map camera, and can animate the camera back
 * to north-up and flat. Every view or camera change is posted through the host's runIfVisible.
 */
package app.dialogs;

import app.TurfMapFragment;

import com.google.android.gms.maps.CameraUpdateFactory;

import com.daldezo.turf.android.views.CompassView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

import se.turfwars.android.R;

/**
 * Rotates the compass.
 */
public class CompassController {

    private final TurfMapFragment host;
    private final CompassView compassView;

    public CompassController(TurfMapFragment host, CompassView compassView) {
        this.host = host;
        this.compassView = compassView;
    }

    public void fadeOut() {
        host.runIfVisible(new Runnable() {
            @Override
            public void run() {

                host.hideViewAnimated(R.id.compassView, R.anim.fade_out);
            }
        });
    }

    public void resetCameraOrientation(final GoogleMap map) {
        // Captured before posting, so the animation keeps the target and zoom the camera had when
        // this was called.
        final CameraPosition pos = map.getCameraPosition();

        host.runIfVisible(new Runnable() {
            @Override
            public void run() {


                // Animates over 1000 ms to bearing 0 and tilt 0, leaving target and zoom as they
                // were.
                map.animateCamera(CameraUpdateFactory.newCameraPosition(
                        CameraPosition.builder().
                                target(pos.target).
                                zoom(pos.zoom).
                                tilt(0).
                                bearing(0).
                                build()), 1000, null);
            }
        });
    }

    void fadeIn() {
        host.runIfVisible(new Runnable() {
            @Override
            public void run() {
                host.showViewAnimated(R.id.compassView, R.anim.fade_in);
            }
        });
    }

    public void onCameraChanged(float bearing, float tilt) {
        // The compass hides only when the map is both north-up and untilted; any bearing or tilt
        // shows it.
        if (bearing == 0 && tilt == 0) {
            fadeOut();
        } else {
            fadeIn();
        }

        // Orientation updates on every call, even while fading out.
        compassView.setOrientation(bearing, tilt);
    }
}
