/*
 * Final step of a successful name registration, run on the UI thread after the token was saved: it
 * reports RESULT_OK to the caller and closes the activity.
 */
package com.daldezo.turf;

import android.app.Activity;

class RegisterNameSuccessRunnable implements  Runnable {
    final RegisterNameCallback callback;

    RegisterNameSuccessRunnable(RegisterNameCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.listener.activity.setResult(Activity.RESULT_OK);
        callback.listener.activity.finish();
    }
}
