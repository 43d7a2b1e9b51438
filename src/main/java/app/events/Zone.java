/*
 * Keeps a zone's ownership, protection times and polygon on the client, and derives its center,
 * bounding box, a wider search box and a zoom estimate whenever the vertices change. update
 * replaces everything from server values and addVertex grows the polygon one point at a time; both
 * go through setVertices, which recomputes the derived geometry in a fixed order. Time questions
 * go to the fragment's zone repository, and ownership checks ask the active Turf, answering false
 * when none is active.
 */
package app.events;

import com.daldezo.turf.Turf;
import com.daldezo.turf.android.tools.TimerRegistry;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import app.TurfMapFragment;

import app.dialogs.AppUtils;

import app.game.ImageCache;

import app.geo.GeoUtils;

import java8.util.function.Function;

/**
 * Client-side state of a zone.
 */
public class Zone {

    public int id, owner, score, strength, teamKey, state;
    public long protectedUntil, lastCaptured;
    public short weight, tier;
    public String name;
    public boolean flagged;
    public double zoomLevel = 0;
    /**
     * Corners of the vertex box: northWest holds the largest value of each coordinate and
     * southEast the smallest, both set by setVertices.
     */
    public int[] northWest, southEast;
    /**
     * The last array given to setVertices; vertexGrid holds the same inner arrays in a new outer
     * array.
     */
    public int[][] vertices;
    private final int tileX[] = new int[4];
    private final int tileY[] = new int[4];
    /**
     * bounds is the vertex box, and areaBounds is the larger box around center that distanceTo
     * uses; both stay null until vertices arrive.
     */
    private LatLngBounds bounds, areaBounds;
    private int[] center, xs, ys;
    private int[][] vertexGrid;
    private boolean ready = true;
    private final TurfMapFragment app;

    public Zone(TurfMapFragment app, int id) {
        this.app = app;
        this.id = id;
    }

    private void updateZoom() {
        // Zoom level estimated from the ratio of the bounds' sides
        double latDiff = Math.abs(bounds.southwest.latitude - bounds.northeast.latitude);
        double lonDiff = Math.abs(bounds.southwest.longitude - bounds.northeast.longitude);
        // Example: equal sides give log(10) / 0.45 + 10, about 15.12; a side of zero gives
        // negative infinity, and a single point gives 0/0, so NaN.
        zoomLevel = Math.log(Math.min(latDiff, lonDiff) * 10.0 / Math.max(latDiff, lonDiff)) / 0.45 + 10;
    }

    private Boolean checkOwner(Turf activeTurf) {
        return activeTurf.isCurrentUser(owner);
    }

    private void setBounds(LatLngBounds bounds) {
        this.bounds = bounds;
        // The vertex box's diagonal in meters sets the size of areaBounds; center has to be
        // computed before this runs.
        double diameterM = AppUtils.distanceMeters(bounds.southwest, bounds.northeast);
        areaBounds = boundsAround(AppUtils.toLatLng(center), diameterM);
    }

    private synchronized void setVertices(int[][] vertex) {
        // Null or empty input leaves the previous geometry in place.
        if (vertex == null || vertex.length <= 0) {
            return;
        }
        vertices = vertex;
        vertexGrid = new int[vertex.length][2];
        int idx = 0;
        // The sums are long, so adding many int coordinates cannot overflow before the division.
        long x = 0;
        long y = 0;
        for (int[] position : vertex) {
            vertexGrid[idx] = position;
            x += position[0];
            y += position[1];
            idx++;
        }
        // The integer average truncates; vertices (0,0), (10,0) and (10,20) sum to (20,20) and
        // give center (6,6).
        center = new int[]{(int) (x / idx), (int) (y / idx)};
        xs = new int[vertexGrid.length];
        ys = new int[vertexGrid.length];
        int[] nw = null;
        int[] se = null;
        int[] ne = null;
        int[] sw = null;
        // nw and se track the largest and smallest first coordinate, ne and sw the largest and
        // smallest second one; only that coordinate of each is used below.
        for (int[] position : vertex) {
            if (nw == null || nw[0] < position[0]) {
                nw = position;
            }
            if (se == null || se[0] > position[0]) {
                se = position;
            }
            if (ne == null || ne[1] < position[1]) {
                ne = position;
            }
            if (sw == null || sw[1] > position[1]) {
                sw = position;
            }
        }
        // For the example above this gives northWest {10,20} and southEast {0,0}.
        northWest = new int[]{nw[0], ne[1]};
        southEast = new int[]{se[0], sw[1]};
        // setBounds reads center, and updateZoom reads the bounds that setBounds stores, so these
        // two calls must stay in this order.
        setBounds(new LatLngBounds(AppUtils.toLatLng(southEast), AppUtils.toLatLng(northWest)));
        updateZoom();
    }

