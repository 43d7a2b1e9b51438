/*
 * Shows one ranking (toplist) as a list of Team rows, fetched from Turf in pages and cached per
 * view in a SparseArray keyed by team id. refresh empties the cache and asks for the first page,
 * and scrolling near the end asks for the next one. Each result passes through mergeResults, which
 * creates or updates Teams and attaches badges from settings.regions, then on the UI side rebuilds
 * the sorted items and notifies the TopListAdapter. A static list of weak references lets
 * findEntry look up a team in any view still alive.
 */
package com.daldezo.turf.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.daldezo.turf.ToplistResult;
import com.daldezo.turf.Turf;
import com.daldezo.turf.ZoneGameType;

import app.TurfMapFragment;

import app.dialog.UserDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.events.Badge;
import app.events.RankedItem;
import app.events.Team;

import se.turfwars.android.R;

public class TopListView extends ListView {
    // Every created view, so that entries can be looked up across all lists.
    private static final List liveViews = Collections.synchronizedList(new ArrayList());
    /**
     * Defaults to Standard. Group adds the footer and may add the long-press handler, and setType
     * with League or null turns paging off.
     */
    protected ZoneGameType listType;
    /**
     * getKind picks the filter and sort; getLevel is the owner's user id for Group lists and the
     * draws value kept for Event lists.
     */
    RankedItem toplist;
    /**
     * The same list object is handed to TopListAdapter, so setList refills it in place instead of
     * replacing it.
     */
    List items;
    /**
     * Every Team loaded so far, kept across pages and emptied only by refresh.
     */
    private SparseArray entries;
    private TurfMapFragment activity;
    private Turf turf;
    /**
     * Row count at which the last page was requested. It starts at 30, and again at each refresh,
     * so paging begins only once more than 30 rows are shown.
     */
    private int loadedCount;

