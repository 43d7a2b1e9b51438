/*
 * Shows a minimal-layout dialog with a caller-supplied title, message and confirm label, plus an
 * optional cancel label and callbacks. The shorter constructors chain into the full one, passing
 * null for each part they omit. fill hands all of them to configureViews, with null as the fifth
 * argument.
 */
package app.dialog;

import app.TurfMapFragment;

import se.turfwars.android.R;

public class ActionDialog extends BaseDialog {

    private String title;
    private String message;
    private String confirmLabel;
    private Runnable onConfirm;
    private String cancelLabel;
    private Runnable onCancel;

    public ActionDialog(TurfMapFragment activity, String title, String message, String confirmLabel) {
        this(activity, title, message, confirmLabel, null, null, null);
    }

    public ActionDialog(TurfMapFragment activity, String title, String message, String confirmLabel, Runnable onConfirm) {
        this(activity, title, message, confirmLabel, onConfirm, null, null);
    }

    /**
     * All three constructors end here, so onConfirm, cancelLabel and onCancel may each be null.
     */
    public ActionDialog(TurfMapFragment activity, String title, String message, String confirmLabel, Runnable onConfirm, String cancelLabel, Runnable onCancel) {
        super(activity, R.layout.dialog_minimal);
        this.title = title;
        this.message = message;
        this.confirmLabel = confirmLabel;
        this.onConfirm = onConfirm;
        this.cancelLabel = cancelLabel;
        this.onCancel = onCancel;
    }

    @Override void setup() {
        show(null, true);
    }

    @Override
    void fill() {
        configureViews(title, message, confirmLabel, cancelLabel, null, onConfirm, onCancel);
    }
}
