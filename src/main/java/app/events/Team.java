/*
 * Holds one team's standing from a toplist entry, plus map markers, a route and a map of badges
 * keyed by id. The entry constructor first runs the basic one for defaults and then update, which
 * copies the entry and refills members with medals looked up through the fragment's camera
 * tracker. Ownership and activity checks ask the active Turf and report false when none is active.
 */
package app.events;

import android.graphics.Bitmap;
import android.util.SparseArray;

import com.daldezo.turf.Medal;
import com.daldezo.turf.ToplistResult;
import com.daldezo.turf.Turf;

import app.TurfMapFragment;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import java8.util.function.Function;
import java8.util.stream.IntStreams;

/**
 * Entry for a team.
 */
public class Team {
    public long expiry;
    public String name;
    public int rank;
    public int score;
    public int teamId;
    public int zoneId;
    public Bitmap banner;
    public boolean highlighted;
    /**
     * update fills this with Medal objects from loadMember, one per medal id, inside a
     * synchronized wrapper around an ArrayList.
     */
    public List members = Collections.synchronizedList(new ArrayList<>());
    public Marker primaryIcon;
    public Marker secondaryIcon;
    public long routeTime;
    public BitmapDescriptor avatar;
    public int level;
    public int wins;
    public boolean finished;
    public int turnsLeft;
    public int tier;
    public Rank rankInfo;
    public int points;
    public int losses;
    public int draws;
    /**
     * Null until setRoute runs; getRoute returns this same array.
     */
    private int[] route;
    /**
     * Keyed by Badge.id; addBadge and removeBadge keep at most one badge per id.
     */
    private SparseArray badges;
    private final TurfMapFragment app;

    public Team(TurfMapFragment app, int teamId, ToplistResult.ToplistEntry gameTeam) {
        this(app, teamId);
        update(gameTeam);
    }

    /**
     * Starts with no route, level and tier at 1 and an empty badge map; the other fields keep Java
     * defaults until update runs.
     */
    public Team(TurfMapFragment app, int id) {
        badges = new SparseArray();
        this.app = app;
        teamId = id;
        this.route = null;
        routeTime = 0;
        level = 1;
        tier = 1;
    }

    private Medal loadMember(int id) {
        return app.cameraTracker.findMedal(id);
    }

    private void addMember(Medal member) {
        members.add(member);
    }

    private Boolean isOwnedBy(Turf activeTurf) {
        return activeTurf.isCurrentUser(teamId);
    }

    private Boolean isActiveAt(Long serverTime) {
        // The test is strict, so an expiry equal to the server time counts as inactive.
        return expiry - serverTime > 0;
    }

    /**
     * Rebuilds the member list from medalIds in order. It also looks up rankInfo by the new
     * rank and puts level and tier back to 1.
     */
    public void update(ToplistResult.ToplistEntry gameTeam) {
        this.name = gameTeam.name;
        members.clear();
        IntStreams.of(gameTeam.medalIds)
            .mapToObj(id -> loadMember(id))
            .forEach(member -> addMember(member));
        this.score = gameTeam.score;
        this.rank = gameTeam.rank;
        this.points = gameTeam.points;
        this.rankInfo = app.settings.getRank(this.rank);
        this.wins = gameTeam.wins;
        this.losses = gameTeam.losses;
        this.draws = gameTeam.draws;
        this.expiry = gameTeam.expiry;
        this.turnsLeft = gameTeam.turnsLeft;
        this.level = 1;
        this.tier = 1;
        this.zoneId = gameTeam.position;
    }

    /**
     * Converts the milliseconds left into days and rounds up, using the device clock when no Turf
     * is active. Example: 1.5 days left (129,600,000 ms) gives 2; half a day past expiry gives
     * ceil(-0.5), which casts to 0.
     */
    public int getDaysLeft() {
        return (int) Math.ceil((expiry - (Long) app.activeTurfOptional.map((Function<Turf, Long>) Turf::getServerTime).orElse(System.currentTimeMillis())) / 1000.0 / 60 / 60 / 24);
    }

    public int[] getRoute() {
        return route;
    }

    public boolean isOwnedByMe() {
        // False with no active Turf; otherwise the Turf decides whether teamId is the current
        // user.
        return (Boolean) this.app.activeTurfOptional.map((Function<Turf, Boolean>) activeTurf -> isOwnedBy(activeTurf)).orElse(Boolean.FALSE);
    }

    public boolean hasBadges() {
        return this.badges.size() > 0;
    }

    public boolean isActive() {
        // Unlike getDaysLeft there is no device-clock fallback here: without an active Turf the
        // result is false.
        return (Boolean) app.activeTurfOptional.map((Function<Turf, Long>) Turf::getServerTime).map((Function<Long, Boolean>) serverTime -> isActiveAt(serverTime)).orElse(Boolean.FALSE);
    }

    public void removeBadge(Badge badge) {
        // Removes only when the badge is non-null and its id is stored; otherwise nothing changes.
        if (!(badge == null || ((Badge) badges.get(badge.id, null)) == null)) {
            badges.remove(badge.id);
        }
    }

    /**
     * Clears the per-round values and all badges; members, route, rank and win, loss and draw
     * counts stay as they are.
     */
    public void reset() {
        score = 0;
        points = 0;
        badges.clear();
        turnsLeft = 0;
    }

    public void setRoute(int[] route) {
        this.route = route;
        // routeTime records the device clock at the moment the route is set, not the server time.
        routeTime = Calendar.getInstance().getTimeInMillis();
    }

    public void addBadge(Badge badge) {
        // A null badge or one whose id is already stored is ignored, so the first badge stored for
        // an id stays.
        if (!(badge == null || ((Badge) badges.get(badge.id, null)) != null)) {
            badges.put(badge.id, badge);
        }
    }
}
