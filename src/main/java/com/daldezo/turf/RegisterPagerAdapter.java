/*
 * Fragment pager whose pages are blank ItemFragments. Each one builds its view through a
 * RegisterPageViewCreator that holds the page index. flowMode chooses which page set is used. The
 * activity changes the wizard's length by setting pageCount and calling notifyDataSetChanged.
 */
package com.daldezo.turf;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

class RegisterPagerAdapter extends FragmentPagerAdapter {
    final TurfRegisterActivity activity;
    final boolean flowMode;

    RegisterPagerAdapter(TurfRegisterActivity activity, FragmentManager fm, int behavior, boolean isEmailWizard) {
        super(fm, behavior);
        this.activity = activity;
        this.flowMode = isEmailWizard;
    }

    @Override
    public Fragment getItem(int position) {
        TurfRegisterActivity.ItemFragment fragment = new TurfRegisterActivity.ItemFragment();
        fragment.viewCreator = new RegisterPageViewCreator(this, position);
        return fragment;
    }

    /**
     * The page count comes straight from activity.pageCount, so changing pageCount changes how many
     * pages exist.
     */
    @Override
    public int getCount() {
        return  activity.pageCount;
    }

    @Override
    public int getItemPosition(Object object) {
        // In the email flow the default position handling is kept, so existing pages stay in place
        // when the count changes.
        if (flowMode) return super.getItemPosition(object);

        // Otherwise, anything that is not a View tagged with pageTagMarker (compared by reference)
        // reports POSITION_NONE, so the pager drops it and asks for it again on a data change.
        if (!(object instanceof View) || ((View)object).getTag() != TurfRegisterActivity.pageTagMarker) {
            return PagerAdapter.POSITION_NONE;
        }

        return super.getItemPosition(object);
    }
}
