/*
 * Collects the view ids of the registration pages as package-visible constants on an abstract
 * holder.
 */
package com.daldezo.turf;

import se.turfwars.android.R;

/**
 * View ids looked up on the registration pages.
 */
abstract class ViewIds {
    /**
     * Each value is the R.id constant of the same name. If a page's layout lacks that id,
     * findViewById returns null for it.
     */
    static final int input = R.id.input;
    static final int nextButton = R.id.nextButton;
    static final int backButton = R.id.backButton;
    static final int enteredValueText = R.id.enteredValueText;
    static final int errorText = R.id.errorText;
    static final int alternateErrorText = R.id.alternateErrorText;
    static final int nameTooLongText = R.id.nameTooLongText;
    static final int nameTakenText = R.id.nameTakenText;
    static final int checkingIndicator = R.id.checkingIndicator;
    static final int checkBox = R.id.checkBox;
    static final int eulaLink = R.id.eulaLink;
}
