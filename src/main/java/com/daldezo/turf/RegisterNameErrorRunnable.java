/*
 * UI-thread step for a failed registration. It records alternateErrorText as the error to reveal,
 * notifies the adapter so the pages are rebuilt, and returns to page 1.
 */
package com.daldezo.turf;

class RegisterNameErrorRunnable implements Runnable {
    final RegisterNameCallback callback;

    RegisterNameErrorRunnable(RegisterNameCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.listener.activity.errorViewId = ViewIds.alternateErrorText;
        callback.listener.activity.pager.getAdapter().notifyDataSetChanged();
        callback.listener.activity.pager.setCurrentItem(1);
    }
}
