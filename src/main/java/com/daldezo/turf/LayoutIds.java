/*
 * Groups layout resource ids under page names for the registration flow. Welcome, name choice,
 * send code, code entry, email and mail code each have a page layout. Each page after welcome also
 * has a paired progress layout, and mail done closes the set.
 */
package com.daldezo.turf;

import se.turfwars.android.R;

public abstract class LayoutIds {
    /**
     * A plain integer literal rather than a generated R reference, so it does not follow changes
     * to the generated resources.
     */
    public static final int notificationIcon = 2131230930;
    public static final int registerActivity = R.layout.register_activity;
    public static final int welcomePage = R.layout.register_welcome;
    public static final int nameChoicePage = R.layout.register_name;
    public static final int nameChoiceProgressPage = R.layout.register_name_progress;
    public static final int sendCodePage = R.layout.register_send_code;
    public static final int sendCodeProgressPage = R.layout.register_send_code_progress;
    public static final int codeEntryPage = R.layout.register_code;
    public static final int codeEntryProgressPage = R.layout.register_code_progress;
    public static final int emailPage = R.layout.register_email;
    public static final int emailProgressPage = R.layout.register_email_progress;
    public static final int mailCodePage = R.layout.register_email_code;
    public static final int mailCodeProgressPage = R.layout.register_email_code_progress;
    public static final int mailDonePage = R.layout.register_email_done;
}
