package com.daldezo.turf;

class RegisterNameAvailableRunnable implements Runnable {
    final RegisterCheckNameCallback callback;

    RegisterNameAvailableRunnable(RegisterCheckNameCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // Read from the live editable now, so the value can differ from the checked text if typing
        // went on meanwhile. nextButton is shown and the rest hidden.
        callback.watcher.activity.userName = callback.editable.toString();
        callback.watcher.activity.transitionViews(callback.watcher.inAnim, callback.watcher.outAnim, callback.watcher.nextButton, callback.watcher.errorHint, callback.watcher.tooShortHint, callback.watcher.tooLongHint, callback.watcher.takenHint, callback.watcher.indicator);
    }
}
