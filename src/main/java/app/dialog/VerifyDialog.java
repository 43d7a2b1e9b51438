package app.dialog;

import com.daldezo.turf.Turf;

import app.TurfMapFragment;

import java8.util.function.Consumer;

import se.turfwars.android.R;

/**
 * Prompts the user to continue to email registration. It has no input field, because input is
 * null.
 */
public class VerifyDialog extends BaseDialog {
    public VerifyDialog(TurfMapFragment act) {
        super(act, R.layout.dialog_minimal);
    }

    @Override
    void setup() {
        show(null, true);
    }

    @Override
    void fill() {
        this.configureViews(this.act.getResources().getString(R.string.register_verify_dialog_title), this.act.getResources().getString(R.string.register_verify_dialog_text), this.act.getResources().getString(R.string.register_continue), this.act.getResources().getString(R.string.cancel), null, this.createVerifyAction(), null);
    }

    private void unlockZone(Turf t) {
        t.openEmailRegistration(this.act.activity);
    }

    /**
     * Does nothing when there is no active turf. The dialog still closes, because the button
     * dismisses after running this.
     */
    private void verifyAction() {
        this.act.activeTurfOptional.ifPresent((Consumer<Turf>) (t) -> {
            this.unlockZone(t);
        });
    }

    private Runnable createVerifyAction() {
        return () -> {
            this.verifyAction();
        };
    }
}
