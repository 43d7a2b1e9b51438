/*
 * Shows the dialog_spinner layout with nothing to fill, passing false to show where the other show
 * calls here pass true.
 */
package app.dialog;

import app.TurfMapFragment;

import se.turfwars.android.R;

public class SpinnerDialog extends BaseDialog {

    public SpinnerDialog(TurfMapFragment activity) {
        super(activity, R.layout.dialog_spinner);
    }

    @Override
    void setup() {
        show(null, false);
    }

    @Override
    void fill() {
    }
}
