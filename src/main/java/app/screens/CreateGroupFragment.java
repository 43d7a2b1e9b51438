/*
 * Page that offers to create a group; its positive button opens CreateGroupDialog. The click
 * handler is attached only when ToplistsFragment finds no group toplist. The button is greyed and
 * disabled when there is no active Turf, or when the settings say the active Turf is not owned.
 * The title and its colour come from resources and are read by the pager that hosts this page.
 */
package app.screens;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.daldezo.turf.Turf;
import com.daldezo.turf.android.activity.Splash;
import com.daldezo.turf.android.views.SideScrollerWrapperDidScrollListener;

import app.TurfMapFragment;

import app.dialog.CreateGroupDialog;

import java8.util.function.Function;

import se.turfwars.android.R;

public class CreateGroupFragment extends Fragment implements SideScrollerWrapperDidScrollListener {
    /**
     * Returns a Boolean wrapper of the settings check so it fits the Optional map in
     * onActivityCreated.
     */
    private static Boolean checkEnabled(TurfMapFragment mainFragment, Turf turf) {
        return mainFragment.settings.isTurfOwned(mainFragment.mapStateManager, turf);
    }

    public static SideScrollerWrapperDidScrollListener create() {
        return new CreateGroupFragment();
    }

    @Override
    public void didScrollToThisFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view exists here because onCreateView has already returned the inflated layout.
        final TextView positiveButton = (TextView) getView().findViewById(R.id.alert_positive);
        final TurfMapFragment mainFragment = ((Splash) getActivity()).getMainFragment();
        // If a group toplist already exists no listener is set, so clicks on the button do
        // nothing.
        if (ToplistsFragment.findGroupToplist(mainFragment) == null) {
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new CreateGroupDialog(mainFragment, new Runnable() {
                        @Override
                        public void run() {
                            // Passed to the dialog as a Runnable; when it runs, it greys the
                            // button the same way as the check below.
                            positiveButton.setEnabled(false);
                            positiveButton.setAlpha(0.5f);
                        }
                    }).showDialog();
                }
            });
        }
        // No active Turf maps to FALSE through orElse, so the button is disabled then as well as
        // when the Turf is not owned; the listener above may still have been attached.
        if (!((Boolean) mainFragment.activeTurfOptional.map((Function<Turf, Boolean>) turf -> checkEnabled(mainFragment, turf)).orElse(Boolean.FALSE)).booleanValue()) {
            positiveButton.setEnabled(false);
            positiveButton.setAlpha(0.5f);
        }
    }

    @Override
    public int getColor(TurfMapFragment mainFragment, Resources res) {
        return res.getColor(R.color.group_toplist_title_color);
    }

    @Override
    public String getTitle(Resources res) {
        return res.getString(R.string.group_create_fragment_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.create_group_fragment, container, false);
    }
}
