package com.daldezo.turf;

class RegisterCheckErrorRunnable implements Runnable {
    final RegisterCheckNameCallback callback;

    RegisterCheckErrorRunnable(RegisterCheckNameCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // userName is cleared, so a stale name is not carried forward; hint2 is shown.
        callback.watcher.activity.userName = null;
        callback.watcher.activity.transitionViews(callback.watcher.inAnim, callback.watcher.outAnim, callback.watcher.hint2, callback.watcher.hint3, callback.watcher.hint4, callback.watcher.hint1, callback.watcher.hint5, callback.watcher.indicator);
    }
}
