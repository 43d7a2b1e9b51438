/*
 * Hosts the pager of ranked-list pages and keeps it in step with the map fragment's toplist
 * collection. show and showIfAbsent create an instance and hand it to AppUtils.showDialogIfSafe
 * under the class name as tag. showIfAbsent may instead scroll an existing instance to its last
 * page. On activity creation, refreshList reconciles the inherited fragments list with the
 * collection, then a change subscription reruns it on each ADD or REMOVE event. findGroupToplist
 * decides whether a CreateGroupFragment page is appended after the list pages.
 */
package app.screens;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.daldezo.turf.Turf;
import com.daldezo.turf.ZoneGameType;
import com.daldezo.turf.android.activity.Splash;
import com.daldezo.turf.android.views.SideScrollerWrapperDidScrollListener;

import app.TurfMapFragment;
import app.dialogs.AppUtils;
import app.events.RankedItem;
import app.lists.ListChangeEvent;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ToplistsFragment extends SideScrollerFragment implements Consumer<ListChangeEvent> {

    /**
     * Set in onActivityCreated; null until then, which is why onDestroyView checks it.
     */
    private Disposable subscription;

    private void onItemAdded() {
        // Requires the fragment to be attached to a Splash activity.
        Splash activity = (Splash) getContext();
        TurfMapFragment mapFragment = activity.getMainFragment();
        refreshList(mapFragment, false);
    }

    public static void show(TurfMapFragment mapFragment) {
        showIfAbsent(mapFragment, false);
    }

    /**
     * Returns false when a create-group request finds an existing container; that container is
     * scrolled to its last page instead. In every other case a new instance is created and passed
     * on, even if one already exists.
     */
    public static boolean showIfAbsent(TurfMapFragment mapFragment, boolean toCreateGroup) {
        FragmentManager fragmentManager = mapFragment.getChildManager();
        Fragment toplist = fragmentManager.findFragmentByTag(ToplistsFragment.class.getName());
        if (toCreateGroup && toplist != null) {
            if (toplist instanceof ToplistsFragment) {
                ToplistsFragment fragment = (ToplistsFragment) toplist;
                fragment.scrollToLast();
            }
            return false;
        }

        ToplistsFragment fragment = new ToplistsFragment();
        Bundle args = new Bundle();
        args.putBoolean("gotoCreateGroup", toCreateGroup);
        fragment.setArguments(args);

        AppUtils.showDialogIfSafe(fragment, fragmentManager, ToplistsFragment.class.getName());
        return true;
    }

    public static RankedItem findGroupToplist(TurfMapFragment mapFragment) {
        // With no active turf the user id is -1, so a match needs a Group item whose level is -1.
        int userId = mapFragment.activeTurfOptional.map(Turf::getUserId).orElse(-1);

        for (RankedItem me : mapFragment.subscriptions.toplists.getAll()) {
            if (me.getKind() != ZoneGameType.Group) {
                continue;
            }
            if (me.getLevel() != userId) {
                continue;
            }
            return me;
        }

        return null;
    }

    public static RankedItem findToplist(TurfMapFragment mapFragment, int id) {
        // Callers treat a null result as not found.
        return mapFragment.subscriptions.toplists.get(id);
    }

    /**
     * Existing pages keep their position, new toplists are appended in rank order, and pages for
     * vanished toplists are dropped. refreshPages runs only if a page was kept, added or
     * removed, or forceRefresh is set.
     */
    private void refreshList(TurfMapFragment mapFragment, boolean forceRefresh) {

        // Track active items
        Iterator<SideScrollerWrapperDidScrollListener> it = fragments.iterator();
        // Holds the ids of current pages. After the merge loop it keeps only ids missing from the
        // new list, which the removal loop then drops.
        Set<Integer> isActiveById = new HashSet<>();
        int updateCount = 0;
        while (it.hasNext()) {
            SideScrollerWrapperDidScrollListener fragment = it.next();
            if (fragment instanceof TopListFragment) {
                TopListFragment topListFragment = (TopListFragment) fragment;
                // The literal "id" must match TopListFragment's id argument key.
                int id = topListFragment.getArguments().getInt("id");
                isActiveById.add(id);
            }
            // Create-group pages are always removed here and re-added at the end if still needed,
            // so that page stays last.
            if (fragment instanceof CreateGroupFragment) {
                it.remove();
            }
        }
        //Inner join new list rows on the list of normal rows
        List<RankedItem> toplist = mapFragment.subscriptions.toplists.getAll();
        Collections.sort(toplist, RankedItem::compareRank);

        // Example: pages for ids 3 and 5, new list 5 and 7. Id 5 is kept and cleared from the set,
        // and 7 is appended. The set is left as {3}, so page 3 is removed, and updateCount reaches
        // 3.
        for (RankedItem rankedItem: toplist) {
            if (isActiveById.contains(rankedItem.getId())) {
                updateCount++;
                isActiveById.remove(rankedItem.getId());
            } else {
                updateCount++;
                fragments.add(TopListFragment.newInstance(rankedItem));
            }
        }
        //Remove items whose toplist is gone
        it = fragments.iterator();
        while (it.hasNext()) {
            SideScrollerWrapperDidScrollListener fragment = it.next();
            if (fragment instanceof TopListFragment) {
                TopListFragment topListFragment = (TopListFragment) fragment;
                int id = topListFragment.getArguments().getInt("id");
                if (isActiveById.contains(id)) {
                    it.remove();
                    updateCount++;
                }
            }
        }

        // Because it is appended after all list pages, this is the page scrollToLast lands on.
        if (findGroupToplist(mapFragment) == null) {
            fragments.add(CreateGroupFragment.create());
        }

        // Removing and re-adding the create-group page does not count as an update on its own.
        if (updateCount > 0 || forceRefresh) {
            refreshPages();
        }
    }

    private void onItemRemoved() {
        Splash activity = ((Splash) getContext());
        TurfMapFragment mapFragment = activity.getMainFragment();

        refreshList(mapFragment, false);
    }

    @Override
    public void accept(ListChangeEvent listChangeEvent) {
        // Actions other than REMOVE and ADD are ignored.
        switch (listChangeEvent.getAction()) {
            case REMOVE:
                onItemRemoved();
                break;
            case ADD:
                onItemAdded();
                break;
            default:
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        Splash activity = (Splash) getContext();
        TurfMapFragment mapFragment = activity.getMainFragment();
        // Forced so the first build always populates the pager. It fills fragments before super.onActivityCreated
        // runs.
        refreshList(mapFragment, true);
        // Subscribed after the initial build, so events only reconcile. Disposed in onDestroyView.
        subscription = mapFragment.subscriptions.toplists.changes().subscribe(this);

        super.onActivityCreated(savedInstanceState);
    }

    public void scrollToLast() {
        // Needs the pager and its adapter to be set. It animates to the last page.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, true);
    }

    @Override
    public void onDestroyView() {
        // Disposing here stops change events from rerunning refreshList after the view is gone.
        if (subscription != null ) {
            subscription.dispose();
        }
        super.onDestroyView();
    }
}
