/*
 * Shows a player's profile: rank and name text, a score, medals and the zones tied to them. It
 * also offers buttons to select the player through turfActions, invite them to a group, or mark
 * their zones on the map overlay. fill binds everything from current data and stores in onShown a
 * runnable that asks the turf for the player's zones and rebinds the zone list when they arrive.
 * Which score and zone figure appear depends on whether the player's pending event is a teams
 * event.
 */
package app.dialog;

import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldezo.turf.Medal;
import com.daldezo.turf.Turf;
import com.daldezo.turf.android.views.TopListView;

import app.TurfMapFragment;

import app.dialogs.MedalImageLoader;
import app.dialogs.ZoneOverlay;

import app.events.Event;
import app.events.Team;
import app.events.Zone;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import se.turfwars.android.R;

public class UserDialog extends BaseDialog {
    private final Team user;

    public UserDialog(
            TurfMapFragment activity, 
            final int userId) {
        super(activity, R.layout.dialog_user);
        // getEntry may return null for players not in the map state, and TopListView.findEntry is
        // the fallback. If that also yields null, bindUser returns null and nothing is bound.
        Team user = activity.mapStateManager.getEntry(userId);

        if (user == null) {
            this.user = TopListView.findEntry(userId);
        } else {
            this.user = user;
        }
    }

    static private void warnNoTurf() {
        Log.w("Turf", "Warning could not find turf instance");
    }