    public TopListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.entries = new SparseArray();
        this.items = new ArrayList();
        this.listType = ZoneGameType.Standard;
        this.loadedCount = 30;
        liveViews.add(new WeakReference(this));
    }

    /**
     * Copies all cached teams, or for Event lists only those whose draws equals the toplist level,
     * then sorts them. SparseArray.valueAt walks keys in ascending order, so ties keep ascending
     * team id order after the stable sort.
     */
    private List buildList(int toplistId) {
        List result = Collections.synchronizedList(new ArrayList());
        int i;
        if (this.toplist.getKind() != ZoneGameType.Event) {
            for(i = 0; i < this.entries.size(); ++i) {
                result.add((Team)this.entries.valueAt(i));
            }
        } else {
            for(i = 0; i < this.entries.size(); ++i) {
                if (((Team)this.entries.valueAt(i)).draws == this.toplist.getLevel()) {
                    result.add((Team)this.entries.valueAt(i));
                }
            }
        }

        this.sortList(result);
        return result;
    }

    /**
     * Walks the live views and drops cleared references on the way. It returns the first team with
     * that id, or null when no view holds it.
     */
    public static Team findEntry(int teamId) {
        Iterator iterator = liveViews.iterator();

        while(true) {
            TopListView view;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                WeakReference ref = (WeakReference)iterator.next();
                view = (TopListView)ref.get();
                if (view == null) {
                    iterator.remove();
                }
            } while(view == null);

            Team team = (Team)view.entries.get(teamId);
            if (team != null) {
                return team;
            }
        }
    }

    /**
     * Sorts in descending order by score, or by wins for Event lists: with scores 10 and 40,
     * compare gives 40 - 10 = 30, so 40 comes first.
     */
    private void sortList(List list) {
        if (this.toplist.getKind() != ZoneGameType.Event) {
            synchronized (list) {
                Collections.sort(list, new Comparator() {
                    public int compareByScore(Team a, Team b) {
                        return b.score - a.score;
                    }

                    public int compare(Object a, Object b) {
                        return this.compareByScore((Team)a, (Team)b);
                    }
                });
            }
        } else {
            synchronized (list) {
                Collections.sort(list, new Comparator() {
                    public int compareByWins(Team a, Team b) {
                        return b.wins - a.wins;
                    }

                    public int compare(Object a, Object b) {
                        return this.compareByWins((Team)a, (Team)b);
                    }
                });
            }
        }

    }

    /**
     * Empties the cache before the reply arrives, so the earlier rows stay on screen until the
     * rebuild. The callback runs after the list is rebuilt.
     */
    public void refresh(final Runnable callback) {
        if (this.entries.size() > 0) {
            this.entries.clear();
        }
        this.loadedCount = 30;

        // Starts at offset 0 with 50 as the bound; onScroll uses the same pattern from the current
        // row count.
        this.turf.getToplist(this.toplist.getId(), 0, 50, new ToplistResult() {
            public void onDone(Iterator results) {
                TopListView.this.mergeResults(results, callback);
            }
        });
    }

    public RankedItem getToplist() {
        return this.toplist;
    }

    /**
     * Existing teams are updated rather than replaced, so objects held elsewhere, such as by
     * findEntry callers, stay current. Badges are attached before the rebuild.
     */
    public void mergeResults(Iterator results, final Runnable callback) {
        synchronized (this.entries) {
            while (results.hasNext()) {
                ToplistResult.ToplistEntry entry = (ToplistResult.ToplistEntry)results.next();
                Team team = (Team)this.entries.get(entry.id);
                if (team == null) {
                    team = new Team(this.activity, entry.id, entry);
                    this.entries.put(team.teamId, team);
                } else {
                    team.update(entry);
                }
            }
        }

        this.updateStatuses();
        // The list and its adapter are touched only inside this Runnable.
        this.activity.runIfVisible(new Runnable() {
            public void run() {
                TopListView.this.refreshList();
                if (callback != null) {
                    callback.run();
                }

            }
        });
    }

    public void refreshList() {
        this.setList(this.buildList(this.toplist.getId()));
    }

    public void init(final TurfMapFragment activity, final Turf turf) {
        this.activity = activity;
        this.turf = turf;
        this.setAdapter(new TopListAdapter(this.items, this, activity));
        // Opens the user dialog for the tapped team.
        this.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView arg0, View v, int pos, long id) {
                // The footer row of a Group list lies past the items.
                Team team = pos < TopListView.this.items.size() ? (Team)TopListView.this.items.get(pos) : null;
                if (team != null) {
                    (new UserDialog(activity, team.teamId)).showDialog();
                }

            }
        });
        // Only the group's owner may remove members.
        if (this.listType == ZoneGameType.Group && this.toplist.getLevel() == turf.getUserId()) {
            this.setOnItemLongClickListener(new RemoveMemberListener(this, turf, activity));
        }

        this.setOnScrollListener(new OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // Worked example: with 40 rows and loadedCount 30, once the last visible row passes 30
            // it asks for 40 to 90 and sets loadedCount to 40, so no other request is sent until
            // the row count grows past 40.
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The footer of a Group list is no row of the toplist.
                totalItemCount -= TopListView.this.getFooterViewsCount();
                int lastVisibleItem = firstVisibleItem + visibleItemCount;
                int currentMax = totalItemCount + 50;
                // Load the next page when the end of the list comes close.
                if (lastVisibleItem > totalItemCount - 10 && totalItemCount > 0 && TopListView.this.loadedCount < totalItemCount) {
                    TopListView.this.loadedCount = totalItemCount;
                    turf.getToplist(TopListView.this.toplist.getId(), totalItemCount, currentMax, new ToplistResult() {
                        public void onDone(Iterator results) {
                            TopListView.this.mergeResults(results, null);
                        }
                    });
                }

            }
        });
        // Group lists get a footer. The owner gets a delete button; anyone else gets a leave
        // button, and the owner text is hidden.
        if (this.listType == ZoneGameType.Group) {
            View footerView = LayoutInflater.from(activity.activity).inflate(R.layout.leave_group_cell, null);
            if (turf.isCurrentUser(this.toplist.getLevel())) {
                ImageButton deleteGroup = (ImageButton)footerView.findViewById(R.id.leave_group);
                deleteGroup.setOnClickListener(new DeleteGroupListener(this, activity, turf));
                deleteGroup.setImageResource(R.drawable.buttonicon_group_delete);
            } else {
                footerView.findViewById(R.id.group_owner_description).setVisibility(View.GONE);
                footerView.findViewById(R.id.leave_group).setOnClickListener(new LeaveGroupListener(this, activity, turf));
            }

            this.addFooterView(footerView);
        }

    }

    /**
     * Each non-null badge in settings.regions is matched to a team by using badge.level as the
     * team id, under the regions lock; badges with no cached team are skipped.
     */
    public void updateStatuses() {
        synchronized (this.activity.settings.regions) {
            Iterator iterator = this.activity.settings.regions.values().iterator();

            while (true) {
                while (iterator.hasNext()) {
                    Badge badge = (Badge) iterator.next();
                    if (badge == null) {
                        continue;
                    }

                    Team team = (Team) this.entries.get(badge.level);
                    if (team != null) {
                        team.addBadge(badge);
                    }
                }

                return;
            }
        }
    }

    /**
     * addFooterView wraps the adapter in a HeaderViewListAdapter, so the TopListAdapter is
     * unwrapped before the toplist is passed on and observers are notified.
     */
    public void setList(List list) {
        this.items.clear();
        if (list != null) {
            this.items.addAll(list);
        }

        ListAdapter adapter = this.getAdapter();
        TopListAdapter topAdapter = adapter instanceof HeaderViewListAdapter ? (TopListAdapter)((HeaderViewListAdapter)adapter).getWrappedAdapter() : (TopListAdapter)adapter;
        topAdapter.setToplist(this.toplist);
        topAdapter.notifyDataSetChanged();
    }

    /**
     * Resets the paging mark so that a new list starts paging afresh.
     */
    public void setToplist(RankedItem rankedItem) {
        this.toplist = rankedItem;
        this.loadedCount = 30;
    }

    /**
     * Removes any scroll listener, including the one init installs, so League lists and untyped
     * lists never page.
     */
    public void setType(ZoneGameType type) {
        this.listType = type;
        if (type == null || type == ZoneGameType.League) {
            this.setOnScrollListener(null);
        }

    }
}
