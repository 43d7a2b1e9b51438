/*
 * Displays the constructor's title and message on the dialog_normal layout, with only a close
 * label set and no input or actions.
 */
package app.dialog;

import app.TurfMapFragment;

import se.turfwars.android.R;

public class NormalDialog extends BaseDialog {
    private String title;
    private String message;

    public NormalDialog(TurfMapFragment activity, String title, String message) {
        super(activity, R.layout.dialog_normal);
        this.title = title;
        this.message = message;
    }

    @Override
    void setup() {
        show(null, true);
    }

    @Override
    void fill() {
        configureViews(title, message, act.getResources().getString(R.string.close), null, null, null, null);
    }
}
