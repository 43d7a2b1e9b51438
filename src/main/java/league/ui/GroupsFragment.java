package league.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

	private static TurfMapFragment getSplashState(final Context ctx) {
		return ((Splash) ctx).getMainFragment();
	}

	/**
	 * The keys "clickLocation" and "league" must match the ones read back in onCreateView.
	 */
	public static void showGroups(final TurfMapFragment main, final float clickLocation, final int league) {
		final GroupsFragment groupsFragment = new GroupsFragment();
		final Bundle b = new Bundle();
		b.putFloat("clickLocation", clickLocation);
		b.putInt("league", league);
		groupsFragment.s1(b);
		// The tag is the class name.
		AppUtils.showDialogIfSafe(groupsFragment, main.r2(), GroupsFragment.class.getName());
	}

	public GroupsFragment() {
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle bundle) {
		final View view = inflater.inflate(R.layout.groups_view, parent);
		// The cast throws unless g() returns a Splash, so this dialog only works inside that
		// activity.
		final TurfMapFragment main = ((Splash) g()).getMainFragment();
        // The platform requires window features to be requested before content is set, so this
        // must stay ahead of any content setup.
        L1().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Setting 5 is unboxed to a boolean, so a null value throws NullPointerException.
        if (!(Boolean) main.settings.get((byte) 5)) {
            L1().getWindow().setFlags(1024, 1024);
        }
		L1().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		final LeagueGroupsHorizontalList list = view.findViewById(R.id.leagueGroupsHorizontalList);
		final Bundle b = k();
		// A missing key reads as 0.
		final float clickLocation = b.getFloat("clickLocation");
		final int league = b.getInt("league");
		final TextView leagueTitle = view.findViewById(R.id.league_title);
		leagueTitle.setText(LeagueLeaguesListView.getLeagueTitle(m(), league));
		list.bindGroups(main, view.<SeekBar>findViewById(R.id.seekbar), clickLocation, league);
        return view;
    }

	@Override
	public void p0() {
		super.p0();
		// Show the league list again
		final Context context = m();
		// The league list is reopened only when the context is a Splash. A null context or another
		// host does nothing.
		Optional.ofNullable(context).filter(GroupsFragment::isSplashContext).map(GroupsFragment::getSplashState).ifPresent(LeagueFragment::show);
	}
}
