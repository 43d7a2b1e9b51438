/*
 * Presents a group invitation with join and no buttons, which call the active Turf to accept or
 * decline by invitationId. The message names the inviter and, when inviterId resolves to a known
 * team, that team's name too.
 */
package app.dialog;

import com.daldezo.turf.Turf;

import app.TurfMapFragment;

import app.events.Team;

import se.turfwars.android.R;

public class GroupInviteDialog extends BaseDialog {

    private final int invitationId;
    private final int inviterId;
    private final String inviterName;

    public GroupInviteDialog(TurfMapFragment activity, int invitationId, int inviterId, String inviterName) {
        super(activity, R.layout.dialog_minimal);
        this.invitationId = invitationId;
        this.inviterId = inviterId;
        this.inviterName = inviterName;
    }

    private void accept(Turf activeTurf) {
        activeTurf.acceptGroupInvite(invitationId);
    }

    private void decline(Turf activeTurf) {
        activeTurf.declineGroupInvite(invitationId);
    }

    @Override
    void setup() {
        show(null, true);
    }

    @Override
    void fill() {

        Turf activeTurf = act.activeTurfOptional.orElse(null);

        // With no active Turf the method returns before configureViews, so the dialog gets none of
        // its text or buttons.
        if (activeTurf == null) {
            return;
        }

        String message = "";
        Team team = act.mapStateManager.getEntry(inviterId);

        // An unknown inviterId gives a null Team, which selects the template that takes only the
        // inviter's name.
        if (team != null) {
            message = act.resources.getString(R.string.group_invitation_message_inviter_name, inviterName, team.name);
        }
        else {
            message = act.resources.getString(R.string.group_invitation_message, inviterName);
        }

        // Both callbacks capture the Turf found above instead of reading the active one again when
        // pressed.
        configureViews(act.resources.getString(R.string.group_invitation_title),
                message,
                act.requireContext().getString(R.string.group_join),
                act.requireContext().getString(R.string.no),
                null,
                () -> accept(activeTurf), () -> decline(activeTurf));
    }
}
