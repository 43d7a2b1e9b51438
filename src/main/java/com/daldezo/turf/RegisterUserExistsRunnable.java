/*
 * UI-thread step for a user who exists but is not verified. It marks errorText for display,
 * rebuilds the pages, and returns to page 1 so that createSendCodePage reveals it.
 */
package com.daldezo.turf;

class RegisterUserExistsRunnable implements Runnable {
    final RegisterSendCodeCallback callback;

    RegisterUserExistsRunnable(RegisterSendCodeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.listener.activity.errorViewId = ViewIds.errorText;
        callback.listener.activity.pager.getAdapter().notifyDataSetChanged();
        callback.listener.activity.pager.setCurrentItem(1);
    }
}
