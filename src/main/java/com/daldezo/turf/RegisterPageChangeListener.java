/*
 * Shrinks the pager back to the welcome page alone. When a scroll settles (SCROLL_STATE_IDLE) with
 * page 0 selected, pageCount drops to 1 and the adapter is notified, which discards the later
 * wizard pages.
 */
package com.daldezo.turf;

import androidx.viewpager.widget.ViewPager;

class RegisterPageChangeListener implements ViewPager.OnPageChangeListener {
    private int selectedPage = 0;
    final TurfRegisterActivity activity;

    RegisterPageChangeListener(TurfRegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE && selectedPage == 0) {
            activity.pageCount = 1;
            activity.pager.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onPageSelected(int position) {
        selectedPage = position;
    }
}
