package com.daldezo.turf;

class RegisterNameTakenCheckRunnable implements Runnable {
    final RegisterCheckNameCallback callback;

    RegisterNameTakenCheckRunnable(RegisterCheckNameCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // The name is still kept. takenHint is shown, and tapping it continues with the send-code
        // pages.
        callback.watcher.activity.userName = callback.editable.toString();
        callback.watcher.activity.transitionViews(callback.watcher.inAnim, callback.watcher.outAnim, callback.watcher.takenHint, callback.watcher.errorHint, callback.watcher.tooShortHint, callback.watcher.tooLongHint, callback.watcher.nextButton, callback.watcher.indicator);
    }
}
