/*
 * Shows a point count with a "p" suffix, so 150 becomes "150p".
 */
package com.daldezo.turf.android.views;

import android.content.Context;
import android.util.AttributeSet;

public class StatusViewTextFlicker extends TurfText{

	public StatusViewTextFlicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTextPoints(long points) {
		setText(Long.toString(points)+"p");
	}
}
