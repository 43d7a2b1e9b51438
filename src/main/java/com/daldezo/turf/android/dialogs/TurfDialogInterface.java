/*
 * Contract for dialogs that can be shown and given an orientation mode.
 */
package com.daldezo.turf.android.dialogs;

public interface TurfDialogInterface {
	void showDialog();
	void setOrientationChanges(int mode);
}
