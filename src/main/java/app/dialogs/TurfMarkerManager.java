/*
 * Keeps one Team entry per user id and mirrors it on the map as markers. updateEntry fills an
 * entry's data and posts bus events, while setImage and setRoute store its icon and position and
 * draw through updateMarker on the host's visible path. An entry gets markers only once it has an
 * avatar and the host is resumed, and releaseOverlays removes them. Region ownership and locale
 * changes also pass through here and reset chat messages when they change.
 */
package app.dialogs;

import android.graphics.Bitmap;
import android.util.SparseArray;

import app.TurfMapFragment;

import com.daldezo.turf.Medal;
import com.daldezo.turf.Turf;
import com.daldezo.turf.android.views.ChatView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import app.events.Badge;
import app.events.BusProvider;
import app.events.MapTarget;
import app.events.Team;

import app.game.ImageCache;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import java8.util.Objects;
import java8.util.stream.Collectors;
import java8.util.stream.IntStreams;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;

import app.events.FollowEvent;
import app.events.MessageExpiryEvent;

/**
 * Container for team/turf data.
 */
public class TurfMarkerManager {

    private final TurfMapFragment host;
    /**
     * Maps user id to Team; clear and stopAll lock it, the other loops do not.
     */
    private final SparseArray entries = new SparseArray();
    /**
     * Lets the first update of the active user's entry post a FollowEvent; after that it stays
     * false for this manager.
     */
    private boolean autoCenter = true;

    public TurfMarkerManager(TurfMapFragment host) {
        this.host = host;
    }

    /**
     * Resets the finished flag that getSelectedIds reads.
     */
    public void clearUpdatedFlags() {
        for (int i = 0; i < entries.size(); i++) {
            Team entry = (Team) entries.valueAt(i);
            entry.finished = false;
        }
    }

    public void updateEntry(int userId, int battleId, int[] coords, int points, int wins, int losses, int draws, int rank, String name, int freeTaps, long expires) {
        Team entry = getEntry(userId);
        // -1 stands for no active turf.
        int activeTurfId = host.activeTurfOptional.map(Turf::getUserId).orElse(-1);

        if (entry == null) {
            entry = new Team(host, userId);
            putEntry(userId, entry);

            // A new entry starts highlighted only when it belongs to the active turf's user; later
            // updates leave the flag alone.
            entry.highlighted = activeTurfId == userId;
        }


        entry.score = battleId;
        entry.name = name;
        // Members are rebuilt on every update: each value in coords becomes a Medal through the
        // camera controller, or Medal.UNKNOWN when no turf is active.
        entry.members.clear();
        entry.members.addAll(
                IntStreams.of(coords)
                        .mapToObj(this::markerTypeOf)
                        .collect(Collectors.toList()));

        entry.rank = rank;
        entry.rankInfo = host.settings.getRank(rank);
        entry.wins = wins;
        entry.draws = draws;
        entry.losses = losses;
        entry.points = points;

        entry.turnsLeft = freeTaps;
        entry.expiry = expires;


        // Only the active user's entry or the selected team's entry posts a MessageExpiryEvent.
        // The event mode is looked up only when draws is above zero.
        if (entry.teamId == activeTurfId
                || entry.teamId == host.turfActions.getSelectedId()) {
            EventCountdown.EventMode mode = EventCountdown.EventMode.none;
            if (entry.draws > 0) {
                // check event mode
                mode = host.eventCountdown.getEventMode(entry.draws);
            }

            // A rank above zero hides the tutorial, while the first active update with rank zero
            // or less shows it below.
            if (entry.rank > 0) {
                host.tutorial.setVisible(false);
            }

            MessageExpiryEvent event = new MessageExpiryEvent(entry, mode);
            host.runIfVisible(new Runnable() {
                @Override
                public void run() {
                    BusProvider.getBus().post(event);
                }
            });
        }
        // Runs at most once: the first update for the active user clears autoCenter and posts a
        // FollowEvent built from the entry's active state.
        if (userId == activeTurfId && autoCenter) {

            if (entry.rank <= 0) {
                host.tutorial.setVisible(true);
            }
            FollowEvent event = new FollowEvent(entry.isActive(), false);
            autoCenter = false;
            host.runIfVisible(new Runnable() {
                @Override
                public void run() {
                    BusProvider.getBus().post(event);
                }
            });
        }
    }

