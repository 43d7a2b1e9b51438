package com.daldezo.turf;

class RegisterNameTooShortRunnable implements Runnable {
    final RegisterCheckNameCallback callback;

    RegisterNameTooShortRunnable(RegisterCheckNameCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // userName is cleared and tooShortHint is shown; the other hints and the indicator are hidden.
        callback.watcher.activity.userName = null;
        callback.watcher.activity.transitionViews(callback.watcher.inAnim, callback.watcher.outAnim, callback.watcher.tooShortHint, callback.watcher.errorHint, callback.watcher.tooLongHint, callback.watcher.nextButton, callback.watcher.takenHint, callback.watcher.indicator);
    }
}
