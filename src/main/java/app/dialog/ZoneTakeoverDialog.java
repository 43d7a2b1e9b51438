/*
 * Announces a zone takeover. showTakeover gathers everything first: the zone image, both owner
 * teams and the set of assisting teams. It then builds and shows the dialog through runIfVisible.
 * fill lays out the owner, points and assist rows from those fields and makes the whole view
 * dismiss on tap. When setting 17 is on, it arms a five-second auto close through onShown.
 */
package app.dialog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldezo.turf.Turf;
import com.daldezo.turf.ZoneDisplayState;
import com.daldezo.turf.ZoneImage;
import com.daldezo.turf.ZoneVisitType;

import app.TurfMapFragment;

import app.events.Team;
import app.events.Zone;

import java.util.HashSet;
import java.util.Set;

import java8.util.Objects;

import se.turfwars.android.R;

public class ZoneTakeoverDialog extends BaseDialog {

    private final Zone zone;
    private final Team previousOwner;
    private final Team newOwner;
    private final Bitmap image;
    private final Set assists;
    private final ZoneVisitType type;

    public ZoneTakeoverDialog(TurfMapFragment activity, Zone zone, Team previousOwner, Team newOwner, Bitmap image, Set assists, ZoneVisitType type) {
        super(activity, R.layout.dialog_takeover);
        this.zone = zone;
        this.previousOwner = previousOwner;
        this.newOwner = newOwner;
        this.image = image;
        this.assists = assists;
        this.type = type;
    }

    private static void display(TurfMapFragment activity, Zone zone, Team previousOwner, Team newOwner, Bitmap image, Set assists, ZoneVisitType type) {
        new ZoneTakeoverDialog(activity, zone, previousOwner, newOwner, image, assists, type).showDialog();
    }

    /**
     * Returns a task, not a running timer. The five-second wait starts only when the Runnable
     * runs, and it happens on a new thread rather than the one that runs the task.
     */
    private Runnable scheduleAutoClose() {
        return new Runnable() {
            @Override
            public void run() {
                new Thread() {

                    @Override public void run() {

                        try {
                            // An interrupt is ignored and only ends the wait early, so the dismiss
                            // still follows.
                            sleep(5000);
                        } catch (InterruptedException e) {
                        }

                        // Dismissal goes back through runIfVisible and checks isShowing, since the
                        // dialog may already be closed by then.
                        act.runIfVisible( new Runnable() {
                            @Override
                            public void run() {
                                if (isShowing()) {
                                    dismissIfShowing();
                                }
                            }
                        });
                    }
                }.start();
            }
        };
    }

    public static void showTakeover(TurfMapFragment activity, ZoneVisitType type, Zone zone, int newOwnerId, int previousOwnerId, int[] assistIds) {

        if (activity.activeTurfOptional.isEmpty()) {
            return;
        }

        final int score = zone.score;
        // A zero or negative score passes a null indicator to getZoneBitmap.
        final Bitmap scoreIndicator = (score > 0) ? activity.settings.loadSmallImage(score) : null;

        ZoneDisplayState bitmapType;

        // Assist draws the zone as Unique, Revisit as OwnRevisitable, and any other visit type as
        // Own.
        switch (type) {
            case Assist: bitmapType = ZoneDisplayState.Unique; break;
            case Revisit: bitmapType = ZoneDisplayState.OwnRevisitable; break;
            default: bitmapType = ZoneDisplayState.Own;
        }

        // A null ZoneImage, or a null bitmap inside it, falls through to the bundled drawable.
        // Because orElse takes a value, that drawable is decoded on every call.
        final Bitmap zoneBitmap = activity.activeTurfOptional.map(turf -> captureZone(zone, bitmapType, scoreIndicator, turf))
            .filter(Objects::nonNull).map(zoneImage -> extractBitmap(zoneImage))
            .filter(Objects::nonNull).orElse(BitmapFactory.decodeResource(activity.resources, R.drawable.x));

        // Duplicate ids collapse to one entry, and ids with no known team add null, so ids 4, 4
        // and an unknown 9 give a set of two.
        Set assists = new HashSet();
        for (int assistId : assistIds) {
            assists.add(activity.mapStateManager.getEntry(assistId));
        }
        // Either owner may be null when its id has no entry.
        Team newOwner = activity.mapStateManager.getEntry(newOwnerId);
        Team previousOwner = activity.mapStateManager.getEntry(previousOwnerId);

        activity.runIfVisible(() -> display(activity, zone, previousOwner, newOwner, zoneBitmap, assists, type));
    }

