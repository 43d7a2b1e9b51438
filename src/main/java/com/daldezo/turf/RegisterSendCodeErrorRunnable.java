/*
 * UI-thread step for a failed code request. It stores alternateErrorText as the error to reveal,
 * rebuilds the pages through the adapter, and returns to page 1, the send-code page.
 */
package com.daldezo.turf;

class RegisterSendCodeErrorRunnable implements Runnable {
    final RegisterSendCodeCallback callback;

    RegisterSendCodeErrorRunnable(RegisterSendCodeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.listener.activity.errorViewId = ViewIds.alternateErrorText;
        callback.listener.activity.pager.getAdapter().notifyDataSetChanged();
        callback.listener.activity.pager.setCurrentItem(1);
    }
}
