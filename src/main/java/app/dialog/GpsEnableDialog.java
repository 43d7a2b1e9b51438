/*
 * Asks in the normal layout whether to enable GPS, running onYes only for the yes choice; no gets
 * a null callback.
 */
package app.dialog;

import app.TurfMapFragment;

import se.turfwars.android.R;

public class GpsEnableDialog extends BaseDialog {

    private Runnable onYes;

    public GpsEnableDialog(TurfMapFragment activity, Runnable onYes) {
        super(activity, R.layout.dialog_normal);
        this.onYes = onYes;
    }

    @Override void setup() {
        show(null, true);
    }

    @Override
    void fill() {
        configureViews(act.requireContext().getString(R.string.first_time_GPS_enable_caption),
                act.requireContext().getString(R.string.first_time_GPS_enable_text),
                act.requireContext().getString(R.string.yes),
                act.requireContext().getString(R.string.no), null, onYes, null);
        // Setting 16 is cleared every time the views are filled, before either button is pressed.
        act.settings.setSetting((byte) 16, Boolean.FALSE);
    }

}
