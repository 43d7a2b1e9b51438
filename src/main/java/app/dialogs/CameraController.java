/*
 * Handles camera moves and taps for the host map fragment. It tracks a follow drag from its start
 * point and routes taps and marker taps to the menu, zone suggestion, team or zone handling. It
 * also caches padded visible bounds and, as zoom changes, switches highlighting and reloads zones.
 * startFollow sets followX and followY and onFollowDrag clears them, while lastZoom carries the
 * previous zoom between onZoomChanged calls.
 */
package app.dialogs;

import app.TurfMapFragment;

import com.daldezo.turf.Medal;
import com.daldezo.turf.Turf;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import app.dialog.UserDialog;

import app.events.BusProvider;
import app.events.MapTarget;
import app.events.Team;
import app.events.Zone;

import java.util.List;

import java8.util.Lists;

import com.google.android.gms.maps.model.Marker;

import se.turfwars.android.R;

/**
 * Handles camera changes and taps on the map.
 */
public class CameraController {

    private final TurfMapFragment host;
    /**
     * Starts at 0, so the first onZoomChanged at zoom 10 or more turns highlighting on.
     */
    private float lastZoom = 0;
    public LatLngBounds visibleBounds = null;
    public List pendingEvents = null;

    public CameraController(TurfMapFragment host) {
        this.host = host;
    }

    /**
     * Ends a drag begun by startFollow; with no selection it only clears the start point. The
     * tolerance is a fifth of the screen per axis, e.g. 216 px on a 1080 px wide screen. A larger
     * move in either axis drops the selection with a notice, a smaller one reselects.
     */
    public void onFollowDrag(float x, float y) {

        if (!host.turfActions.hasSelection()) {
            followX = -1;
            followY = -1;
            return;
        }
        int deltaTol = (int) (host.displayMetrics.widthPixels * 0.2);
        int deltaTolY = (int) (host.displayMetrics.heightPixels * 0.2);

        // Stop following once the drag moved far enough.
        if (Math.abs(followX - x) > deltaTol
                || Math.abs(followY - y) > deltaTolY) {
            host.toaster.postNotice(R.string.toast_follow_mode_ended);
            host.turfActions.deselect();
        } else {
            host.turfActions.reselect();
        }
        // Back at -1, isFollowing reports false until the next startFollow.
        followX = -1;
        followY = -1;
    }

    /**
     * -1 in both fields means no follow drag is in progress.
     */
    float followX = -1;
    float followY = -1;

    /**
     * Falls back to Medal.UNKNOWN when no turf is active.
     */
    public Medal findMedal(final int id) {
        return host.activeTurfOptional
                .map((turf) -> medalAt(id, turf))
                .orElse(Medal.UNKNOWN);
    }

    private static Medal medalAt(int level, Turf turf) {
        return turf.getMedal(level);
    }

    public boolean isFollowing() {
        return followX != -1 || followY != -1;
    }

    /**
     * Yields an empty list when no turf is active.
     */
    public List getMedals() {
        return host.activeTurfOptional
                .map(Turf::getMedals)
                .orElse(Lists.of());
    }

    /**
     * @param pos
     * @param position
     * @return true if the tap was consumed
     */
    public boolean handleTap(LatLng pos, CameraPosition position) {

        // Every tap first clears the selection and refreshes polygons, before the menu and
        // suggestion checks.
        if (host.turfActions.hasSelection())
        {
            host.turfActions.deselect();
        }
        host.zoneEventHandler.refreshPolygons();
        if (host.miniMenuState.isExpanded()) {
            host.miniMenuState.toggleMenu(false);
            // Collapsing the menu reports the tap as not consumed.
            return false;
        } else if (host.suggester.suggesting) {
            // Vertices are added only above zoom 13: at 13.5 the point is added, at 13 the user is
            // asked to zoom in. The tap is consumed either way.
            if (position.zoom > 13)
                host.suggester
                        .addVertex(AppUtils.toE6Array(pos));
            else
                host.toaster.postNotice(R.string.toast_suggest_zoom_in);
            return true;
        } else
            ZoneOverlay.resetZones(host);
        return false;
    }