    /**
     * Returns the runnable stored as onShown: null with no player, a warning logger with no active
     * turf, and otherwise one that refreshes the zones.
     */
    private Runnable bindUser(Team user) {
        if (user == null) {
            return null;
        }

        Turf activeTurf = act.activeTurfOptional.orElse(null);

        if (activeTurf == null) {
            return new Runnable() {
                public void run() {
                    warnNoTurf();
                }
            };
        }

        final Turf turf = activeTurf;

        final int teamId = user.teamId;

        // A view statistic is sent each time the dialog is filled, before any views are bound.
        turf.sendUserViewStatistic(teamId);

        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissIfShowing();
            }
        };

        view.findViewById(R.id.button_close).setOnClickListener(close);

        Event event = act.eventCountdown.findPendingById(user.draws);
        TextView rank = (TextView) view.findViewById(R.id.rank);
        rank.setText(user.rankInfo.id + " - " + user.rankInfo.name);
        TextView score = (TextView) view.findViewById(R.id.points);

        // Example: with a pending non-teams event the wins count is shown; with no pending event
        // or with a teams event the score is shown.
        if (event != null && !event.isTeams()) {
            score.setText("" + user.wins);
        } else {
            score.setText("" + user.score);
        }

        TextView nameView = (TextView) view.findViewById(R.id.username);
        nameView.setText(user.name);

        final int[] route = user.getRoute();

        // The locate button stays in its layout state unless the player has a route; it selects
        // the player's teamId and closes the dialog.
        if (route != null) {
            ImageButton button = (ImageButton) view.findViewById(R.id.goto_user);
            button.setVisibility(View.VISIBLE);
            final int userId = teamId;
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    act.turfActions.select(userId);
                    dismissIfShowing();
                }
            });
        }

        // The invite button is hidden for the current player and shown with an InviteClickListener
        // for anyone else.
        if (!turf.isCurrentUser(teamId)) {
            ImageButton group = (ImageButton) view.findViewById(R.id.invite_to_group);
            group.setVisibility(View.VISIBLE);
            group.setOnClickListener(new InviteClickListener(this, turf, user, teamId));
        } else {
            final ImageButton button = (ImageButton) view.findViewById(R.id.invite_to_group);
            button.setVisibility(View.GONE);
        }

        Gallery gallery = (Gallery) view.findViewById(R.id.medals);
        bindMedals(gallery, user);
        // Zones are bound at once from local data. The returned runnable repeats this after
        // getZonesByUser's callback, passing false so the rebuild goes through runIfVisible.
        loadZones(true);

        final Turf finalTurf2 = turf;
        final int finalTeamId2 = teamId;
        return new Runnable() {
            public void run() {
                finalTurf2.getZonesByUser(finalTeamId2, new Runnable() {
                    public void run() {
                        loadZones(false);
                    }
                });
            }
        };
    }

    private void bindMedals(Gallery gallery, Team user) {
        final List<Medal> medals = user.members;

        // With no medals the gallery gets no adapter or click listener.
        if (medals.size() <= 0) {
            return;
        }

        // Each medal image is a 60 dp square, converted to pixels once for all cells.
        final int size = (int) act.dpToPixels(60);

        BaseAdapter adapterView = new BaseAdapter() {
            public Object getItem(int index) {
                return null;
            }

            public long getItemId(int position) {
                return 0;
            }

            public View getView(int index, View view, ViewGroup viewgroup) {
                ImageView imageview;
                if (view == null) {
                    imageview = new ImageView(act.activity);
                    imageview.setLayoutParams(new Gallery.LayoutParams(size, size));
                } else {
                    imageview = (ImageView) view;
                }

                MedalImageLoader.loadMedalImage(imageview, medals.get(index));
                // The medal is stored as the view tag so the click listener can recover it without
                // the adapter, whose getItem returns null.
                imageview.setTag(medals.get(index));
                imageview.setScaleType(ImageView.ScaleType.FIT_XY);
                return imageview;
            }

            public int getCount() {
                return medals.size();
            }
        };

        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView adapterview, View view, int index, long l) {
                Medal medal = (Medal) view.getTag();
                new MessageDialog(act, medal.title, medal.message,
                        act.getResources().getString(R.string.ok), medal).showDialog();
            }
        });

        gallery.setAdapter(adapterView);
        // Starts at the middle medal: 5 medals select index 2, and 4 medals also select index 2.
        gallery.setSelection(medals.size() / 2);
    }

    private void loadZones(boolean immediate) {
        final Runnable setup = new Runnable() {
            public void run() {
                final Event event =
                        act.eventCountdown.findPendingById(user.draws);
                // The teams flag for getUnitsFor is true only when a pending event exists and is a
                // teams event.
                final List<Zone> zones = act.zoneRepository.getUnitsFor(
                        user, event != null && event.isTeams());

                Collections.sort(zones, act.zoneRepository.unitComparator);

                setupZoneList(zones);


                ((TextView) view.findViewById(R.id.zones)).setText("" + zones.size());

                int pph = 0;
                int count = 0;

                // Strength is split by state: positive states add to pph, and zero or negative
                // states add to count. Zones (state 1, strength 5) and (state 0, strength 3) give
                // pph 5 and count 3; a non-teams event shows 5, anything else shows 3.
                for (Zone zone : zones) {
                    if (zone.state > 0) {
                        pph += zone.strength;
                    } else {
                        count += zone.strength;
                    }
                }

                TextView view = (TextView) UserDialog.this.view.findViewById(R.id.pph);

                if (event != null && !event.isTeams()) {
                    view.setText("" + pph);
                } else {
                    view.setText("" + count);
                }

                UserDialog.this.view.findViewById(R.id.onmap_button).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Ids go into a set, so duplicates collapse before ZoneOverlay.updateZones
                        // receives them with the player's teamId.
                        HashSet<Integer> items = new HashSet<Integer>();

                        for (Zone zone : zones) {
                            items.add(zone.id);
                        }

                        ZoneOverlay.updateZones(act, items, user.teamId);
                        dismissIfShowing();
                    }
                });
            }
        };

        // The first bind in fill runs at once; the refresh from the zones callback goes through
        // runIfVisible instead.
        if (immediate) {
            setup.run();
        } else {
            act.runIfVisible(setup);
        }
    }

    @Override
    void setup() {
        show(null, true);
    }

    @Override
    void fill() {
        onShown = bindUser(user);
    }

    @Override
    public void setOrientationChanges(int orient) {
        View view = this.view;

        // Only portrait shows the zone list; landscape and any other value hide it.
        if (orient == Configuration.ORIENTATION_PORTRAIT) {
            view.findViewById(R.id.zone_list).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.zone_list).setVisibility(View.GONE);
        }
    }
}
