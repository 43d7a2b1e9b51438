/*
 * Shows one ranked list as a page in a side-scrolling container. newInstance stores the list's id,
 * label and kind ordinal in the fragment arguments. onCreateView reads the kind back to pick a
 * league or plain layout. onActivityCreated then looks the item up again through
 * ToplistsFragment.findToplist and the host activity's main fragment, and wires the list view and,
 * for leagues, the title and overview button. The container calls getTitle, getColor and
 * didScrollToThisFragment to label, tint and refresh the page.
 */
package app.screens;

import android.content.Context;
import android.content.res.Resources;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.daldezo.turf.Turf;
import com.daldezo.turf.ZoneGameType;
import com.daldezo.turf.android.activity.Splash;
import com.daldezo.turf.android.views.SideScrollerWrapperDidScrollListener;
import com.daldezo.turf.android.views.TopListView;

import app.GameNavigator;
import app.TurfMapFragment;
import app.dialogs.FormattedMessage;
import app.events.RankedItem;
import league.ui.LeagueFragment;

import java8.util.Optional;

import se.turfwars.android.R;

public class TopListFragment extends Fragment implements SideScrollerWrapperDidScrollListener {

    /**
     * Bundle.getInt returns 0 for a missing key, so the -1 fallbacks in callers only cover a null
     * argument bundle.
     */
    private static Integer readId(Bundle args) {
        return args.getInt(ARG_ID);
    }

    private static String readTitle(Bundle args) {
        return args.getString(ARG_TITLE);
    }

    private static Integer readType(Bundle args) {
        return args.getInt(ARG_TYPE);
    }

    private static final String ARG_TITLE = "title";
    private static final String ARG_ID = "id";
    private static final String ARG_TYPE = "type";

    public static TopListFragment newInstance(RankedItem rankedItem) {
        TopListFragment topListFragment = new TopListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ID, rankedItem.getId());
        args.putString(ARG_TITLE, rankedItem.getLabel());
        // The kind is stored as its enum ordinal and decoded with ZoneGameType.values()[type] in
        // onCreateView. Reordering the enum therefore changes which kind stored arguments decode
        // to.
        int ordinal = rankedItem.getKind().ordinal();
        args.putInt(ARG_TYPE, ordinal);
        topListFragment.setArguments(args);
        return topListFragment;
    }

    @Override
    public void didScrollToThisFragment() {
        // getView is null before the view exists, after it is destroyed, or when onCreateView
        // returned null for missing arguments.
        View root = getView();

        if (root != null) {
            View listView = root.findViewById(R.id.toplist_list);

            // The cast assumes the view with this id in either layout is a TopListView.
            if (listView != null) {
                ((TopListView)listView).refresh(null);
            }
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View root = getView();
        if (root == null) {
            return;
        }

        FragmentActivity activity = getActivity();
        Context context = getContext();
        BaseBundle args = getArguments();
        if (activity == null || context == null || args == null) {
            return;
        }
        // Requires the host activity to be Splash; any other activity throws ClassCastException
        // here.
        TurfMapFragment mapFragment = ((Splash)activity).getMainFragment();

        // An explicit -1 default is used here, unlike readId, so a missing id key also stops
        // setup.
        int id = args.getInt(ARG_ID, -1);
        if (id == -1) {
            return;
        }

        // The item is fetched fresh by id rather than rebuilt from arguments, so a list that has
        // vanished since creation leaves the page uninitialized.
        RankedItem toplistItem = ToplistsFragment.findToplist(mapFragment, id);
        if (toplistItem == null) {
            return;
        }

        TopListView listView = root.findViewById(R.id.toplist_list);
        listView.setToplist(toplistItem);
        listView.setType(toplistItem.getKind());
        // Without an active turf the list view keeps its toplist and type but is never
        // initialized, and the league controls are not wired.
        Turf turf = mapFragment.activeTurfOptional.orElse(null);
        if (turf == null) {
            return;
        }
        listView.init(mapFragment, turf);

        // These views are looked up only for League lists, whose layout was picked in onCreateView
        // from the same kind.
        if (listView.getToplist().getKind() == ZoneGameType.League) {

            TextView leagueTitleView = root.findViewById(R.id.league_group_title);
            leagueTitleView.setText(context.getString(R.string.league_group_x, turf.getMyGroup()));

            ImageButton leagueOverviewButton = root.findViewById(R.id.toplist_league_overview_button);
            // The enabled state is computed once, when the page is set up, and is not refreshed
            // later.
            leagueOverviewButton.setEnabled(mapFragment.settings.isTurfOwned(mapFragment.mapStateManager, turf));

            leagueOverviewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener keeps the map fragment and turf captured at setup time, not the
                    // values current at click time.
                    FragmentManager fragmentManager = mapFragment.getChildManager();
                    if (fragmentManager == null) {
                        return;
                    }
                    // Three outcomes: without a registered email a message is shown; an owned turf
                    // opens the league view; otherwise a game is started.
                    if (!turf.hasRegisteredEmail()) {
                        // Show toast
                        mapFragment.toaster.dispatchAction(new FormattedMessage(R.string.supporter_info), 0, (byte) 7, false);
                    } else if (mapFragment.settings.isTurfOwned(mapFragment.mapStateManager, turf)) {
                        // The open toplists container, if any, is dismissed before the league is shown.
                        ToplistsFragment toplists = (ToplistsFragment) fragmentManager.findFragmentByTag(ToplistsFragment.class.getName());
                        if (toplists != null) {
                            toplists.dismiss();
                        }
                        LeagueFragment.show(mapFragment);
                    } else {
                        GameNavigator.startGame(mapFragment);
                    }
                }
            });
        }
    }

    @Override
    public int getColor(TurfMapFragment mainFragment, Resources resources) {

        // Only Group lists get a dedicated title color. Every other kind, and a lookup that finds
        // nothing, yields 0.
        int id = Optional.ofNullable(getArguments())
                .map(TopListFragment::readId)
                .orElse(-1);

        RankedItem rankedItem = ToplistsFragment.findToplist(mainFragment, id);
        if (rankedItem == null) {
            return 0;
        }

        if (rankedItem.getKind() == ZoneGameType.Group) {
            return resources.getColor(R.color.group_toplist_title_color);
        }  else {
            return 0;
        }
    }

    @Override
    public String getTitle(Resources resources) {
         // Falls back to "-" only when the fragment has no arguments.
         return Optional.ofNullable(getArguments())
                 .map(TopListFragment::readTitle)
                 .orElse("-");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        int type = Optional.ofNullable(getArguments())
                .map(TopListFragment::readType)
                .orElse(-1);
        // Without arguments no view is created. getView() then stays null, so onActivityCreated and
        // didScrollToThisFragment return early.
        if (type == -1) {
            return null;
        }

        // Inflate the layout for this fragment
        int layoutId = ZoneGameType.values()[type] == ZoneGameType.League ?
                R.layout.league_toplist_fragment :
                R.layout.toplist_fragment;
        return inflater.inflate(layoutId, container, false);
    }
}
