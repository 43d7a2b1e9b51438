/*
 * Receives the name change result for a RegisterNameDialog and, through runIfVisible, shows either
 * the error or the confirmation with the new name.
 */
package app.dialog;

import com.daldezo.turf.NameChangeError;
import com.daldezo.turf.NameChangeResult;

class NameChangeCallback implements NameChangeResult {

    @Override
    public void onFail(NameChangeError error) {
        owner.act.runIfVisible(owner.nameErrorAction());
        owner.dismissNested();
    }

    @Override
    public void onSuccess() {
        owner.act.runIfVisible(owner.nameChangedAction(newName));
        owner.dismissNested();
        // Success also closes the register dialog; onFail leaves that to the error dialog's retry.
        owner.dismissIfShowing();
    }

    NameChangeCallback(RegisterNameDialog owner, String newName) {
        this.owner = owner;
        this.newName = newName;
    }

    private final RegisterNameDialog owner;
    private final String newName;
}
