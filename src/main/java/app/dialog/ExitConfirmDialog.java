package app.dialog;

import app.TurfMapFragment;

import se.turfwars.android.R;

/**
 * Untitled yes/no prompt. onConfirm runs only for yes; the no button is given a null action.
 */
public class ExitConfirmDialog extends BaseDialog {

    private Runnable onConfirm;

    public ExitConfirmDialog(TurfMapFragment activity, Runnable onConfirm) {
        super(activity, R.layout.dialog_minimal);
        this.onConfirm = onConfirm;
    }

    @Override void onPositive() {
        show(null, true);
    }

    @Override
    void buildContent() {
        configureViews(null,
                activity.requireContext().getString(R.string.exit_confirmation),
                activity.requireContext().getString(R.string.yes),
                activity.requireContext().getString(R.string.no), null, onConfirm, null);
    }
}
