package app.dialog;

import com.daldezo.turf.TeamsCodeCheckResult;

import se.turfwars.android.R;

/**
 * Answer of checkTeamsCode. Both outcomes close the spinner and do their UI work through
 * runIfVisible. A valid code opens TeamsCodeDialog with an empty email to type in; an invalid
 * one shows an error whose OK reopens the join dialog.
 */
class JoinCodeCallback implements TeamsCodeCheckResult {

    JoinCodeCallback(TeamJoinDialog owner, SpinnerDialog spinner, String code) {
        this.owner = owner;
        this.spinner = spinner;
        this.code = code;
    }

    @Override
    public void success(String event) {
        owner.act.runIfVisible(() -> {
            spinner.dismissIfShowing();
            new TeamsCodeDialog(owner.act, event, code, "").showDialog();
        });
    }

    @Override
    public void fail() {
        owner.act.runIfVisible(() -> {
            spinner.dismissIfShowing();
            new ActionDialog(owner.act, null, owner.act.getString(R.string.teams_join_code_invalid),
                    owner.act.getString(R.string.ok), () -> new TeamJoinDialog(owner.act).showDialog()).showDialog();
        });
    }

    private final TeamJoinDialog owner;
    private final SpinnerDialog spinner;
    private final String code;
}
