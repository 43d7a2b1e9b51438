/*
 * Confirm action of the leave-group dialog: calls the same leaveOrDeleteGroup as deletion, with
 * the list's group id, then posts a left notice.
 */
package com.daldezo.turf.android.views;

import se.turfwars.android.R;

class LeaveGroupConfirm implements Runnable {
    final LeaveGroupListener listener;

    LeaveGroupConfirm(LeaveGroupListener listener) {
        this.listener = listener;
    }

    public void run() {
        this.listener.turf.leaveOrDeleteGroup(this.listener.owner.toplist.getId());
        this.listener.fragment.toaster.postNotice(R.string.group_left_toast);
    }
}
