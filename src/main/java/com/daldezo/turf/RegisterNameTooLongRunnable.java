package com.daldezo.turf;

class RegisterNameTooLongRunnable implements Runnable {
    final RegisterCheckNameCallback callback;

    RegisterNameTooLongRunnable(RegisterCheckNameCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // userName is cleared and hint4 is shown; the other hints and the indicator are hidden.
        callback.watcher.activity.userName = null;
        callback.watcher.activity.transitionViews(callback.watcher.inAnim, callback.watcher.outAnim, callback.watcher.hint4, callback.watcher.hint3, callback.watcher.hint2, callback.watcher.hint1, callback.watcher.hint5, callback.watcher.indicator);
    }
}
