/*
 * Watches the username field on the welcome page and debounces availability checks. Each edit
 * shows the checking indicator, hides every hint and the next button, cancels any pending Timer
 * and schedules a new RegisterNameDebounceTask one second out. Only the last edit in a quick burst
 * reaches checkName, whose RegisterCheckNameCallback then shows one result view.
 */
package com.daldezo.turf;

import android.text.Editable;
import android.view.View;
import android.widget.TextView;

import java.util.Timer;

class RegisterNameTextWatcher extends TurfRegisterActivity.AbstractRegisterTextWatcher {
    final TurfRegisterActivity activity;
    final View root;
    final int inAnim;
    final int outAnim;
    final View indicator;
    final TextView nextButton;
    final TextView errorHint;
    final TextView tooShortHint;
    final TextView tooLongHint;
    final TextView takenHint;
    TurfHttpHandler client;
    /**
     * Replaced on every edit; cancelling the old Timer drops its task if that task has not started
     * yet.
     */
    private Timer debounceTimer;

    RegisterNameTextWatcher(TurfRegisterActivity activity, View root, int inAnim, int outAnim, TextView nextButton, TextView errorHint, TextView tooShortHint, TextView tooLongHint, TextView takenHint, View indicator) {
        this.activity = activity;
        this.root = root;
        this.inAnim = inAnim;
        this.outAnim = outAnim;
        this.nextButton = nextButton;
        this.errorHint = errorHint;
        this.tooShortHint = tooShortHint;
        this.tooLongHint = tooLongHint;
        this.takenHint = takenHint;
        this.indicator = indicator;

        this.client = new TurfHttpHandler(root.getContext());
    }

    final void checkName(final Editable editable) {
        TurfShared.checkName(editable.toString(), new RegisterCheckNameCallback(this, editable));
    }

    @Override
    public void afterTextChanged(final Editable editable) {
        activity.transitionViews(inAnim, outAnim, indicator, nextButton, tooLongHint, tooShortHint, errorHint, takenHint);

        if (debounceTimer != null) {
            debounceTimer.cancel();
        }

        // A cancelled Timer cannot schedule again, so a fresh one is made. Example: with edits at
        // 0 ms and 600 ms the first timer is cancelled, and one check runs at about 1600 ms with
        // the text as it stands then.
        debounceTimer = new Timer();
        debounceTimer.schedule(new RegisterNameDebounceTask(this, editable), 1000L);
    }
}
