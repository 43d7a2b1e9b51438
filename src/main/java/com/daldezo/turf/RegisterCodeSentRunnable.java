/*
 * Runs on the UI thread once a verification code was sent. It grows the pager to five pages and
 * opens the code-entry page at index 3. It then stores userName under "register_cached_user" so
 * that onResume can reopen that page.
 */
package com.daldezo.turf;

class RegisterCodeSentRunnable implements Runnable {
    final RegisterSendCodeCallback callback;

    RegisterCodeSentRunnable(RegisterSendCodeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.listener.activity.pageCount = 5;
        callback.listener.activity.pager.getAdapter().notifyDataSetChanged();
        callback.listener.activity.pager.setCurrentItem(3);
        callback.listener.activity.getTempPrefs().edit().putString("register_cached_user", callback.listener.activity.userName).commit();
    }
}
