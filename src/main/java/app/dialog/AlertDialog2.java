/*
 * Displays the title and message given to the constructor on the dialog_alert layout; fill
 * supplies only a close label, leaving the second button, input and both actions null.
 */
package app.dialog;

import app.TurfMapFragment;

import se.turfwars.android.R;

public class AlertDialog2 extends BaseDialog {

    private String title;
    private String message;

    public AlertDialog2(TurfMapFragment activity, String title, String message) {
        super(activity, R.layout.dialog_alert);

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