    public void setImage(int userId, Bitmap avatar, BitmapDescriptor holder) {
        Team entry = getEntry(userId);
        if (entry == null)
            return;

        // Stored even when no marker exists yet, so updateMarker uses the icon when it first draws
        // the entry.
        entry.avatar = holder;
        entry.banner = avatar;
        if (entry.primaryIcon != null) {
            host.runIfVisible(new Runnable() {
                @Override
                public void run() {
                    // Re-read inside the runnable, since releaseOverlays may have removed the
                    // marker by the time it runs.
                    Marker marker = entry.primaryIcon;
                    if (marker != null)
                        marker.setIcon(holder);
                }

            });
        }
    }

    public void setRoute(int userId, int[] coords) {
        Team entry = getEntry(userId);
        if (entry == null)
            return;

        // The route is stored before drawing so refreshAll can redraw it later. Drawing waits for
        // visibility and a ready map and is dropped otherwise.
        entry.setRoute(coords);

        host.runIfVisible(()-> updateWhenMapReady(entry, coords));
    }
    private void updateWhenMapReady(final Team entry, final int[] coords) {
        host.mapOptional.ifPresent((map) -> {
            updateMarkerWhenReady(entry, coords, map);
        });
    }

    private void updateMarkerWhenReady(final Team entry, final int[] coords, GoogleMap map) {
        updateMarker(map, entry, coords);
    }

    public void updateMarker(GoogleMap map, Team entry, int[] coords) {
        final LatLng pos = AppUtils.toLatLng(coords);

        // A selected team pulls the camera to its new position unless a follow drag is active.
        // This happens even when no marker is drawn below.
        if (host.turfActions.isSelected(entry.teamId) && !host.cameraTracker.isFollowing()) {
            MapTarget target = new MapTarget(pos, 500, null, null);
            BusProvider.getBus().post(target);
        }

        if (!host.isResumedFlag())
            return;

        // Without an avatar there is nothing to draw yet; setImage supplies it.
        if (entry.avatar == null)
            return;


        final BitmapDescriptor avatar = entry.avatar;
        final Marker marker = entry.primaryIcon;
        // First draw adds the avatar marker, plus a tag marker for other users' entries whose
        // visibility follows turfActions.marked. The user's own entry gets no tag.
        if (marker == null) {
            entry.primaryIcon = map
                    .addMarker(new MarkerOptions()
                            .icon(avatar)
                            .zIndex(MapLayerType.USER_MARKER.getZIndex())
                            .position(pos));


            if (!entry.isOwnedByMe()) {
                MarkerOptions opts = host.turfActions.createMarker(entry, pos)
                        .zIndex(MapLayerType.USER_TAG.getZIndex())
                        .visible(host.turfActions.marked)
                        .position(pos);

                entry.secondaryIcon = map.addMarker(opts);
            }
        } else {
            // Later draws only move the markers, and a non-owned entry is expected to have its tag
            // marker from the first draw.
            marker.setPosition(pos);
            if (!entry.isOwnedByMe())
                entry.secondaryIcon.setPosition(pos);
        }
    }

    /**
     * The value is passed to findMedal as the medal level.
     */
    private Medal markerTypeOf(int value) {
        return host.cameraTracker.findMedal(value);
    }

    /**
     * An entry counts as visible once it has an avatar marker.
     */
    public Iterable<Team> getVisibleEntries() {
        ArrayList visible = new ArrayList();

        for (int i = 0; i < entries.size(); i++) {
            Team entry = (Team) entries.valueAt(i);

            if (entry.primaryIcon != null) {
                visible.add(entry);
            }
        }
        return visible;
    }

    public void putEntry(int userId, Team entry) {
        entries.put(userId, entry);
    }

    /**
     * Looks the active turf's user up through mapStateManager, not this manager's entries. The
     * result is null when no turf is active or no entry is found.
     */
    public Team getCurrentEntry() {
        return host.activeTurfOptional
                .map(Turf::getUserId)
                .map(this::entryById)
                .orElse(null);
    }

    /**
     * Empty string when no turf is active, its user has no entry here, or that entry has no name.
     */
    public String getCurrentName() {
        return host.activeTurfOptional
                .map(this::entryFor)
                .filter(Objects::nonNull)
                .map(TurfMarkerManager::nameOf)
                .filter(Objects::nonNull)
                .orElse("");
    }
    /**
     * Compares names lowercased in ImageCache.defaultLocale, so names have to be non-null.
     */
    public static final Comparator<Team> nameComparator = new Comparator<Team>() {
        @Override
        public int compare(Team team1, Team team2) {
            return team1.name.toLowerCase(ImageCache.defaultLocale).compareTo(team2.name.toLowerCase(ImageCache.defaultLocale));
        }
    };

