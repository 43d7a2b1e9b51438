/*
 * Receives the team registration result; both outcomes run through act.runIfVisible and first
 * dismiss the spinner the dialog created.
 */
package app.dialog;

import com.daldezo.turf.TeamsRegisterResult;

import app.screens.TeamsFragment;

import se.turfwars.android.R;

class TeamsRegisterCallback implements TeamsRegisterResult {
    private void retryRegistration(SpinnerDialog spinner) {
        spinner.dismissIfShowing();
        // Retrying reuses the team name and code and passes the text the user typed as the new
        // email, so the reopened dialog shows the invalid-email text whenever that text is
        // non-empty.
        new TeamsCodeDialog(owner.act, owner.teamName, owner.code, owner.inputText).showDialog();
    }

    @Override
    public void fail() {
        owner.act.runIfVisible(new Runnable() {
            public void run() {
                retryRegistration(spinner);
            }
        });
    }
    private void closeDialog() {
        TeamsFragment.show(owner.act);
    }

    private void showSuccess(SpinnerDialog spinner) {
        spinner.dismissIfShowing();
        // The done text includes the code the team registered with.
        String text = owner.act.getString(
                R.string.teams_register_done_text, owner.code);
        new ActionDialog(owner.act, owner.act
                .getString(R.string.teams_register_done_title), text, owner.act
                .getString(R.string.ok), new Runnable() {
            public void run() {
                // Pressing OK on the success dialog opens TeamsFragment.
                closeDialog();
            }
        }).showDialog();
    }

    @Override
    public void success() {
        owner.act
        .runIfVisible(new Runnable() {
            public void run() {
                showSuccess(spinner);
            }
        });
    }

    TeamsRegisterCallback(TeamsCodeDialog dialog, SpinnerDialog spinner) {
        this.owner = dialog;
        this.spinner = spinner;
    }

    final TeamsCodeDialog owner;
    final SpinnerDialog spinner;
}
