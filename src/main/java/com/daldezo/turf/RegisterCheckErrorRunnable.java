package com.daldezo.turf;

class RegisterCheckErrorRunnable implements Runnable {
    final RegisterCheckNameCallback callback;

    RegisterCheckErrorRunnable(RegisterCheckNameCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // userName is cleared, so a stale name is not carried forward; errorHint is shown.
        callback.watcher.activity.userName = null;
        callback.watcher.activity.transitionViews(callback.watcher.inAnim, callback.watcher.outAnim, callback.watcher.errorHint, callback.watcher.tooShortHint, callback.watcher.tooLongHint, callback.watcher.nextButton, callback.watcher.takenHint, callback.watcher.indicator);
    }
}
