/*
 * Shows search results in one of two modes chosen in fill. When the third constructor list is
 * non-empty, its ids are looked up as Zone units and listed, with a button that reopens the dialog
 * for the fourth list alone. Otherwise the fourth list's ids are looked up as Team entries and
 * shown in a TopListView. Both lists must hold Integer ids, and the fourth must not be null in
 * either mode.
 */
package app.dialog;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldezo.turf.Turf;
import com.daldezo.turf.ZoneGameType;
import com.daldezo.turf.android.views.TopListView;

import app.TurfMapFragment;

import app.dialogs.TurfMarkerManager;

import app.events.RankedItem;
import app.events.Team;
import app.events.Zone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.turfwars.android.R;

public class SearchResultDialog extends BaseDialog {
    private String title;
    private List userIds;
    private List zoneIds;

    public SearchResultDialog(TurfMapFragment activity, String title, List userIds, List zoneIds) {
        super(activity, R.layout.dialog_zonesearchresult);
        this.title = title;
        this.userIds = userIds;
        this.zoneIds = zoneIds;
    }

    private void showZoneList() {
        Turf turf = act.activeTurfOptional.orElse(null);

        // Without an active turf the list view is never built and the layout stays as inflated.
        if (turf == null) {
            return;
        }

        List<Team> teams = new ArrayList<Team>();

        if (zoneIds.size() > 0) {
            for (Integer id : (List<Integer>) zoneIds) {
                // zoneIds is read through mapStateManager, so these are team entries.
                // Users this client has not seen have no entry and are left out.
                Team entry = act.mapStateManager.getEntry(id.intValue());
                if (entry != null)
                    teams.add(entry);
            }

            // Sorting happens only when at least one id was given; entries are ordered by
            // TurfMarkerManager.nameComparator.
            Collections.sort(teams, TurfMarkerManager.nameComparator);
        }

        ((TextView)view.findViewById(R.id.users_found_button)).setVisibility(View.GONE);
        View zoneListView = view.findViewById(R.id.zone_list);
        zoneListView.setVisibility(View.GONE);

        LinearLayout userListView = (LinearLayout) view.findViewById(R.id.user_list);
        // setToplist and setType run before setList; the RankedItem passed is built from zeros and
        // an empty label rather than from a real toplist.
        RankedItem item = new RankedItem(0, ZoneGameType.Standard, 0, 0, "");

        View teamListView = inflate(R.layout.toplist_fragment);
        TopListView listView = (TopListView) teamListView.findViewById(R.id.toplist_list);
        listView.init(act, turf);
        listView.setToplist(item);
        listView.setType(null);

        listView.setList(teams);
        userListView.setVisibility(View.VISIBLE);
        userListView.addView(teamListView);
    }

    private void showUserList() {
        List<Zone> zones = new ArrayList<Zone>();
        if (userIds.size() > 0) {
            for (Integer id : (List<Integer>) userIds) {
                // Each id is resolved through zoneRepository.getUnit and added as returned, then
                // the list is sorted with its unitComparator.
                zones.add(act.zoneRepository.getUnit(id.intValue()));
            }

            Collections.sort(zones, act.zoneRepository.unitComparator);
        }
        setupZoneList(zones);
        TextView view = (TextView)this.view.findViewById(R.id.users_found_button);

        // Example: a search returning 2 zones and 3 users shows the 2 zones here and a button with
        // the 3-users text. Tapping it closes this dialog and opens one with a null third list, so
        // that dialog's fill takes the team branch.
        if (zoneIds.size() > 0) {
            view.setText(act.getResources().getString(R.string.search_n_users_found, zoneIds.size()));
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissIfShowing();
                    SearchResultDialog searchResultDialog = new SearchResultDialog(act,
                        act.getResources().getString(R.string.search_n_users_found, zoneIds.size()), null, zoneIds);
                    searchResultDialog.showDialog();
                }
            });
        } else {
            view.setText(act.getResources().getString(R.string.search_no_users_found));
        }
    }

    @Override
    void setup() {
        show(null, true);
    }

    @Override
    void fill() {
        TextView close = (TextView) this.view.findViewById(R.id.close_button);
        close.setText(act.getResources().getString(R.string.close));
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismissIfShowing();
            }
        });

        TextView titleTextView = (TextView) this.view.findViewById(R.id.title);

        if (this.title != null) {
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(this.title);
        } else {
            titleTextView.setVisibility(View.GONE);
        }

        // A null or empty third list selects the team mode, and the title set above is replaced by
        // the users-found count of the fourth list.
        if (this.userIds != null && this.userIds.size() > 0) {
            showUserList();
        } else {
            titleTextView.setText(
                act.getResources().getString(R.string.search_n_users_found, zoneIds.size()));
            showZoneList();
        }
    }
}
