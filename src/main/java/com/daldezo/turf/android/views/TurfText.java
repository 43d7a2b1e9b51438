package com.daldezo.turf.android.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Exposes the two constructors of com.daldezo.turf.TurfText in this package, for use from
 * layouts.
 */
public class TurfText extends com.daldezo.turf.TurfText {
    public TurfText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TurfText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
