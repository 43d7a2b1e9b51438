package app.dialog;

import android.content.Intent;
import android.net.Uri;

import com.daldezo.turf.Turf;

import app.TurfMapFragment;

import se.turfwars.android.R;

/**
 * Prompt for a team join code. The second button opens a promo dialog instead of cancelling.
 */
public class TeamJoinDialog extends BaseDialog {
    public TeamJoinDialog(TurfMapFragment activity) {
        super(activity, R.layout.dialog_minimal);
    }

    final void openWebsite() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://promo.example"));
        activity.startActivity(browserIntent);
    }

    private void joinWithCode(final Turf activeTurf) {

        // The spinner is shown before the check starts and is handed to the callback.
        SpinnerDialog spinnerDialog = new SpinnerDialog(activity);
        spinnerDialog.showDialog();

        // The input is read once, so checkTeamsCode and the callback get the same code string.
        final String code = inputText;
        activeTurf.checkTeamsCode(code,
                new JoinCodeCallback(this, spinnerDialog, code));
    }

    private void submitCode() {
        // With no active turf, submitting does nothing and no spinner appears.
        activity.activeTurfOptional.ifPresent(turf -> joinWithCode(turf));
    }
    private void showPromo() {
        new ActionDialog(activity, "promo.example", activity.getString(R.string.teams_promo_text), activity.getString(R.string.go), () -> openWebsite()).showDialog();
    }

    @Override
    void onPositive() {
        show(null, true);
    }

    @Override
    void buildContent() {
        configureViews(activity.getString(R.string.teams_join_code_title),
                activity.getString(R.string.teams_join_code_text),
                activity.getString(R.string.teams_join_code_submit),
                activity.getString(R.string.teams_promo_button), "",
                () -> submitCode(),
                () -> showPromo());

        adjustForKeyboard();
    }
}
