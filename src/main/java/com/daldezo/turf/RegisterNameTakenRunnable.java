/*
 * UI-thread step for when registration finds the name taken. It records errorText as the error
 * view, rebuilds the pages through the adapter, and returns to page 1, where createNameChoicePage
 * reveals it.
 */
package com.daldezo.turf;

class RegisterNameTakenRunnable implements Runnable {
    final RegisterNameCallback callback;

    RegisterNameTakenRunnable(RegisterNameCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.listener.activity.errorViewId = ViewIds.errorText;
        callback.listener.activity.pager.getAdapter().notifyDataSetChanged();
        callback.listener.activity.pager.setCurrentItem(1);
    }
}
