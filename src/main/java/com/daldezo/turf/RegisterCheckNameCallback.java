/*
 * Turns the result of a username availability check started by RegisterNameTextWatcher into a UI
 * update. Each result method posts a runnable through runOnUiThread, which shows the matching hint
 * and sets or clears the activity's userName. The remaining methods hand the network work to the
 * watcher's TurfHttpHandler.
 */
package com.daldezo.turf;

import android.text.Editable;

class RegisterCheckNameCallback implements TurfShared.checkNameResult {
    final RegisterNameTextWatcher watcher;
    /**
     * The Editable given to afterTextChanged; the runnables call toString() on it when they run,
     * not when the check began.
     */
    final Editable editable;

    RegisterCheckNameCallback(RegisterNameTextWatcher watcher, Editable editable) {
        this.watcher = watcher;
        this.editable = editable;
    }

    @Override
    public void error() {
        watcher.activity.runOnUiThread(new RegisterCheckErrorRunnable(this));
    }

    @Override
    public void nameTaken() {
        watcher.activity.runOnUiThread(new RegisterNameTakenCheckRunnable(this));
    }

    @Override
    public void nameTooShort() {
        watcher.activity.runOnUiThread(new RegisterNameTooShortRunnable(this));
    }

    @Override
    public void nameTooLong() {
        watcher.activity.runOnUiThread(new RegisterNameTooLongRunnable(this));
    }

    @Override
    public void nameAvailable() {
        watcher.activity.runOnUiThread(new RegisterNameAvailableRunnable(this));
    }

    /**
     * did, userLocale and byteArrayFromUrlWithPost let TurfShared run the request through the
     * watcher's own client.
     */
    @Override
    public String did() {
        return watcher.client.did();
    }

    @Override
    public String userLocale() {
        return watcher.client.userLocale();
    }

    @Override
    public byte[] byteArrayFromUrlWithPost(String s, byte[] p) {
        return watcher.client.byteArrayFromUrlWithPost(s, p);
    }
}