    /**
     * Copies each existing pair into a new array one slot longer, appends a copy of point and
     * recomputes all derived geometry; after clearVertices the polygon starts over from a single
     * point.
     */
    public void addVertex(int[] point) {
        int[][] vertex;
        int position = 0;
        if (vertexGrid == null) {
            vertex = new int[1][2];
        } else {
            vertex = new int[vertexGrid.length + 1][2];
            for (int[] pos : vertexGrid) {
                vertex[position] = new int[]{pos[0], pos[1]};
                position++;
            }
        }
        vertex[position] = new int[]{point[0], point[1]};
        vertexGrid = vertex;
        setVertices(vertex);
    }

    public LatLngBounds boundsAround(LatLng center, double diagonal) {
        // Places the corners diagonal × √2 from center along bearings 225 and 45, so a 100 m
        // diagonal puts each corner about 141 m away.
        return new LatLngBounds(GeoUtils.destinationPoint(center, diagonal * Math.sqrt(2), 225), GeoUtils.destinationPoint(center, diagonal * Math.sqrt(2), 45));
    }

    public long getRemainingTime() {
        return app.zoneRepository.timeUntil(protectedUntil);
    }

    public synchronized int[] getCenter() {
        return center;
    }

    public synchronized int[][] getVertices() {
        return vertexGrid;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    /**
     * Looks up the region badge by teamKey and returns ImageCache.unknownRegion when none is
     * stored.
     */
    public synchronized Badge getOwnerTeam() {
        Badge info = (Badge) app.settings.regions.get(teamKey);
        if (info == null) {
            return ImageCache.unknownRegion;
        }
        return info;
    }

    public synchronized int getScore() {
        return score;
    }

    public long getLastCaptured() {
        return app.zoneRepository.timeRemaining(lastCaptured);
    }

    public boolean isProtected() {
        return app.zoneRepository.hasTimeLeft(protectedUntil);
    }

    public int distanceTo(LatLng location) {
        // Returns -1 before any vertices exist, when the repository does not count this zone as
        // selected, or when location is outside areaBounds; otherwise it returns the distance to
        // center in meters, rounded.
        if (areaBounds == null || !app.zoneRepository.isInSelection(this) || !areaBounds.contains(location)) {
            return -1;
        }
        return Math.round(AppUtils.distanceMeters(location, AppUtils.toLatLng(center)));
    }

    public boolean contains(LatLng location) {
        // False until vertices have set the bounds.
        return bounds != null && bounds.contains(location);
    }

    public synchronized boolean isUnowned() {
        return owner == 0;
    }

    public synchronized boolean isOwnedByMe() {
        // False with no active Turf; otherwise the Turf decides whether owner is the current user.
        return (Boolean) this.app.activeTurfOptional.map((Function<Turf, Boolean>) activeTurf -> checkOwner(activeTurf)).orElse(Boolean.FALSE);
    }

    public boolean isLocked() {
        return app.zoneRepository.isTimeUp(lastCaptured);
    }

    public boolean isNeutral() {
        return id == 0;
    }

    public void resetIfExpired() {
        // Only state 0 clears owner and protection; lastCaptured gets the bare offset that capture
        // adds to the current time.
        if (state == 0) {
            owner = 0;
            protectedUntil = 0;
            lastCaptured = 82800000;
        }
    }

    public String toString() {
        return "[zone: " + id + " " + name + " owner: " + owner + "]";
    }

    public void clearVertices() {
        vertexGrid = null;
        vertices = null;
    }

    public void update(String name, int owner, int team, int score, int strength, short weight, short tier, long protectedUntil, long lastCapture, int state, int[][] vertexes, boolean flagged) {
        this.name = name;
        this.owner = owner;
        this.teamKey = team;
        this.score = score;
        this.strength = strength;
        this.protectedUntil = protectedUntil;
        this.weight = weight;
        this.lastCaptured = lastCapture;
        this.state = state;
        this.tier = tier;
        // Null or empty vertexes keep the existing polygon, and flagged is still updated after it.
        setVertices(vertexes);
        this.flagged = flagged;
    }

    public void capture(int newOwner) {
        owner = newOwner;
        // lastCaptured is set a fixed offset ahead of the current time, not to the current time.
        lastCaptured = System.currentTimeMillis() + 82800000;
        Team team = app.mapStateManager.getEntry(newOwner);
        // If no team is found for newOwner, protectedUntil keeps its old value.
        if (team != null) {
            // The protection length comes from TimerRegistry for the team's rank id, in seconds,
            // and is converted to milliseconds.
            protectedUntil = System.currentTimeMillis() + TimerRegistry.getDelaySeconds(team.rankInfo.id) * 1000L;
        }
    }
}
