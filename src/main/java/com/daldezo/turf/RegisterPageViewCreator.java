/*
 * Builds the view for one pager position on behalf of an ItemFragment. The adapter's flowMode
 * chooses the email wizard (createFlowPageView) or the username wizard (createPageView). Every
 * page then goes through setupEulaLink, which does nothing when the page has no EULA link.
 */
package com.daldezo.turf;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

class RegisterPageViewCreator implements TurfRegisterActivity.ItemFragment.ViewCreator {
    final int page;
    final RegisterPagerAdapter adapter;

    RegisterPageViewCreator(RegisterPagerAdapter adapter, int page) {
        this.adapter = adapter;
        this.page = page;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;

        if (adapter.flowMode) {
            v = adapter.activity.createFlowPageView(page, inflater);
        } else {
            v = adapter.activity.createPageView(page, inflater);
        }

        adapter.activity.setupEulaLink(v);

        return v;
    }
}
