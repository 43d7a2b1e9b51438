/*
 * Full-screen dialog that shows the groups of one league. It is opened from the league list and
 * reopens that list when it is destroyed. showGroups packs the click position and league index
 * into the arguments and shows the dialog on the main fragment's child manager. onCreateView reads
 * them back and passes them, together with the seek bar, to the horizontal group list. Creating
 * the view requires the host activity to be Splash.
 */
package league.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.TurfMapFragment;

import com.daldezo.turf.android.activity.Splash;
import com.daldezo.turf.android.leagues.LeagueGroupsHorizontalList;
import com.daldezo.turf.android.leagues.LeagueLeaguesListView;

import java8.util.Optional;

import app.dialogs.AppUtils;

import se.turfwars.android.R;

public class GroupsFragment extends DialogFragment {

	private static boolean isSplashContext(final Context ctx) {
		return ctx instanceof Splash;
	}

	private static TurfMapFragment getMainFragment(final Context ctx) {
		return ((Splash) ctx).getMainFragment();
	}

	/**
	 * The values travel in the arguments bundle, so they survive when the framework recreates the
	 * fragment through its public no-argument constructor.
	 */
	public static void showGroups(final TurfMapFragment main, final float clickLocation, final int league) {
		final GroupsFragment groupsFragment = new GroupsFragment();
		final Bundle b = new Bundle();
		b.putFloat("clickLocation", clickLocation);
		b.putInt("league", league);
		groupsFragment.setArguments(b);
		AppUtils.showDialogIfSafe(groupsFragment, main.getChildManager(), GroupsFragment.class.getName());
	}

	public GroupsFragment() {
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle bundle) {
		final View view = inflater.inflate(R.layout.groups_view, parent);
		// The cast throws unless getActivity() returns a Splash, so this dialog only works inside that
		// activity.
		final TurfMapFragment main = ((Splash) getActivity()).getMainFragment();
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The flag is set only when setting 5 reads false; the cast assumes that setting holds a
        // Boolean.
        if (!(Boolean) main.settings.getSetting((byte) 5)) {
            getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
		// The transparent window background leaves only the inflated layout drawn.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		final LeagueGroupsHorizontalList list = view.findViewById(R.id.leagueGroupsHorizontalList);
		final Bundle b = getArguments();
		final float clickLocation = b.getFloat("clickLocation");
		final int league = b.getInt("league");
		final TextView leagueTitle = view.findViewById(R.id.league_title);
		leagueTitle.setText(LeagueLeaguesListView.getLeagueTitle(getContext(), league));
		list.bindGroups(main, view.<SeekBar>findViewById(R.id.seekbar), clickLocation, league);
        return view;
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Show the league list again
		final Context context = getContext();
		// Each step can drop out, with no context once the fragment is detached or with a host
		// other than Splash, and then the league list is not shown again.
		Optional.ofNullable(context).filter(GroupsFragment::isSplashContext).map(GroupsFragment::getMainFragment).ifPresent(LeagueFragment::show);
	}
}
