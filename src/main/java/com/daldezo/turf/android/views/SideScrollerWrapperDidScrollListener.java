package com.daldezo.turf.android.views;

import android.content.res.Resources;

import app.TurfMapFragment;

/**
 * Supplies the title and color shown in the side scroller.
 */
public interface SideScrollerWrapperDidScrollListener {
    /**
     * Both getters get resources from the caller; the color also receives the map fragment.
     */
    int getColor(TurfMapFragment activity, Resources resources);
    String getTitle(Resources resources);

    /**
     * Called when the scroller moves to this fragment.
     */
    void didScrollToThisFragment();
}
