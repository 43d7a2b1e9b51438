/*
 * Asks the user to confirm exiting, using a minimal yes/no dialog built from string resources with
 * no title; only the yes button gets a callback, and no gets null.
 */
package app.dialog;

import app.TurfMapFragment;

import se.turfwars.android.R;

public class ExitConfirmDialog extends BaseDialog {

    private Runnable onConfirm;

    public ExitConfirmDialog(TurfMapFragment activity, Runnable onConfirm) {
        super(activity, R.layout.dialog_minimal);
        this.onConfirm = onConfirm;
    }

    @Override void setup() {
        show(null, true);
    }

    @Override
    void fill() {
        configureViews(null,
                act.requireContext().getString(R.string.exit_confirmation),
                act.requireContext().getString(R.string.yes),
                act.requireContext().getString(R.string.no), null, onConfirm, null);
    }
}
