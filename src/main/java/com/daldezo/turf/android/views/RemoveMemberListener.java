/*
 * Long-press handler on a group list, installed only for the group's owner; it offers to remove
 * the pressed member through an ActionDialog whose approve button runs RemoveMemberConfirm.
 */
package com.daldezo.turf.android.views;

import android.view.View;
import android.widget.AdapterView;

import com.daldezo.turf.Turf;

import app.TurfMapFragment;

import app.dialog.ActionDialog;

import app.dialogs.FormattedMessage;

import app.events.Team;

import se.turfwars.android.R;

class RemoveMemberListener implements AdapterView.OnItemLongClickListener {
    final TopListView owner;
    final Turf turf;
    final TurfMapFragment fragment;

    RemoveMemberListener(TopListView owner, Turf turf, TurfMapFragment fragment) {
        this.owner = owner;
        this.turf = turf;
        this.fragment = fragment;
    }

    public boolean onItemLongClick(AdapterView arg0, View arg1, int position, long arg3) {
        // Positions past the items, such as the footer row, give no team and the press is not
        // consumed.
        Team team = position < this.owner.items.size() ? (Team)this.owner.items.get(position) : null;
        if (team != null) {
            // The user's own entry cannot be removed.
            if (team.teamId == this.turf.getUserId()) {
                return false;
            } else if (!this.fragment.settings.isTurfOwned(this.fragment.mapStateManager, this.turf)) {
                this.fragment.toaster.sendAction(new FormattedMessage(R.string.group_supporter_needed_toast, team.name), 1, (byte)7);
                return false;
            } else {
                String message = this.fragment.getString(R.string.group_remove_user, team.name, this.owner.toplist.getLabel());
                String approve = this.fragment.getString(R.string.group_remove_user_button);
                (new ActionDialog(this.fragment, (String)null, message, approve, new RemoveMemberConfirm(this, team), this.fragment.getString(R.string.cancel), (Runnable)null)).showDialog();
                // True consumes the long press, so no normal click follows.
                return true;
            }
        } else {
            return false;
        }
    }
}
