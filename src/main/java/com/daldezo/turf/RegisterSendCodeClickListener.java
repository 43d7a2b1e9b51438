/*
 * Next button on the send-code page: it moves to the page's progress page at index 2 and asks
 * TurfShared to send a code for activity.userName, handing the reply to RegisterSendCodeCallback.
 */
package com.daldezo.turf;

import android.view.View;

class RegisterSendCodeClickListener implements View.OnClickListener {
    final TurfRegisterActivity activity;
    final View view;

    RegisterSendCodeClickListener(TurfRegisterActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(View view) {
        activity.pager.setCurrentItem(2);
        TurfShared.sc(activity.userName, new RegisterSendCodeCallback(this));
    }
}
