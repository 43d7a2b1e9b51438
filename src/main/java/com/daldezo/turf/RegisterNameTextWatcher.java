package com.daldezo.turf;

import android.text.Editable;
import android.view.View;
import android.widget.TextView;

import java.util.Timer;

/**
 * Watches edits on the welcome page and starts a name check about 1 s after the last change.
 */
class RegisterNameTextWatcher extends TurfRegisterActivity.AbstractRegisterTextWatcher {
    final TurfRegisterActivity activity;
    final View root;
    final int inAnim;
    final int outAnim;
    final View indicator;
    final TextView hint1;
    final TextView hint2;
    final TextView hint3;
    final TextView hint4;
    final TextView hint5;
    TurfHttpHandler client;
    private Timer debounceTimer;

    RegisterNameTextWatcher(TurfRegisterActivity activity, View root, int inAnim, int outAnim, TextView hint1, TextView hint2, TextView hint3, TextView hint4, TextView hint5, View indicator) {
        this.activity = activity;
        this.root = root;
        this.inAnim = inAnim;
        this.outAnim = outAnim;
        this.hint1 = hint1;
        this.hint2 = hint2;
        this.hint3 = hint3;
        this.hint4 = hint4;
        this.hint5 = hint5;
        this.indicator = indicator;

        this.client = new TurfHttpHandler(root.getContext());
    }

    final void checkName(final Editable editable) {
        TurfShared.checkName(editable.toString(), new RegisterCheckNameCallback(this, editable));
    }

    @Override
    public void afterTextChanged(final Editable editable) {
        // Every edit first shows the checking indicator and hides all five hints, whatever the
        // previous result was.
        activity.transitionViews(inAnim, outAnim, indicator, hint1, hint4, hint3, hint2, hint5);

        // Cancelling the previous Timer drops its pending check, so only an edit followed by 1000
        // ms of quiet is checked. Each Timer runs its task on its own background thread.
        if (debounceTimer != null) {
            debounceTimer.cancel();
        }

        debounceTimer = new Timer();
        debounceTimer.schedule(new RegisterNameDebounceTask(this, editable), 1000L);
    }
}
