package com.daldezo.turf;

class RegisterNameTooLongRunnable implements Runnable {
    final RegisterCheckNameCallback callback;

    RegisterNameTooLongRunnable(RegisterCheckNameCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // userName is cleared and tooLongHint is shown; the other hints and the indicator are hidden.
        callback.watcher.activity.userName = null;
        callback.watcher.activity.transitionViews(callback.watcher.inAnim, callback.watcher.outAnim, callback.watcher.tooLongHint, callback.watcher.tooShortHint, callback.watcher.errorHint, callback.watcher.nextButton, callback.watcher.takenHint, callback.watcher.indicator);
    }
}
