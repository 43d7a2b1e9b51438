/*
 * Confirm action of the remove-member dialog: kicks the team captured when the dialog was built
 * from the list's group, so it acts on the pressed member even if the rows change meanwhile.
 */
package com.daldezo.turf.android.views;

import app.events.Team;

import se.turfwars.android.R;

class RemoveMemberConfirm implements Runnable {
    final RemoveMemberListener listener;
    final Team team;

    RemoveMemberConfirm(RemoveMemberListener listener, Team team) {
        this.listener = listener;
        this.team = team;
    }

    public void run() {
        this.listener.turf.kickUserFromGroup(this.listener.owner.toplist.getId(), this.team.teamId);
        this.listener.fragment.toaster.postNotice(R.string.group_remove_user_done_toast);
    }
}
