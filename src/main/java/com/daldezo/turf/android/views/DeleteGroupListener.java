/*
 * Click handler for the delete button in a group list's footer. It opens an untitled ActionDialog
 * whose approve button runs DeleteGroupConfirm and whose cancel button does nothing. Its fields
 * are package-visible so that DeleteGroupConfirm can reach the Turf, fragment and list.
 */
package com.daldezo.turf.android.views;

import android.view.View;

import com.daldezo.turf.Turf;

import app.TurfMapFragment;

import app.dialog.ActionDialog;

import se.turfwars.android.R;

class DeleteGroupListener implements View.OnClickListener {
    final TopListView owner;
    final TurfMapFragment fragment;
    final Turf turf;

    DeleteGroupListener(TopListView owner, TurfMapFragment fragment, Turf turf) {
        this.owner = owner;
        this.fragment = fragment;
        this.turf = turf;
    }

    public void onClick(View arg0) {
        String message = this.fragment.getString(R.string.group_delete_confirm);
        String approve = this.fragment.getString(R.string.group_delete_button_confirm);
        (new ActionDialog(this.fragment, (String)null, message, approve, new DeleteGroupConfirm(this), this.fragment.getString(R.string.cancel), (Runnable)null)).showDialog();
    }
}