    private static ZoneImage captureZone(Zone zone, ZoneDisplayState bitmapType, Bitmap scoreIndicator, Turf turf) {
        return turf.getZoneBitmap(zone.id, 18.0, bitmapType, scoreIndicator);
    }

    private static Bitmap extractBitmap(ZoneImage zoneImage) {
        return zoneImage.bitmap;
    }

    @Override void setup() {
        show(null, true);
    }

    @Override
    void fill() {
        if (previousOwner != null) {
            ((TextView) view.findViewById(R.id.previousowner_name)).setText(previousOwner.name);
            view.findViewById(R.id.netural_bonus_wrapper).setVisibility(View.GONE);
        }
        else {
            view.findViewById(R.id.previousowner_wrapper).setVisibility(View.GONE);

            // The neutral bonus row shows only when there is no previous owner and zone.state is
            // zero or less.
            if (zone.state > 0)
                view.findViewById(R.id.netural_bonus_wrapper).setVisibility(View.GONE);
            else
                view.findViewById(R.id.netural_bonus_wrapper).setVisibility(View.VISIBLE);
        }

        final ImageView mask = (ImageView) view.findViewById(R.id.image);
        mask.setImageBitmap(image);
        mask.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.zone_spinner));

        ((TextView) view.findViewById(R.id.zonename)).setText(zone.name);
        TextView take_points = (TextView) view.findViewById(R.id.take_points);

        // A revisit earns half the weight by integer division, so weight 125 shows 62p.
        if (type == ZoneVisitType.Revisit) {
            take_points.setText(Integer.toString(zone.weight / 2) + "p");
        } else {
            take_points.setText(Integer.toString(zone.weight) + "p");
        }

        // The strength line is hidden when the current entry is among the assists, or when both
        // owners are the same object, including both null.
        if (assists.contains(act.mapStateManager.getCurrentEntry()) || newOwner == previousOwner)
            view.findViewById(R.id.pph).setVisibility(View.GONE);
        else
            ((TextView) view.findViewById(R.id.pph)).setText("+" + zone.strength);

        // newOwner is dereferenced only when assists is non-empty; an owner id with no known team
        // hides the row too.
        if (assists.isEmpty() || newOwner == null || !newOwner.isOwnedByMe())
            view.findViewById(R.id.assist_wrapper).setVisibility(View.GONE);
        else {
            TextView assist_team = (TextView) view.findViewById(R.id.assists);

            Team possibleAssist = (Team) assists.iterator().next();
            boolean assistedByMyTeam = possibleAssist != null && possibleAssist.isOwnedByMe();

            // Several assists, an unknown team, or a team for which isOwnedByMe is true show a
            // count. A single known team otherwise shows its name, so one rival assist gives its
            // name and two give 2.
            if (assists.size() > 1 || possibleAssist == null || assistedByMyTeam) {
                assist_team.setText(Integer.toString(assists.size()));
            } else {
                assist_team.setText(possibleAssist.name);
            }
        }

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissIfShowing();
                // The bitmap is recycled right after dismissal and cannot be drawn again.
                image.recycle();
            }
        };

        view.setClickable(true);
        view.setOnClickListener(onClickListener);

        // Auto-close setting
        if ((boolean) act.settings.getSetting((byte) 17)) {
            // The auto-close task is stored in onShown, not run here.
            onShown = scheduleAutoClose();
        }
    }
}
