/*
 * Handles the invite-to-group button of a UserDialog. It checks that a group toplist exists and
 * that the turf is owned, then asks for confirmation before InviteConfirmAction sends the invite.
 * The fields are package-visible so that InviteConfirmAction can read the turf, the team and its
 * id.
 */
package app.dialog;

import android.view.View;
import android.widget.Toast;

import com.daldezo.turf.Turf;

import app.dialogs.FormattedMessage;

import app.events.RankedItem;
import app.events.Team;

import app.screens.ToplistsFragment;

import se.turfwars.android.R;

class InviteClickListener implements View.OnClickListener {
    final Team team;
    final Turf turf;
    final int teamId;

    InviteClickListener(UserDialog owner, Turf finalTurf, Team user, int teamIdx) {
        this.owner = owner;
        this.turf = finalTurf;
        this.team = user;
        this.teamId = teamIdx;
    }

    @Override
    public void onClick(View v) {
        // There are three outcomes. With no group toplist, ToplistsFragment.showIfAbsent handles
        // it, and the user dialog closes only when that returns false. An unowned turf only
        // produces a toast. Otherwise the confirm dialog opens.
        RankedItem toplist = ToplistsFragment.findGroupToplist(owner.act);

        if (toplist == null) {
            if (!ToplistsFragment.showIfAbsent(owner.act, true)) {
                owner.dismissIfShowing();
            }
        } else if (!owner.act.settings.isTurfOwned(owner.act.mapStateManager, turf)) {
            owner.act.toaster.sendAction(new FormattedMessage(R.string.group_supporter_needed_toast, team.name), Toast.LENGTH_LONG, (byte)7);
        } else {
            new ActionDialog(owner.act, owner.act.resources.getString(R.string.group_invite_user_title),
                    owner.act.resources.getString(R.string.group_invite_user_message, team.name, toplist.getLabel()),
                    owner.act.resources.getString(R.string.group_invite_button),
                    new InviteConfirmAction(this, toplist),
                    owner.act.resources.getString(R.string.cancel),
                    null).showDialog();
        }
    }

    final UserDialog owner;
}
