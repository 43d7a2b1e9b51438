/*
 * Confirm action of the delete-group dialog: leaves or deletes the group whose id the owning
 * TopListView's toplist gives, then posts a deleted notice.
 */
package com.daldezo.turf.android.views;

import se.turfwars.android.R;

class DeleteGroupConfirm implements Runnable {
    final DeleteGroupListener listener;

    DeleteGroupConfirm(DeleteGroupListener listener) {
        this.listener = listener;
    }

    public void run() {
        this.listener.turf.leaveOrDeleteGroup(this.listener.owner.toplist.getId());
        this.listener.fragment.toaster.postNotice(R.string.group_deleted_toast);
    }
}
