/*
 * Asks for a team join code in a minimal dialog. Submit reads the typed text and, when a Turf is
 * active, shows a spinner and checks the code through JoinCodeCallback. The second button opens an
 * ActionDialog offering the promo website.
 */
package app.dialog;

import android.content.Intent;
import android.net.Uri;

import com.daldezo.turf.Turf;

import app.TurfMapFragment;

import se.turfwars.android.R;

public class TeamJoinDialog extends BaseDialog {
    public TeamJoinDialog(TurfMapFragment activity) {
        super(activity, R.layout.dialog_minimal);
    }

    final void openWebsite() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://promo.example"));
        act.startActivity(browserIntent);
    }

    private void joinWithCode(final Turf activeTurf) {

        SpinnerDialog spinnerDialog = new SpinnerDialog(act);
        spinnerDialog.showDialog();

        // The typed text is read once here, and that same value goes to both checkTeamsCode and
        // the callback.
        final String code = inputText;
        activeTurf.checkTeamsCode(code,
                new JoinCodeCallback(this, spinnerDialog, code));
    }

    private void submitCode() {
        // With no active Turf, submit does nothing and no spinner appears.
        act.activeTurfOptional.ifPresent(turf -> joinWithCode(turf));
    }
    private void showPromo() {
        new ActionDialog(act, "promo.example", act.getString(R.string.teams_promo_text), act.getString(R.string.go), () -> openWebsite()).showDialog();
    }

    @Override
    void setup() {
        show(null, true);
    }

    @Override
    void fill() {
        configureViews(act.getString(R.string.teams_join_code_title),
                act.getString(R.string.teams_join_code_text),
                act.getString(R.string.teams_join_code_submit),
                act.getString(R.string.teams_promo_button), "",
                () -> submitCode(),
                () -> showPromo());

        adjustForKeyboard();
    }
}