    /**
     * @param clickedTurf
     * @param position
     * @param marker
     * @return - true if action-result was consumed
     */
    public boolean handleMarkerTap(Turf clickedTurf, CameraPosition position, Marker marker) {
        // marker clicked.

        if (host.suggester.suggesting)
            return true;

        if (host.miniMenuState.isExpanded()) {
            host.miniMenuState.toggleMenu(false);
            return true;
        }
        Team entry = host.turfActions.findTeam(marker);
        if (entry != null) {
            if (entry.isOwnedByMe())
            {
                LatLng pos = marker.getPosition();
                int[] coords = AppUtils.toE6Array(pos);

                // On the user's own marker the tap goes to the turf at the marker's microdegree
                // position, using the zoom minus one, floored: zoom 15.6 passes 14. The tap is
                // reported as not consumed.
                clickedTurf.tapAtCoordinate(coords, (int) Math.floor(position.zoom - 1));
                return false;
            } else
                new UserDialog(host, entry.teamId).showDialog();
            return true;
        }
        // The zone lookup holds the shared overlay list's lock.
        synchronized (ZoneOverlay.zoneOverlays) {
            final Zone zone = ZoneOverlay.findZoneByOverlay(host, marker);
            if (zone != null) {

                // Posts a camera target at the zone centre whose callback opens the conflict
                // dialog; the post happens only while the host is visible.
                MapTarget target = new MapTarget(AppUtils.toLatLng(zone.getCenter()), 10, new Runnable() {
                    @Override
                    public void run() {
                        host.zoneRepository.showConflictDialog(zone);
                    }
                }, null);
                host.runIfVisible(new Runnable() {
                    @Override
                    public void run() {
                        BusProvider.getBus().post(target);
                    }
                });

                return true;
            }
        }

        // A marker that is neither a team nor a zone is treated as a plain map tap.
        return handleTap(marker.getPosition(), position);
    }

    /**
     * Caches the visible bounds, widened by a small margin.
     *
     * @param position
     */
    public void updateBounds(CameraPosition position, Projection map) {

        // Pads each side by 0.005 degrees, so a southwest corner at 59.300, 18.000 becomes 59.295,
        // 17.995.
        float mapFactor = 0.005f;
        LatLngBounds bounds = map.getVisibleRegion().latLngBounds;
        LatLng buttomleft = new LatLng(bounds.southwest.latitude - mapFactor, bounds.southwest.longitude - mapFactor);
        LatLng topRight = new LatLng(bounds.northeast.latitude + mapFactor, bounds.northeast.longitude + mapFactor);
        visibleBounds = new LatLngBounds(buttomleft, topRight);
    }

    public void startFollow(final float x, final float y) {
        // Pending zone loading is cancelled before the drag start is recorded.
        host.zoneRepository.cancelLoad();

        followX = x;
        followY = y;
    }

    public synchronized void onZoomChanged(CameraPosition position, boolean overlaysHidden) {

        float zoom = position.zoom;
        if (zoom != lastZoom) {

            // Highlighting changes only when zoom crosses 10: going from 9.5 to 10.2 turns it on,
            // and going back turns it off.
            if (zoom >= 10 && lastZoom < 10)
                host.turfActions.setHighlighted(true);
            else if (zoom < 10 && lastZoom >= 10)
                host.turfActions.setHighlighted(false);

            // Zone overlays refresh only when zoom has changed and is above 13.
            if (zoom > 13) {
                ZoneOverlay.refreshAll();
            }
        }
        lastZoom = zoom;
        // Units reload on every call, even when zoom is unchanged.
        host.zoneRepository.loadUnits(overlaysHidden);
    }
}
