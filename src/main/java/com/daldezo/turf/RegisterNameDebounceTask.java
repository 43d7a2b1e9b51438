/*
 * Timer task scheduled by RegisterNameTextWatcher. If its one-second delay passes without being
 * cancelled, it starts the name check on the Timer's own thread.
 */
package com.daldezo.turf;

import android.text.Editable;

import java.util.TimerTask;

class RegisterNameDebounceTask extends TimerTask {
    final RegisterNameTextWatcher watcher;
    final Editable editable;

    RegisterNameDebounceTask(RegisterNameTextWatcher watcher, Editable editable) {
        this.watcher = watcher;
        this.editable = editable;
    }

    @Override
    public void run() {
        watcher.checkName(editable);
    }
}
