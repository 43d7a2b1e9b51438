package com.daldezo.turf;

class RegisterNameTakenCheckRunnable implements Runnable {
    final RegisterCheckNameCallback callback;

    RegisterNameTakenCheckRunnable(RegisterCheckNameCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // The name is still kept. hint5 is shown, and tapping it continues with the send-code
        // pages.
        callback.watcher.activity.userName = callback.editable.toString();
        callback.watcher.activity.transitionViews(callback.watcher.inAnim, callback.watcher.outAnim, callback.watcher.hint5, callback.watcher.hint2, callback.watcher.hint3, callback.watcher.hint4, callback.watcher.hint1, callback.watcher.indicator);
    }
}
