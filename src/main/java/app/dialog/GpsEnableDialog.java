package app.dialog;

import app.TurfMapFragment;

import se.turfwars.android.R;

/**
 * Captioned yes/no prompt. Only yes runs a callback.
 */
public class GpsEnableDialog extends BaseDialog {

    private Runnable onYes;

    public GpsEnableDialog(TurfMapFragment activity, Runnable onYes) {
        super(activity, R.layout.dialog_normal);
        this.onYes = onYes;
    }

    @Override void onPositive() {
        show(null, true);
    }

    @Override
    void buildContent() {
        configureViews(activity.requireContext().getString(R.string.first_time_GPS_enable_caption),
                activity.requireContext().getString(R.string.first_time_GPS_enable_text),
                activity.requireContext().getString(R.string.yes),
                activity.requireContext().getString(R.string.no), null, onYes, null);
        // Setting 16 is cleared whenever the content is built, so it is false afterwards whichever
        // button is pressed.
        activity.settings.setSetting((byte) 16, Boolean.FALSE);
    }

}