    /**
     * Collects the ids of entries whose finished flag is set.
     */
    public List getSelectedIds() {
        List ids = new ArrayList();

        for (int i = 0; i < entries.size(); i++) {
            if (((Team) entries.valueAt(i)).finished) {
                ids.add(((Team) entries.valueAt(i)).teamId);
            }
        }
        return ids;
    }

    public Team getEntry(int userId) {
        return (Team) entries.get(userId);
    }

    private Team entryFor(Turf turf) {
        int userId = turf.getUserId();
        return getEntry(userId);
    }

    private static String nameOf(Team entry) {
        return entry.name;
    }

    private Team entryById(Integer id) {
        return host.mapStateManager.getEntry(id);
    }

    public void clear() {
        synchronized (entries) {
            entries.clear();
        }
    }

    /**
     * A region id that settings does not hold gives null; only the last region falls back to
     * unknownRegion.
     */
    public void setLocales(int regionId, int lastRegionId, Locale locale, Locale systemLocale) {
        Locale lastSystemLocale;
        Badge previousRegion;

        host.settings.region = (Badge) host.settings.regions.get(regionId);
        previousRegion = host.settings.lastRegion;
        host.settings.lastRegion = (Badge) host.settings.regions.get(lastRegionId);

        if (host.settings.lastRegion == null)
            host.settings.lastRegion = ImageCache.unknownRegion;

        // Regions and system locales are compared by reference, so a different object, even an
        // equal one, resets chat messages.
        if (previousRegion != host.settings.lastRegion)
            ChatView.resetMessages(host, (byte) 1);

        lastSystemLocale = host.settings.systemLocale;
        host.settings.systemLocale = systemLocale;
        host.settings.locale = locale;
        if (lastSystemLocale != systemLocale)
            ChatView.resetMessages(host, (byte) 2);

    }

    /**
     * Runs on the visible path. Afterwards primaryIcon is null, so the next updateMarker draws
     * fresh markers.
     */
    public void releaseOverlaysAsync(final Team entry) {
        host.runIfVisible(() -> releaseOverlays(entry));
    }

    private static void releaseOverlays(Team entry) {
        if (entry.primaryIcon != null) {
            entry.primaryIcon.remove();
            entry.primaryIcon = null;
        }
        if (entry.secondaryIcon != null) {
            entry.secondaryIcon.remove();
            entry.secondaryIcon = null;
        }
    }

    public void stopAll() {
        synchronized (entries) {
            for (int i = 0; i < entries.size(); i++) {
                Team entry = (Team) entries.valueAt(i);
                // Null slots are skipped, and reset runs while the entries lock is held.
                if (entry != null)
                    entry.reset();
            }
        }
    }

    public void clearCurrentFlags() {
        for (int i = 0; i < entries.size(); i++) {
            Team entry = (Team) entries.valueAt(i);
            entry.highlighted = false;
        }
    }

    /**
     * Redraws every entry that has a stored route, going through the same resume and avatar checks
     * as updateMarker.
     */
    public void refreshAll(GoogleMap map) {
        for (int i = 0; i < entries.size(); i++) {
            Team entry = (Team) entries.valueAt(i);
            if (entry == null)
                continue;

            int[] route = entry.getRoute();
            if (route != null) {
                updateMarker(map, entry, route);
            }
        }
    }

    /**
     * Moves a region badge between teams: info.id names the region and info.level its new owner.
     * Nothing happens unless both the region and that team's entry exist.
     */
    public void applyRouteChange(Badge info, boolean fullUpdate) {
        synchronized (host.settings.regions) {
            if (info == null)
                return;

            Team entry;
            Badge existing;
            existing = host.settings.getRegion(info.id);
            entry = getEntry(info.level);
            if (existing != null) {
                if (entry != null) {
                    // An incremental update takes the badge off the previous owner, unless that
                    // owner's name is the same object as the new owner's, which stops here. For
                    // example, a region going from team 3 to team 5 loses its badge on 3, gains it
                    // on 5, and settings are updated.
                    if (!fullUpdate) {
                        Team toEntry = getEntry(existing.level);
                        if ((toEntry != null) && (entry.name == toEntry.name))
                            return;
                        if (toEntry != null)
                            toEntry.removeBadge(existing);
                    }
                    // A full update only sets the new owner and adds the badge, without removing
                    // the old badge or calling updateRegion.
                    existing.level = info.level;
                    entry.addBadge(info);
                    if (!fullUpdate) {
                        host.settings.updateRegion(info);
                    }
                }
            }
        }
    }
}
