package com.daldezo.turf;

class RegisterNameAvailableRunnable implements Runnable {
    final RegisterCheckNameCallback callback;

    RegisterNameAvailableRunnable(RegisterCheckNameCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // Read from the live editable now, so the value can differ from the checked text if typing
        // went on meanwhile. hint1 is shown and the rest hidden.
        callback.watcher.activity.userName = callback.editable.toString();
        callback.watcher.activity.transitionViews(callback.watcher.inAnim, callback.watcher.outAnim, callback.watcher.hint1, callback.watcher.hint2, callback.watcher.hint3, callback.watcher.hint4, callback.watcher.hint5, callback.watcher.indicator);
    }
}
