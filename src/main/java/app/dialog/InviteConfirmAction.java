/*
 * Runs when the invite is confirmed: it sends the invite for the chosen group and team id, then
 * toasts the team name.
 */
package app.dialog;

import android.widget.Toast;

import app.dialogs.FormattedMessage;

import app.events.RankedItem;

import se.turfwars.android.R;

class InviteConfirmAction implements Runnable {

    InviteConfirmAction(InviteClickListener listener, RankedItem group) {
        this.listener = listener;
        this.group = group;
    }

    public void run() {
        listener.turf.inviteUserToGroup(group.getId(), listener.teamId);
        // The toast follows the call directly; no result of the invite is awaited.
        listener.owner.act.toaster.sendAction(new FormattedMessage(R.string.group_user_invited_toast, listener.team.name), Toast.LENGTH_LONG, (byte)7);
    }

    private final InviteClickListener listener;
    private final RankedItem group;
}
