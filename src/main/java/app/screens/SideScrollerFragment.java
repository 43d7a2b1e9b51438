/*
 * Full-screen dialog that pages horizontally through a list of child fragments. Each child is also
 * a SideScrollerWrapperDidScrollListener, which supplies its title, its title colour and a
 * callback for when it becomes the selected page. Subclasses fill the protected fragments list and
 * call refreshPages. onCreateView must run first, because it installs the adapter and the page
 * listener that onActivityCreated and refreshPages use. The selected page is saved to shared
 * preferences under a key built from the runtime class, and restored, clamped to the page count,
 * when the activity is created.
 */
package app.screens;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.daldezo.turf.android.activity.Splash;
import com.daldezo.turf.android.views.SideScrollerWrapperDidScrollListener;

import java.util.ArrayList;
import java.util.List;

import se.turfwars.android.R;

public class SideScrollerFragment extends DialogFragment {
    /**
     * Raw list whose elements are cast both to Fragment and to
     * SideScrollerWrapperDidScrollListener, so each must be both.
     */
    protected List fragments = new ArrayList();
    protected ViewPager pager;
    /**
     * Created in onCreateView; besides the pager, posted runnables here call it directly.
     */
    private ViewPager.OnPageChangeListener pageListener;

    public SideScrollerFragment() {
        setStyle(0, R.style.TurfTheme);
    }

    /**
     * Builds a Bundle holding a single int, as used by ToplistFragment.showScope.
     */
    static Bundle createIntArgs(String name, int givenVal) {
        Bundle out = new Bundle();
        out.putInt(name, givenVal);
        return out;
    }

    private void notifyPageSelected() {
        // Runs the listener for the current page, which notifies that fragment and saves the
        // index.
        this.pageListener.onPageSelected(this.pager.getCurrentItem());
    }

    public void refreshPages() {
        androidx.viewpager.widget.PagerAdapter adapter = this.pager.getAdapter();
        // No adapter exists before onCreateView installs one, so there is nothing to refresh yet.
        if (adapter == null) {
            return;
        }
        adapter.notifyDataSetChanged();
        // Posted so the listener runs after the pager has handled the data change.
        this.pager.post(() -> notifyPageSelected());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int curItem;
        if (getArguments().getBoolean("gotoCreateGroup", false)) {
            // Jumps to the last page: with 4 pages this is 3, and with none it is max(-1, 0) = 0.
            curItem = Math.max(this.pager.getAdapter().getCount() - 1, 0);
        } else {
            // Restore the last selected page, clamped to the current page count
            SharedPreferences prefs = getContext().getSharedPreferences("prfs", Context.MODE_PRIVATE);
            // The key uses the class string, so each subclass keeps its own index. A saved 5 with
            // 3 pages gives min(5, 2) = 2; with 0 pages it gives max(min(5, -1), 0) = 0.
            curItem = Math.max(Math.min(prefs.getInt(String.valueOf(getClass()) + "_currentItem", 0), this.pager.getAdapter().getCount() - 1), 0);
        }
        this.pager.setCurrentItem(curItem);
        final int initialPage = curItem;
        // The first page's listener is triggered explicitly once the pager has run its queued
        // work, so didScrollToThisFragment runs and the index is saved for the initial page too.
        this.pager.post(new Runnable() {
            @Override
            public void run() {
                SideScrollerFragment.this.pageListener.onPageSelected(initialPage);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same preferences file that onActivityCreated reads; the page listener below captures it.
        final SharedPreferences prefs = inflater.getContext().getSharedPreferences("prfs", Context.MODE_PRIVATE);
        View answer = inflater.inflate(R.layout.side_scroller_wrapper_layout, container);
        getDialog().getWindow().requestFeature(1);
        final Splash mainActivity = (Splash) getActivity();
        // Full screen unless the status bar preference is set
        if (!((Boolean) mainActivity.preferences.getSetting((byte) 5)).booleanValue()) {
            getDialog().getWindow().setFlags(1024, 1024);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        this.pager = (ViewPager) answer.findViewById(R.id.viewPager);
        this.pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                // Reads the list live, so pages added later appear after notifyDataSetChanged.
                return SideScrollerFragment.this.fragments.size();
            }

            @Override
            public int getItemPosition(Object object) {
                return -2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                SideScrollerWrapperDidScrollListener fragment = (SideScrollerWrapperDidScrollListener) SideScrollerFragment.this.fragments.get(position);
                String title = fragment.getTitle(SideScrollerFragment.this.getResources());
                int color = fragment.getColor(mainActivity.getMainFragment(), SideScrollerFragment.this.getResources());
                // A colour of 0 means no tint, as ChatFragment returns; any other colour wraps the
                // whole title in a colour span.
                if (color != 0) {
                    SpannableStringBuilder out = new SpannableStringBuilder(title);
                    out.setSpan(new ForegroundColorSpan(color), 0, title.length(), 18);
                    return out;
                }
                return title;
            }

            @Override
            public Fragment getItem(int position) {
                return (Fragment) SideScrollerFragment.this.fragments.get(position);
            }
        });
        this.pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Positions beyond the list are ignored, for example position 0 while the list is
                // still empty.
                if (SideScrollerFragment.this.fragments.size() <= position) {
                    return;
                }
                ((SideScrollerWrapperDidScrollListener) SideScrollerFragment.this.fragments.get(position)).didScrollToThisFragment();
                // commit() writes synchronously. The key matches the one read in onActivityCreated.
                prefs.edit().putInt(String.valueOf(SideScrollerFragment.this.getClass()) + "_currentItem", position).commit();
            }
        };
        this.pager.setOnPageChangeListener(this.pageListener);
        return answer;
    }
}
