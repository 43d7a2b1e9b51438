/*
 * Click handler for the leave button in a group list's footer. It opens a titled ActionDialog
 * whose approve button runs LeaveGroupConfirm and whose cancel button does nothing.
 * LeaveGroupConfirm reads the package-visible fields.
 */
package com.daldezo.turf.android.views;

import android.view.View;

import com.daldezo.turf.Turf;

import app.TurfMapFragment;

import app.dialog.ActionDialog;

import se.turfwars.android.R;

class LeaveGroupListener implements View.OnClickListener {
    final TopListView owner;
    final TurfMapFragment fragment;
    final Turf turf;

    LeaveGroupListener(TopListView owner, TurfMapFragment fragment, Turf turf) {
        this.owner = owner;
        this.fragment = fragment;
        this.turf = turf;
    }

    public void onClick(View arg0) {
        String title = this.fragment.getString(R.string.group_leave_title);
        // The message is formatted with the group's label, so the user sees which group they are
        // leaving.
        String message = this.fragment.getString(R.string.group_leave_text, this.owner.toplist.getLabel());
        String approve = this.fragment.getString(R.string.group_leave_accept_button);
        (new ActionDialog(this.fragment, title, message, approve, new LeaveGroupConfirm(this), this.fragment.getString(R.string.cancel), (Runnable)null)).showDialog();
    }
}
