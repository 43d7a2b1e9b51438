/*
 * Asks whether to change the current name, which is prefilled in the input, and on confirm sends
 * the typed name to the active turf. While the request runs, a validating alert is shown.
 * NameChangeCallback later calls dismissNested and shows either a retryable error or a
 * confirmation. Runnable wrappers let those dialogs be scheduled through act.runIfVisible.
 */
package app.dialog;

import com.daldezo.turf.Turf;

import app.TurfMapFragment;

import se.turfwars.android.R;

/**
 * Shows a dialog for a user to decide on a name for himself
 */
public class RegisterNameDialog extends BaseDialog {
    public RegisterNameDialog(TurfMapFragment activity) {
        super(activity, R.layout.dialog_minimal);
    }

    private void showNameError() {
        new ActionDialog(act, null, act.getResources().getString(R.string.register_name_error),
                act.getResources().getString(R.string.ok), retryAction()).showDialog();
    }

    private void showNameChanged(String name) {
        new ActionDialog(act, null, act.getResources().getString(R.string.register_name_changed, name),
                act.getResources().getString(R.string.ok)).showDialog();
    }

    private Runnable validateAction() {
        Runnable runnable = new Runnable() {
            public void run() {
                validateName();
            }
        };
        return runnable;
    }

    private Runnable retryAction() {
        Runnable runnable = new Runnable() {
            public void run() {
                // Retry builds a new RegisterNameDialog rather than reusing this one, so fill
                // reads the current name again.
                reopenRegister();
            }
        };
        return runnable;
    }

    /**
     * Package-visible, like nameChangedAction, so NameChangeCallback can schedule the dialogs
     * without calling private methods.
     */
    final Runnable nameErrorAction() {
        Runnable runnable = new Runnable() {
            public void run() {
                showNameError();
            }
        };
        return runnable;
    }

    final Runnable nameChangedAction(String name) {
        Runnable runnable = new Runnable() {
            public void run() {
                showNameChanged(name);
            }
        };
        return runnable;
    }

    private void validateName() {
        // The input is read before the alert is shown and is kept in the callback, so the name
        // reported later is the one that was sent.
        String newName = inputText;
        showAlert(act.getResources().getString(R.string.register_validating_name),
                act.getResources().getString(R.string.register_validating_hold));
        Turf turf = act.activeTurfOptional.orElse(null);

        // With no active turf no request is sent, so dismissNested is called here, as
        // NameChangeCallback would otherwise do on either result.
        if (turf == null) {
            dismissNested();
        } else {
            NameChangeCallback callback = new NameChangeCallback(this, newName);
            turf.changeName(newName, callback);
        }
    }

    private void reopenRegister() {
        RegisterNameDialog registerNameDialog = new RegisterNameDialog(act);
        registerNameDialog.showDialog();
    }

    @Override
    void setup() {
        show(null, true);
    }

    @Override
    void fill() {
        String currentName = act.mapStateManager.getCurrentName();
        configureViews(null, act.getResources().getString(R.string.register_withname, currentName),
                act.getResources().getString(R.string.register_change_name),
                act.getResources().getString(R.string.register_dont_change_name),
                currentName, validateAction(), null);
    }
}
