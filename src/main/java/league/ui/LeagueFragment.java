/*
 * Full-screen dialog listing leagues. Tapping a league that has filled groups swaps this dialog
 * for GroupsFragment, which shows this dialog again when it is destroyed. Both dialogs are added
 * to the main fragment's child manager with their class names as tags, and the click handler uses
 * that tag to find this dialog and dismiss it.
 */
package league.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.daldezo.turf.Turf;
import com.daldezo.turf.android.activity.Splash;
import com.daldezo.turf.android.leagues.LeagueLeaguesListView;

import app.TurfMapFragment;

import app.events.BusProvider;
import app.events.Notification;

import app.dialogs.AppUtils;

import se.turfwars.android.R;

public class LeagueFragment extends DialogFragment {

	public static void show(final TurfMapFragment main) {
		AppUtils.showDialogIfSafe(new LeagueFragment(), main.getChildManager(), LeagueFragment.class.getName());
	}

	public LeagueFragment() {
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle bundle) {
		final View view = inflater.inflate(R.layout.league_view, parent);
		// The cast throws unless getActivity() returns a Splash.
		final TurfMapFragment main = ((Splash) getActivity()).getMainFragment();
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Full-screen is applied only when setting 5 reads false; the cast assumes that setting
		// holds a Boolean.
		if (!(Boolean) main.settings.getSetting((byte) 5)) {
			getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		final LeagueLeaguesListView leaguesList = view.findViewById(R.id.league_view_leagues_page);
		leaguesList.setMain(main);
		leaguesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			private static Integer groupCountFor(final int i, final Turf turf) {
				return turf.getNumberOfFilledGroups(i);
			}

			@Override
			public void onItemClick(final AdapterView adView, final View view, final int i, final long l) {
				// An absent active turf maps to 0. So with no data, or with a league that has no
				// filled groups, the tap only posts the no-groups notification and opens nothing.
				if (main.activeTurfOptional.map(turf -> groupCountFor(i, turf)).orElse(0) <= 0) {
					BusProvider.getBus().post(new Notification(R.string.toast_no_groups_in_league, 0, (byte) 0));
					return;
				}
				final FragmentManager manager = main.getChildManager();
				// Without a child manager the dialog can neither be dismissed nor replaced, so the
				// tap is ignored.
				if (manager == null) {
					return;
				}
				// Found by the same tag that show() used.
				final LeagueFragment leagueFragment = (LeagueFragment) manager.findFragmentByTag(LeagueFragment.class.getName());
				leagueFragment.dismiss();
				// The adapter item at the tapped position is unboxed to a float and passed on as
				// the click position; the position itself becomes the league index.
				final float clickLocation = (float) ((LeagueLeaguesListView) adView).getAdapter().getItem(i);
				GroupsFragment.showGroups(main, clickLocation, i);
			}
		});
		return view;
    }
}
