/*
 * Asks the user to turn on location, on the dialog_minimal layout, with OK and cancel labels and
 * no title or input.
 */
package app.dialog;

import android.content.Intent;

import app.TurfMapFragment;

import se.turfwars.android.R;

public class GpsSettingsDialog extends BaseDialog {

    public GpsSettingsDialog(TurfMapFragment activity) {
        super(activity, R.layout.dialog_minimal);
    }

    /**
     * Builds the OK action: when run it opens the platform location source settings screen through
     * act.startActivityForResult with request code 0.
     */
    private Runnable openLocationSettings() {
        Runnable runnable = new Runnable() {
            public void run() {
                Intent intent = new Intent(
                        "android.settings.LOCATION_SOURCE_SETTINGS");
                act.startActivityForResult(intent, 0);
            }
        };
        return runnable;
    }

    @Override
    void setup() {
        show(null, true);
    }

    @Override
    void fill() {
        configureViews(null, act.getResources().getString(R.string.gps_activate_settings),
                act.getResources().getString(R.string.ok),
                act.getResources().getString(R.string.cancel), null, openLocationSettings(), null);
    }
}
