/*
 * Next button on the name-choice page: it shows the progress page at index 2, then submits
 * activity.userName for registration with a RegisterNameCallback that handles the reply.
 */
package com.daldezo.turf;

import android.view.View;

class RegisterNameCheckClickListener implements View.OnClickListener {
    final TurfRegisterActivity activity;
    final View view;

    RegisterNameCheckClickListener(TurfRegisterActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(View view) {
        activity.pager.setCurrentItem(2);
        TurfShared.rnu(activity.userName, new RegisterNameCallback(this));
    }
}
