/*
 * Stand-in for the native turf engine (libturf + libc++_shared behind TurfShared's native methods) and for
 * the game server it talks to. A Robolectric shadow of TurfShared: it skips the two System.loadLibrary calls
 * and answers every native method in Java over an in-memory world (accounts, players, zones, groups,
 * toplists, chat), through the TurfNativeListener handed to construct and the callbacks passed to each call.
 * The world grows around where the player is (first camera position or fix, and later places visited): zones,
 * computer players owning some of them, sponsors of some zones, and a region per area held by the player with
 * the most of its zones, all drawn from a seed of the place; map items near the player and an upcoming event
 * with an area come from the place and the clock. Login and mail codes are written to the log (tag
 * "TurfServer") in place of mail. The sponsors' images come from SponsorServer. Answers come synchronously
 * on the caller's thread; the takeover and map item timers run on the main Looper.
 */
package com.daldezo.turf;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = TurfShared.class, isInAndroidSdk = false)
public class ShadowTurfShared {
    static final String TAG = "TurfServer";
    static final long TAKE_MS = 15000, PROTECT_MS = 30 * 60000L, REVISIT_MS = 23 * 3600000L;
    static final int GROUP_SIZE = 5, AREA_M = 2500, SPACING_M = 300;
    static final String[] SYL = {"ka", "lo", "mi", "ra", "ve", "to", "sa", "ne", "bi", "du", "fe", "gor", "lin", "mar", "ost", "pel", "rik", "sun", "tal", "vik"};
    static final String[] KIND = {"Park", "Hill", "Square", "Field", "Grove", "Bridge", "Corner", "Yard"};
    static final String[][] MEDALS = {{"Five zones", "Took over five zones"}, {"Twenty-five zones", "Took over 25 zones"},
            {"Revisitor", "Revisited own zones three times"}, {"Recruiter", "Brought three players into groups"},
            {"Chatterbox", "Wrote 20 chat messages"}, {"Walker", "Walked five kilometres while turfing"}};
    // Medal i is earned when stat MEDAL_STAT[i] reaches MEDAL_MIN[i]. Stats: 0 takeovers, 1 revisits,
    // 2 players brought into groups, 3 chat messages, 4 metres walked.
    static final int[] MEDAL_STAT = {0, 0, 1, 2, 3, 4}, MEDAL_MIN = {5, 25, 3, 3, 20, 5000};
    static final String[] TIERS = {"Small zone", "Medium zone", "Large zone"};
    // RGB per ZoneDisplayState code 0..12
    static final int[] STATE_RGB = {0x2E7D32, 0x81C784, 0x00C853, 0xC62828, 0xE57373, 0xFF6D00, 0x9E9E9E,
            0x1565C0, 0x64B5F6, 0x00B0FF, 0xFFD600, 0x7B1FA2, 0xFF1744};
    static final int[] AVATAR_RGB = {0xE53935, 0x8E24AA, 0x3949AB, 0x039BE5, 0x00897B, 0x7CB342, 0xFDD835, 0xFB8C00};
    // Resource id of the map items' bitmap: above every id newId() gives out and at least 62488, so not flat.
    static final int ITEM_RES = Integer.MAX_VALUE, ITEM_RGB = 0xFFB300;

    static final class Player {
        int id, score, lost, region;
        String name, token, email, newMail, mailCode, loginCode, team;
        boolean bot, optIn;
        int[] pos;
        final int[] stats = new int[5];
        final List<Integer> medals = new CopyOnWriteArrayList<>();
        final Set<Integer> unique = ConcurrentHashMap.newKeySet();
    }

    static final class Zone {
        int id, owner, region, weight, views;
        String name;
        int[][] verts;
        long prot, visit;
        Sponsor sponsor;
    }

    static final class Sponsor {
        int id, clicks;
        String name;
    }

    static final class Group {
        int id, owner;
        String name;
        final List<Integer> members = new CopyOnWriteArrayList<>();
        final Set<Integer> invited = new HashSet<>();
    }

    static final class Msg {
        int from;
        long time;
        byte scope;
        String text;
    }

    static final Object WORLD_LOCK = new Object();
    static final Map<Integer, Player> players = new ConcurrentSkipListMap<>();
    static final Map<Integer, Zone> zones = new ConcurrentSkipListMap<>();
    static final Map<Integer, Group> groups = new ConcurrentSkipListMap<>();
    static final List<int[]> areas = new CopyOnWriteArrayList<>(); // {latE6, lngE6, regionId, holderId}
    static final Map<Integer, String> regions = new ConcurrentSkipListMap<>();
    static final Map<String, String> teams = new ConcurrentSkipListMap<>(); // join code -> team name
    static final List<Msg> chat = new CopyOnWriteArrayList<>();
    static final List<ShadowTurfShared> online = new CopyOnWriteArrayList<>();
    static final Random codes = new Random();
    static int nextId;
    static long base;
    static byte[] blank = new byte[0];

    TurfNativeListener listener;
    float density = 1f;
    boolean on, bg, mock;
    Player me;
    int[] cam, fix;
    int mapState, inside, takes, revisits, historyEnd;
    long session, timerStart;
    double km;
    Runnable timer, tick;
    Handler handler;
    String checkedCode;
    final Set<Integer> sentAreas = ConcurrentHashMap.newKeySet(), known = ConcurrentHashMap.newKeySet(),
            sentHistory = ConcurrentHashMap.newKeySet();

    // Between tests only (FreshWorld): TurfShared.reset() (Turf.release) is the app's own and keeps the world.
    @Resetter
    public static void resetWorld() {
        players.clear(); zones.clear(); groups.clear(); areas.clear(); regions.clear(); teams.clear();
        chat.clear(); online.clear();
        nextId = 0;
        base = 0;
    }

    /**
     * Robolectric runs this empty body in place of TurfShared's whole static initializer, so any
     * static field that initializer would set keeps its default value in tests.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    // ---------------------------------------------------------------- world

    static long now() {
        if (base == 0) base = System.currentTimeMillis() - SystemClock.uptimeMillis();
        return base + SystemClock.uptimeMillis();
    }

    static int newId() {
        synchronized (WORLD_LOCK) {
            return ++nextId;
        }
    }

    static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static double meters(int[] a, int[] c) {
        double dy = (a[0] - c[0]) / 1e6 * 111320, dx = (a[1] - c[1]) / 1e6 * 111320 * Math.cos(Math.toRadians(c[0] / 1e6));
        return Math.sqrt(dx * dx + dy * dy);
    }

    static int[] center(int[][] v) {
        long la = 0, lo = 0;
        for (int[] p : v) { la += p[0]; lo += p[1]; }
        return new int[]{(int) (la / v.length), (int) (lo / v.length)};
    }

    static boolean inside(int[][] v, double la, double lo) {
        boolean in = false;
        for (int i = 0, j = v.length - 1; i < v.length; j = i++)
            if ((v[i][0] > la) != (v[j][0] > la) && lo < (v[j][1] - v[i][1]) * (la - v[i][0]) / (double) (v[j][0] - v[i][0]) + v[i][1])
                in = !in;
        return in;
    }

    static boolean crosses(int[] a, int[] b, int[] c, int[] d) {
        return side(a, b, c) * side(a, b, d) < 0 && side(c, d, a) * side(c, d, b) < 0;
    }

    static int side(int[] a, int[] b, int[] c) {
        return Long.signum((long) (b[0] - a[0]) * (c[1] - a[1]) - (long) (b[1] - a[1]) * (c[0] - a[0]));
    }

    static boolean overlaps(int[][] a, int[][] z) {
        for (int[] p : a) if (inside(z, p[0], p[1])) return true;
        for (int[] p : z) if (inside(a, p[0], p[1])) return true;
        for (int i = 0; i < a.length; i++)
            for (int j = 0; j < z.length; j++)
                if (crosses(a[i], a[(i + 1) % a.length], z[j], z[(j + 1) % z.length])) return true;
        return false;
    }

    static double areaM2(int[][] v) {
        double s = 0, k = Math.cos(Math.toRadians(v[0][0] / 1e6));
        for (int i = 0, j = v.length - 1; i < v.length; j = i++)
            s += (v[j][1] * k * 0.11132) * (v[i][0] * 0.11132) - (v[i][1] * k * 0.11132) * (v[j][0] * 0.11132);
        return Math.abs(s / 2);
    }

    static Zone zoneAt(int[] p) {
        for (Zone z : zones.values()) if (inside(z.verts, p[0], p[1])) return z;
        return null;
    }

    static Player byName(String n) {
        for (Player p : players.values()) if (p.name.equalsIgnoreCase(n.trim())) return p;
        return null;
    }

    static String word(Random r) {
        StringBuilder s = new StringBuilder();
        for (int i = 0, n = 2 + r.nextInt(2); i < n; i++) s.append(SYL[r.nextInt(SYL.length)]);
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** 0 ok, 1 taken, 2 too short, 3 too long. */
    static int nameCheck(String n) {
        String t = n.trim();
        return t.length() < 3 ? 2 : t.length() > 16 ? 3 : byName(t) != null ? 1 : 0;
    }

    static Player newPlayer(String name, boolean bot) {
        Player p = new Player();
        p.id = newId();
        p.name = name.trim();
        p.bot = bot;
        if (!bot) p.token = UUID.randomUUID().toString();
        players.put(p.id, p);
        return p;
    }

    static String code() {
        return String.valueOf(100000 + codes.nextInt(900000));
    }

    static long seed(int[] p) {
        return ((long) (p[0] / 5000)) * 100003L + p[1] / 5000;
    }

    /** The area around p, made on first visit: a grid of zones, computer players and their group, a sponsor. */
    static int[] area(int[] p) {
        synchronized (WORLD_LOCK) {
            for (int[] a : areas) if (meters(p, a) < AREA_M) return a;
            Random r = new Random(seed(p));
            int region = newId();
            regions.put(region, word(r) + " district");
            int[] a = {p[0], p[1], region, 0};
            double mLat = 1e6 / 111320, mLng = mLat / Math.cos(Math.toRadians(p[0] / 1e6));
            List<Player> bots = new ArrayList<>();
            for (int i = 0; i < 6; i++) {
                String n;
                do n = word(r) + (r.nextBoolean() ? "" : String.valueOf(10 + r.nextInt(89))); while (nameCheck(n) != 0);
                Player bot = newPlayer(n, true);
                bot.region = region;
                bot.pos = new int[]{p[0] + (int) ((r.nextDouble() * 1400 - 700) * mLat), p[1] + (int) ((r.nextDouble() * 1400 - 700) * mLng)};
                bots.add(bot);
            }
            for (int i = -2; i <= 2; i++)
                for (int j = -2; j <= 2; j++) {
                    Zone z = new Zone();
                    z.id = newId();
                    z.region = region;
                    z.name = word(r) + " " + KIND[r.nextInt(KIND.length)];
                    boolean mid = i == 0 && j == 0;
                    double cy = i * SPACING_M + (mid ? 0 : r.nextInt(80) - 40), cx = j * SPACING_M + (mid ? 0 : r.nextInt(80) - 40);
                    int rad = 40 + r.nextInt(50), n = 4 + r.nextInt(4);
                    z.verts = new int[n][];
                    for (int k = 0; k < n; k++) {
                        double ang = 2 * Math.PI * (k + r.nextDouble() * 0.4) / n, rr = rad * (0.8 + r.nextDouble() * 0.4);
                        z.verts[k] = new int[]{p[0] + (int) ((cy + rr * Math.sin(ang)) * mLat), p[1] + (int) ((cx + rr * Math.cos(ang)) * mLng)};
                    }
                    z.weight = (int) (rad * 2.5);
                    if (r.nextInt(10) < 6) {
                        Player o = bots.get(r.nextInt(bots.size()));
                        z.owner = o.id;
                        z.visit = now() - r.nextInt(20 * 3600000);
                        z.prot = z.visit + PROTECT_MS;
                        o.score += z.weight * (2 + r.nextInt(5));
                        o.stats[0]++;
                    }
                    zones.put(z.id, z);
                }
            Group g = new Group();
            g.id = 5000 + newId();
            g.owner = bots.get(0).id;
            g.name = word(r) + " Crew";
            for (int i = 0; i < 3; i++) g.members.add(bots.get(i).id);
            groups.put(g.id, g);
            Sponsor s = new Sponsor();
            s.id = newId();
            s.name = word(r);
            for (Zone z : zones.values()) if (z.region == region && r.nextInt(5) == 0) z.sponsor = s;
            areas.add(a);
            hold(region);
            return a;
        }
    }

    /**
     * The player who holds the most zones of the region holds the region (its area's a[3]); on a tie the
     * holder keeps it. A change goes to every session that has been sent the region.
     */
    static void hold(int region) {
        for (int[] a : areas) {
            if (a[2] != region) continue;
            Map<Integer, Integer> n = new TreeMap<>();
            for (Zone z : zones.values()) if (z.region == region && z.owner != 0) n.merge(z.owner, 1, Integer::sum);
            int h = a[3];
            for (Map.Entry<Integer, Integer> e : n.entrySet()) if (e.getValue() > n.getOrDefault(h, 0)) h = e.getKey();
            if (h == a[3]) return;
            a[3] = h;
            each(o -> { if (o.sentAreas.contains(region)) o.region(a); });
        }
    }

    static List<Player> ranked() {
        List<Player> r = new ArrayList<>(players.values());
        r.sort((x, y) -> x.score != y.score ? y.score - x.score : x.id - y.id);
        return r;
    }

    /** {league, group (1-based)} of the player at index i of ranked(): league L holds 2^L groups. */
    static int[] league(int i) {
        int lg = 0, cap = GROUP_SIZE;
        while (i >= cap) { i -= cap; lg++; cap = GROUP_SIZE << lg; }
        return new int[]{lg, i / GROUP_SIZE + 1};
    }

    static List<Player> rows(int id) {
        List<Player> r = ranked(), out = new ArrayList<>();
        Group g = groups.get(id);
        for (int i = 0; i < r.size(); i++) {
            int[] lg = league(i);
            if (id == 1 || (g != null && g.members.contains(r.get(i).id)) || (id >= 1000 && id < 5000 && 1000 + lg[0] * 100 + lg[1] == id))
                out.add(r.get(i));
        }
        return out;
    }

    static int zoneCount(Player p) {
        int n = 0;
        for (Zone z : zones.values()) if (z.owner == p.id) n++;
        return n;
    }

    static int pph(Zone z) {
        return z.weight / 20;
    }

    static int pph(Player p) {
        int n = 0;
        for (Zone z : zones.values()) if (z.owner == p.id) n += pph(z);
        return n;
    }

    static int[] medals(Player p) {
        int[] m = new int[p.medals.size()];
        for (int i = 0; i < m.length; i++) m[i] = p.medals.get(i);
        return m;
    }

    static Group ledBy(int uid) {
        for (Group g : groups.values()) if (g.owner == uid) return g;
        return null;
    }

    static void each(Consumer<ShadowTurfShared> f) {
        for (ShadowTurfShared o : online) f.accept(o);
    }

    static void members(Group g, Consumer<ShadowTurfShared> f) {
        for (ShadowTurfShared o : online) if (g.members.contains(o.me.id)) f.accept(o);
    }

    // ---------------------------------------------------------------- sending

    void zone(Zone z) {
        Sponsor s = z.sponsor;
        // Ids all come from newId(), so a sponsor's id never is a player's: known holds both.
        if (s != null && known.add(s.id))
            listener.onSponsor(s.id, SponsorServer.url(s.id, 24), SponsorServer.url(s.id, 48), "www." + s.name.toLowerCase() + ".example");
        listener.onZone(z.id, b(z.name), z.owner, z.region, s == null ? 0 : s.id, pph(z), (short) z.weight, (short) tier(z), z.prot,
                z.owner == 0 ? 0 : z.visit + REVISIT_MS, 0, z.verts);
    }

    static int tier(Zone z) {
        return z.weight < 140 ? 1 : z.weight < 190 ? 2 : 3;
    }

    void user(Player p) {
        if (known.add(p.id)) {
            int s = 12, c = AVATAR_RGB[p.id % AVATAR_RGB.length];
            byte[] px = new byte[s * s * 4];
            for (int i = 0; i < s * s; i++) {
                double dx = i % s - 5.5, dy = i / s - 5.5;
                if (dx * dx + dy * dy > 36) continue;
                px[i * 4] = (byte) (c >> 16); px[i * 4 + 1] = (byte) (c >> 8); px[i * 4 + 2] = (byte) c; px[i * 4 + 3] = (byte) 255;
            }
            listener.onResource(p.id, s, s, px);
        }
        listener.onUser(p.id, b(p.name), zoneCount(p), p.score, p.score, pph(p), 0, p.lost, 0, 0L, medals(p));
        listener.onUserResource(p.id, p.id);
    }

    void know(Player p) {
        if (!known.contains(p.id)) user(p);
    }

    void toplist(Group g) {
        listener.onToplist(g.id, 3, g.owner, g.id, g.name);
    }

    /** Region a[2] with its holder, who is made known first. */
    void region(int[] a) {
        Player h = players.get(a[3]);
        if (h != null) know(h);
        listener.onRegion(a[2], a[3], regions.get(a[2]));
    }

    /** A few items around area a, drawn from the place and the clock (ten-minute steps); each is removed when its time is up. */
    void items(int[] a) {
        int s = 12;
        byte[] px = new byte[s * s * 4];
        for (int i = 0; i < s * s; i++) {
            if (Math.abs(i % s - 5.5) + Math.abs(i / s - 5.5) > 6) continue;
            px[i * 4] = (byte) (ITEM_RGB >> 16); px[i * 4 + 1] = (byte) (ITEM_RGB >> 8); px[i * 4 + 2] = (byte) ITEM_RGB; px[i * 4 + 3] = (byte) 255;
        }
        listener.onResource(ITEM_RES, s, s, px);
        Random r = new Random(seed(a) ^ now() / 600000);
        double mLat = 1e6 / 111320, mLng = mLat / Math.cos(Math.toRadians(a[0] / 1e6));
        for (int i = 0, n = 2 + r.nextInt(3); i < n; i++) {
            long id = newId();
            double ang = 2 * Math.PI * r.nextDouble(), d = 50 + r.nextInt(400);
            listener.onMapItem(id, ITEM_RES, new int[]{a[0] + (int) (d * Math.sin(ang) * mLat), a[1] + (int) (d * Math.cos(ang) * mLng)}, false);
            handler().postDelayed(() -> { if (on) listener.onMapItemRemove(id); }, (2 + r.nextInt(9)) * 60000L);
        }
    }

    void sendNear(int[] c) {
        for (int[] a : areas) {
            if (meters(c, a) > AREA_M + 1000 || !sentAreas.add(a[2])) continue;
            region(a);
            List<Integer> ids = new ArrayList<>();
            for (Zone z : zones.values()) if (z.region == a[2]) zone(z);
            for (Player p : players.values())
                if (p.bot && p.region == a[2]) {
                    user(p);
                    listener.onUserPosition(p.id, p.pos, 10);
                    ids.add(p.id);
                }
            for (ShadowTurfShared o : online) ids.add(o.me.id);
            listener.usersOnline(ids(ids));
            items(a);
        }
    }

    void earn() {
        for (int i = 0; i < MEDALS.length; i++)
            if (!me.medals.contains(i + 1) && me.stats[MEDAL_STAT[i]] >= MEDAL_MIN[i]) {
                me.medals.add(i + 1);
                listener.onNewMedal(i + 1);
                each(o -> o.user(me));
            }
    }

    void ping() {
        if (on && !bg) listener.ping(0);
    }

    Handler handler() {
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        return handler;
    }

    void cancel() {
        if (timer != null) handler().removeCallbacks(timer);
        handler().removeCallbacks(tick);
        timer = null;
    }

    static int[] ids(Collection<Integer> s) {
        return s.stream().mapToInt(Integer::intValue).toArray();
    }

    /** The owner's connected installs see the time left of another player's takeover, each second while it runs. */
    void tellOwner(Zone z) {
        long left = TAKE_MS - (now() - timerStart);
        for (ShadowTurfShared o : online) if (o.me.id == z.owner) o.listener.onEnemyTakoverTimeLeft(z.id, me.id, left, TAKE_MS);
        if (left > 1000) handler().postDelayed(tick = () -> tellOwner(z), 1000);
    }

    void enter(Zone z) {
        long t = now();
        boolean own = z.owner == me.id;
        long until = own ? z.visit + REVISIT_MS : z.prot;
        if (t < until) {
            listener.insideZoneStatus("BLOCKED", z.id, until - t, own ? REVISIT_MS : PROTECT_MS);
            return;
        }
        timerStart = t;
        timer = () -> taken(z, own);
        handler().postDelayed(timer, TAKE_MS);
        listener.insideZoneStatus(own ? "REVISIT" : "TAKING", z.id, TAKE_MS, TAKE_MS);
        if (!own && z.owner != 0) tellOwner(z);
    }

    void taken(Zone z, boolean revisit) {
        timer = null;
        int prev = z.owner;
        Player lost = players.get(prev);
        z.visit = now();
        if (revisit) {
            me.stats[1]++;
            revisits++;
            me.score += z.weight / 2;
        } else {
            z.owner = me.id;
            z.prot = z.visit + PROTECT_MS;
            me.stats[0]++;
            takes++;
            me.score += z.weight;
            if (lost != null) lost.lost++;
            me.unique.add(z.id);
            long prot = z.prot;
            handler().postDelayed(() -> { if (z.prot == prot) each(o -> o.listener.onZoneBlockEnded(z.id)); }, PROTECT_MS);
        }
        long visit = z.visit;
        handler().postDelayed(() -> { if (z.visit == visit) each(o -> { if (o.me.id == z.owner) o.listener.onZoneRevisitable(z.id); }); }, REVISIT_MS);
        listener.onZoneTakenOver(revisit ? 1 : 0, z.id, me.id, prev, new int[0]);
        for (ShadowTurfShared o : online) if (o.me == me) o.listener.onUniqueZones(ids(me.unique));
        each(o -> {
            o.zone(z);
            o.user(me);
            if (lost != null && !revisit) {
                o.user(lost);
                if (o != this) o.listener.onEnemyTookZone(z.id, me.id, prev, new int[0]);
            }
        });
        hold(z.region);
        earn();
    }

    // ---------------------------------------------------------------- registration (static natives)

    @Implementation
    protected static void checkName(String name, TurfShared.checkNameResult cb) {
        if (name == null) { cb.error(); return; }
        switch (nameCheck(name)) {
            case 0: cb.nameAvailable(); break;
            case 1: cb.nameTaken(); break;
            case 2: cb.nameTooShort(); break;
            default: cb.nameTooLong();
        }
    }

    @Implementation
    protected static void rnu(String name, TurfShared.rnuCallback cb) {
        int c;
        Player p = null;
        synchronized (WORLD_LOCK) {
            c = name == null ? -1 : nameCheck(name);
            if (c == 0) p = newPlayer(name, false);
        }
        if (c == 0) cb.success(p.token);
        else if (c == 1) cb.nameTaken();
        else if (c == 2) cb.nameTooShort();
        else if (c == 3) cb.nameTooLong();
        else cb.error();
    }

    @Implementation
    protected static void sc(String name, TurfShared.scCallback cb) {
        Player p = name == null ? null : byName(name);
        if (p == null) cb.error();
        else if (p.newMail != null && p.email == null) cb.userExistsButNotVerified();
        else if (p.email == null) cb.error();
        else {
            p.loginCode = code();
            Log.i(TAG, "Login code for " + p.name + ": " + p.loginCode);
            cb.codeSent();
        }
    }

    @Implementation
    protected static void scc(String name, String code, TurfShared.sccCallback cb) {
        Player p = name == null ? null : byName(name);
        if (p == null || p.loginCode == null || code == null || !p.loginCode.equals(code.trim())) {
            cb.error();
            return;
        }
        p.loginCode = null;
        if (p.token == null) p.token = UUID.randomUUID().toString();
        cb.ok(p.token);
    }

    @Implementation
    protected static String getEULAUrl() {
        // Always about:blank, whereas the real method gets this value from the native library.
        return "about:blank";
    }

    @Implementation
    protected static String[] getSharedLicenses() {
        return new String[0];
    }

    // ---------------------------------------------------------------- session

    @Implementation
    protected long construct(float retinaMultiplier, TurfNativeListener listener) {
        this.listener = listener;
        density = retinaMultiplier;
        // The handle is this shadow's identity hash with the low bit set, so it is never zero; the
        // session's state lives in the shadow's own fields, not behind the handle.
        return System.identityHashCode(this) | 1L;
    }

    @Implementation
    protected void init() {
    }

    /**
     * The handle is ignored and nothing is freed; disconnect() is what takes a session out of the
     * shared world.
     */
    @Implementation
    protected void destruct(long ptr) {
    }

    @Implementation
    protected void connect() {
        String tok = listener.userCredentials();
        Player p = null;
        synchronized (WORLD_LOCK) {
            for (Player x : players.values()) if (tok != null && tok.equals(x.token)) p = x;
            if (p == null) {
                String n;
                int i = nextId + 1;
                do n = "Turfer" + i++; while (nameCheck(n) != 0);
                p = newPlayer(n, false);
                if (tok != null && !tok.isEmpty()) p.token = tok;
            }
        }
        me = p;
        if (!p.token.equals(tok)) listener.sccCallback(p.token);
        on = true;
        mock = false;
        session = now();
        historyEnd = chat.size();
        online.add(this);
        listener.onConnected();
        user(me);
        listener.onUniqueZones(ids(me.unique));
        listener.onShowDarkTileLayer(false);
        listener.onMapMarkersShouldShow(true);
        int[] c = fix != null ? fix : cam;
        if (c != null) {
            int region = area(c)[2];
            sendNear(c);
            // The player's region and the country of the locale the phone reports.
            String[] locale = String.valueOf(listener.userLocale()).split("_");
            String country = locale.length > 1 ? locale[1] : "";
            listener.onUserSettings(region, region, country, country);
        }
        listener.onToplist(1, 0, 0, 0, "All players");
        for (Group g : groups.values()) {
            if (g.members.contains(me.id)) toplist(g);
            if (g.invited.contains(me.id)) listener.onNewGroupInvitation(g.id, g.owner, players.get(g.owner).name);
        }
        if (me.team != null) teamEvent();
        upcoming();
        listener.onUpdatedServerTime(); // after the events: the app schedules their countdowns on it
        ping();
    }

    /** An event near the player, with an area, starting a few minutes from now; drawn from the place and the clock. */
    void upcoming() {
        int[] p = fix != null ? fix : cam;
        if (p == null) return;
        Random r = new Random(seed(p) ^ now() / 60000);
        double mLat = 1e6 / 111320, mLng = mLat / Math.cos(Math.toRadians(p[0] / 1e6));
        double ang = 2 * Math.PI * r.nextDouble(), d = 200 + r.nextInt(400);
        int[] c = {p[0] + (int) (d * Math.sin(ang) * mLat), p[1] + (int) (d * Math.cos(ang) * mLng)};
        int[][] v = new int[6][];
        for (int k = 0; k < 6; k++) v[k] = new int[]{c[0] + (int) (150 * Math.sin(Math.PI * k / 3) * mLat), c[1] + (int) (150 * Math.cos(Math.PI * k / 3) * mLng)};
        String name = word(r) + " Run";
        // The app reminds of it each whole half minute before the start: the first reminder comes half a minute after connect.
        long start = now() + (6 + r.nextInt(4)) * 60000L + 29000;
        listener.onEvent(newId(), name, start, start + (30 + r.nextInt(31)) * 60000L, b(name), "", "normal", c, v);
    }

    @Implementation
    protected void disconnect() {
        cancel();
        on = false;
        online.remove(this);
        sentAreas.clear();
        known.clear();
        sentHistory.clear();
        inside = 0;
    }

    @Implementation
    protected void activateBackgroundMode() {
        bg = true;
    }

    @Implementation
    protected void deActivateBackgroundMode() {
        bg = false;
        ping();
    }

    @Implementation
    protected long userId() {
        return me == null ? 0 : me.id;
    }

    @Implementation
    protected long serverTimeDiff() {
        // now() is the wall-clock time at the first call plus the uptime since then, so this
        // difference starts near zero and then only follows drift between the wall clock and
        // uptime.
        return now() - System.currentTimeMillis();
    }

    @Implementation
    protected int emailStatus() {
        return me == null ? 2 : me.email != null ? 0 : me.newMail != null ? 1 : 2;
    }

    @Implementation
    protected void cc() {
        mock = true;
        cancel();
    }

    @Implementation
    protected void registerMail(String email, RegisterEmailResult cb) {
        boolean used = false;
        for (Player p : players.values()) used |= p != me && (email.equalsIgnoreCase(String.valueOf(p.email)) || email.equalsIgnoreCase(String.valueOf(p.newMail)));
        if (me == null || used || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            cb.error();
            return;
        }
        me.newMail = email.trim();
        me.mailCode = code();
        Log.i(TAG, "Mail code for " + me.newMail + ": " + me.mailCode);
        cb.success();
    }

    @Implementation
    protected void registerMailCode(String code, boolean optIn, RegisterEmailResult cb) {
        if (me == null || me.mailCode == null || code == null || !me.mailCode.equals(code.trim())) {
            cb.error();
            return;
        }
        me.email = me.newMail;
        me.newMail = me.mailCode = null;
        me.optIn = optIn;
        cb.success();
    }

    @Implementation
    protected void validateInAppPurchase(String receipt, InAppPurchaseResult cb) {
        // There is no store here to confirm a purchase against.
        cb.error();
    }

    // ---------------------------------------------------------------- location, camera, map

    @Implementation
    protected void setLocation(int[] pos, long timestamp, int speed, double accuracy, String provider) {
        if (mock) return;
        if (fix != null) {
            double m = meters(fix, pos);
            km += m / 1000;
            if (me != null) me.stats[4] += (int) m;
        }
        fix = pos.clone();
        area(pos);
        if (!on) return;
        me.pos = fix;
        sendNear(pos);
        listener.myPosition(pos, 0);
        for (ShadowTurfShared o : online) if (o != this) o.listener.onUserPosition(me.id, pos, accuracy);
        Zone near = null;
        double best = Double.MAX_VALUE;
        for (Zone z : zones.values()) {
            double d = meters(pos, center(z.verts));
            if (z.owner != me.id && d < best) { best = d; near = z; }
        }
        if (near != null) listener.nearestZone(near.id, best);
        Zone in = zoneAt(pos);
        int id = in == null ? 0 : in.id;
        if (id != inside) {
            if (inside != 0) {
                cancel();
                listener.insideZoneStatus("LEFT", inside, 0, 0);
            }
            inside = id;
            if (in != null) enter(in);
        }
        earn();
        ping();
    }

    @Implementation
    protected void stopTurfing() {
        cancel();
        inside = 0;
        mock = false;
        if (me != null) me.pos = null;
        for (ShadowTurfShared o : online) if (o != this && me != null) o.listener.onUserDisabledLocation(me.id);
    }

    @Implementation
    protected void setCameraPosition(int lat, int lng, double zoom) {
        cam = new int[]{lat, lng};
        if (areas.isEmpty() || zoom >= 12) area(cam);
        if (on) {
            sendNear(cam);
            ping();
        }
    }

    @Implementation
    protected void setMapState(int mode) {
        mapState = mode;
    }

    /**
     * No tile is ever cached here, so there is nothing to clear.
     */
    @Implementation
    protected void clearTileCache() {
    }

    @Implementation
    protected byte[] tile(int x, int y, byte zoom, boolean showZones, int mode, int[] ids) {
        // Zones are drawn as ground overlays (zoneBitmap); the tile layer itself stays clear.
        int s = (int) (density * 182.784f);
        // Every argument is ignored, and one shared zero-filled array is returned until density
        // changes its size: at density 1, s is 182 and the array has 182 × 182 × 4 = 132,496
        // bytes. A caller that wrote into it would change every later tile.
        if (blank.length != s * s * 4) blank = new byte[s * s * 4];
        return blank;
    }

    static double mercY(int latE6) {
        double r = Math.toRadians(latE6 / 1e6);
        return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + r / 2)));
    }

    @Implementation
    protected byte[] zoneBitmap(int zoneId, double zoom, int state, int[][] verts, int overlayWidth, byte[] overlay) {
        Zone z = zones.get(zoneId);
        int[][] v = z != null ? z.verts : verts;
        if (v == null || v.length < 3) return new byte[0];
        int s = Integer.MAX_VALUE, w = Integer.MAX_VALUE, n = Integer.MIN_VALUE, e = Integer.MIN_VALUE;
        for (int[] p : v) { s = Math.min(s, p[0]); n = Math.max(n, p[0]); w = Math.min(w, p[1]); e = Math.max(e, p[1]); }
        double k = 256 * Math.pow(2, zoom) * density / 360, top = mercY(n);
        double fw = (e - w) / 1e6 * k, fh = (top - mercY(s)) * k, f = Math.min(1, 512 / Math.max(1, Math.max(fw, fh)));
        int pw = Math.max(2, (int) Math.ceil(fw * f)), ph = Math.max(2, (int) Math.ceil(fh * f));
        double[] xs = new double[v.length], ys = new double[v.length];
        for (int i = 0; i < v.length; i++) {
            xs[i] = (v[i][1] - w) / 1e6 * k * f;
            ys[i] = (top - mercY(v[i][0])) * k * f;
        }
        boolean[] in = new boolean[pw * ph];
        for (int y = 0; y < ph; y++) {
            double yc = y + 0.5;
            double[] cx = new double[v.length];
            int c = 0;
            for (int i = 0, j = v.length - 1; i < v.length; j = i++)
                if ((ys[i] > yc) != (ys[j] > yc)) cx[c++] = xs[i] + (yc - ys[i]) * (xs[j] - xs[i]) / (ys[j] - ys[i]);
            Arrays.sort(cx, 0, c);
            for (int q = 0; q + 1 < c; q += 2)
                for (int x = Math.max(0, (int) Math.ceil(cx[q] - 0.5)); x < pw && x + 0.5 <= cx[q + 1]; x++) in[y * pw + x] = true;
        }
        int rgb = STATE_RGB[state >= 0 && state < STATE_RGB.length ? state : 6], bw = Math.max(1, Math.round(2 * density));
        ByteBuffer out = ByteBuffer.allocate(24 + pw * ph * 4);
        out.putInt(pw).putInt(ph).putInt(s).putInt(w).putInt(n - s).putInt(e - w);
        int ow = overlayWidth, oh = ow > 0 && overlay != null ? overlay.length / 4 / ow : 0, ox = (pw - ow) / 2, oy = (ph - oh) / 2;
        for (int y = 0; y < ph; y++)
            for (int x = 0; x < pw; x++) {
                int i = y * pw + x;
                if (!in[i]) { out.putInt(0); continue; }
                boolean edge = x < bw || y < bw || x >= pw - bw || y >= ph - bw || !in[i - bw] || !in[i + bw] || !in[i - bw * pw] || !in[i + bw * pw];
                int r = rgb >> 16 & 255, g = rgb >> 8 & 255, bl = rgb & 255, a = edge ? 0xE0 : 0x70;
                int qx = x - ox, qy = y - oy;
                if (qx >= 0 && qy >= 0 && qx < ow && qy < oh) {
                    int o = (qy * ow + qx) * 4, oa = overlay[o + 3] & 255;
                    r = ((overlay[o] & 255) * oa + r * (255 - oa)) / 255;
                    g = ((overlay[o + 1] & 255) * oa + g * (255 - oa)) / 255;
                    bl = ((overlay[o + 2] & 255) * oa + bl * (255 - oa)) / 255;
                    a = Math.max(a, oa);
                }
                out.put((byte) r).put((byte) g).put((byte) bl).put((byte) a);
            }
        return out.array();
    }

    @Implementation
    protected void tapAtCoorinate(int lat, int lng, byte zoom) {
        Zone z = zoneAt(new int[]{lat, lng});
        if (z == null) return;
        if (!sentAreas.contains(z.region)) zone(z);
        listener.onShowZoneDialog(z.id);
    }

    @Implementation
    protected String[] getZoneType(int tier) {
        if (tier < 1 || tier > TIERS.length) return new String[]{"0", "", "", ""};
        return new String[]{String.valueOf(tier), TIERS[tier - 1], "Worth " + (tier == 1 ? "under 140" : tier == 2 ? "140 to 189" : "190 or more") + " points", ""};
    }

    @Implementation
    protected void find(String query) {
        String q = query.toLowerCase();
        List<Integer> zs = new ArrayList<>(), us = new ArrayList<>();
        for (Zone z : zones.values()) if (z.name.toLowerCase().contains(q)) { zone(z); zs.add(z.id); }
        for (Player p : players.values()) if (p.name.toLowerCase().contains(q)) { user(p); us.add(p.id); }
        listener.findCallback(ids(zs), ids(us));
    }

    @Implementation
    protected void getZonesByUser(int userId) {
        for (Zone z : zones.values()) if (z.owner == userId) zone(z);
        listener.getZonesByUserCallback();
    }

    @Implementation
    protected void followUser(int id) {
        for (ShadowTurfShared o : online)
            if (o.me.id == id) {
                o.know(me);
                o.listener.onSpectate(me.id);
            }
        Player p = players.get(id);
        if (p == null || p.pos == null) return;
        know(p);
        listener.onUserPosition(id, p.pos, 10);
    }

    @Implementation
    protected void unFollowUser(int id) {
        for (ShadowTurfShared o : online) if (o.me.id == id) o.listener.onUnSpectate(me.id);
    }

    @Implementation
    protected void sendSponsorClickStatistic(int id) {
        for (Zone z : zones.values())
            if (z.sponsor != null && z.sponsor.id == id) {
                z.sponsor.clicks++;
                return;
            }
    }

    /**
     * Unlike sendZoneViewStatistic, this one counts nothing.
     */
    @Implementation
    protected void sendUserViewStatistic(int id) {
    }

    @Implementation
    protected void sendZoneViewStatistic(int id) {
        Zone z = zones.get(id);
        if (z != null) z.views++;
    }

    // ---------------------------------------------------------------- social

    @Implementation
    protected void sendChatMessage(String message, byte scope) {
        Msg m = new Msg();
        m.from = me.id;
        m.time = now();
        m.scope = scope;
        m.text = message;
        chat.add(m);
        me.stats[3]++;
        // The sender's own screen adds the line itself; only other sessions get it.
        for (ShadowTurfShared o : online)
            if (o.me != me) {
                o.know(me);
                o.listener.onChatMessage(me.id, m.time, scope, b(message));
            }
        earn();
    }

    @Implementation
    protected void getHistory(byte type) {
        // History is what was written before this session connected, each line once; later lines came live.
        // Newest first: the chat puts each older line on top.
        for (int i = historyEnd - 1; i >= 0; i--) {
            Msg m = chat.get(i);
            if ((m.scope & type) != 0 && sentHistory.add(i)) {
                know(players.get(m.from));
                listener.onOldChatMessage(m.from, m.time, m.scope, b(m.text));
            }
        }
        listener.onGetHistoryDone(type);
    }

    @Implementation
    protected void changeToName(String name) {
        int c;
        synchronized (WORLD_LOCK) {
            c = nameCheck(name);
            if (c == 0) me.name = name.trim();
        }
        if (c == 0) each(o -> o.user(me));
        listener.changeToNameCallback(c);
    }

    @Implementation
    protected void createNewGroup(String name) {
        if (name == null || name.trim().isEmpty()) return;
        Group g = new Group();
        g.id = 5000 + newId();
        g.owner = me.id;
        g.name = name.trim();
        g.members.add(me.id);
        groups.put(g.id, g);
        members(g, o -> o.toplist(g));
    }

    @Implementation
    protected void inviteUserToGroup(int groupId, int userId) {
        Group g = groups.get(groupId);
        Player p = players.get(userId);
        if (g == null || p == null || !g.members.contains(me.id) || g.members.contains(userId)) return;
        if (p.bot) {
            // A computer player who leads a group of its own answers with an invitation to it;
            // any other one joins.
            Group own = ledBy(p.id);
            if (own != null) {
                if (own.members.contains(me.id)) return;
                own.invited.add(me.id);
                listener.onNewGroupInvitation(own.id, p.id, p.name);
            } else {
                g.members.add(userId);
                me.stats[2]++;
                members(g, o -> o.toplist(g));
                earn();
            }
            return;
        }
        g.invited.add(userId);
        for (ShadowTurfShared o : online) if (o.me == p) o.listener.onNewGroupInvitation(g.id, me.id, me.name);
    }

    @Implementation
    protected void acceptOrDeclineGroupInvite(int groupId, boolean accept) {
        Group g = groups.get(groupId);
        if (g == null || !g.invited.remove(me.id) || !accept) return;
        g.members.add(me.id);
        members(g, o -> o.toplist(g));
    }

    @Implementation
    protected void kickUserFromGroup(int groupId, int userId) {
        Group g = groups.get(groupId);
        if (g == null || g.owner != me.id || userId == me.id || !g.members.remove((Integer) userId)) return;
        for (ShadowTurfShared o : online) if (o.me.id == userId) o.listener.onToplistDeleted(groupId);
        members(g, o -> o.toplist(g));
    }

    @Implementation
    protected void leaveOrDeleteGroup(int groupId) {
        Group g = groups.get(groupId);
        if (g == null || !g.members.contains(me.id)) return;
        if (g.owner == me.id) {
            groups.remove(groupId);
            members(g, o -> o.listener.onToplistDeleted(groupId));
        } else {
            g.members.remove((Integer) me.id);
            for (ShadowTurfShared o : online) if (o.me == me) o.listener.onToplistDeleted(groupId);
        }
    }

    @Implementation
    public void getToplist(int toplistId, int from, int to) {
        List<Player> r = rows(toplistId);
        for (int i = Math.max(0, from); i < Math.min(to, r.size()); i++) {
            Player p = r.get(i);
            listener.onToplistUser(toplistId, i + 1, b(p.name), p.id, zoneCount(p), p.score, p.score, pph(p), 0, p.lost, 0L, medals(p), 0);
        }
        listener.getToplistCallback(toplistId);
    }

    int myIndex() {
        return me == null ? 0 : Math.max(0, ranked().indexOf(me));
    }

    @Implementation
    protected int myGroup() {
        return league(myIndex())[1];
    }

    @Implementation
    protected int myLeague() {
        return league(myIndex())[0];
    }

    @Implementation
    protected int maxLeague() {
        return league(Math.max(0, players.size() - 1))[0];
    }

    @Implementation
    protected int totalGroupsInLeague(int league) {
        return 1 << Math.max(0, Math.min(league, 20));
    }

    @Implementation
    protected int numberOfFilledGroupsInLeague(int league) {
        int n = 0;
        for (int i = 0; i < players.size(); i++) if (league(i)[0] == league) n++;
        return (n + GROUP_SIZE - 1) / GROUP_SIZE;
    }

    @Implementation
    protected int idByLeagueAndGroup(int league, int group) {
        return 1000 + league * 100 + group;
    }

    @Implementation
    protected int[] medalsInDisplayOrder() {
        int[] m = new int[MEDALS.length];
        for (int i = 0; i < m.length; i++) m[i] = i + 1;
        return m;
    }

    @Implementation
    protected String[] getMedal(int id) {
        if (id < 1 || id > MEDALS.length) return new String[]{String.valueOf(id), "Medal " + id, "", ""};
        return new String[]{String.valueOf(id), MEDALS[id - 1][0], MEDALS[id - 1][1], ""};
    }

    @Implementation
    protected void supporterValues() {
        String[] names = {"Points", "Zones", "Points per hour", "Takeovers", "Revisits", "Medals"};
        String[] values = {"" + me.score, "" + zoneCount(me), "" + pph(me), "" + me.stats[0], "" + me.stats[1], "" + me.medals.size()};
        String[] none = new String[names.length];
        Arrays.fill(none, "");
        listener.onSupporterValues(names, values, none, none);
    }

    @Implementation
    protected void suggestZone(String name, int[][] verts) {
        String n = name == null ? "" : name.trim();
        int c = n.length() < 3 ? 1 : n.length() > 24 ? 2 : shape(verts);
        if (c == 0) {
            Zone z = new Zone();
            z.id = newId();
            z.name = n;
            z.verts = verts;
            z.region = area(center(verts))[2];
            z.weight = (int) Math.max(50, Math.min(250, areaM2(verts) / 100));
            zones.put(z.id, z);
            each(o -> o.zone(z));
            listener.onMessage(0, "Zone added", n + " is now a zone on the map.");
        }
        listener.suggestZoneCallback(c);
    }

    @Implementation
    protected void suggestZoneValidate(int[][] verts) {
        listener.suggestZoneCallback(shape(verts));
    }

    /** 0 or a SuggestZoneFailure code for the outline. */
    static int shape(int[][] v) {
        if (v == null || v.length < 3) return 4;
        if (v.length > 20) return 3;
        if (areaM2(v) > 250000) return 5;
        for (Zone z : zones.values()) if (overlaps(v, z.verts)) return 6;
        return 0;
    }

    // ---------------------------------------------------------------- teams

    @Implementation
    protected void teamsCodeCheck(String code, TeamsCodeCheckResult cb) {
        String c = code == null ? "" : code.trim().toUpperCase();
        if (!c.matches("[A-Z0-9]{4,12}")) {
            cb.fail();
            return;
        }
        checkedCode = c;
        teams.putIfAbsent(c, "Team " + c);
        cb.success(teams.get(c));
    }

    @Implementation
    protected void teamsRegister(String teamName, String email, TeamsRegisterResult cb) {
        if (checkedCode == null || email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            cb.fail();
            return;
        }
        me.team = checkedCode;
        cb.success();
        teamEvent();
    }

    void teamEvent() {
        String name = teams.get(me.team);
        int[] c = area(me.pos != null ? me.pos : cam != null ? cam : new int[]{0, 0});
        listener.onEvent(me.team.hashCode() & 0x7fffffff, name, now(), now() + 30L * 86400000, b(name), "", "teams", new int[]{c[0], c[1]}, null);
    }

    @Implementation
    protected String teamsPage() {
        if (me == null || me.team == null) return "about:blank";
        StringBuilder s = new StringBuilder("data:text/html;charset=utf-8,<h1>" + teams.get(me.team) + "</h1><ul>");
        for (Player p : players.values()) if (me.team.equals(p.team)) s.append("<li>").append(p.name).append(" ").append(p.score).append("</li>");
        return s.append("</ul>").toString().replace(" ", "%20").replace("#", "%23");
    }

    // ---------------------------------------------------------------- session statistics, wardrobe

    @Implementation
    protected long trackerSessionTime() {
        return on ? now() - session : 0;
    }

    @Implementation
    protected int trackerTakeoversThisSession() {
        return takes;
    }

    @Implementation
    protected int trackerRevisitsThisSession() {
        return revisits;
    }

    @Implementation
    protected double trackerDistanceTraveledThisSession() {
        return km;
    }

    @Implementation
    protected long getCurrentTakeoverTime() {
        return timer == null ? 0 : now() - timerStart;
    }

    // This world has no clothes: nothing to list, wear or draw.
    @Implementation
    protected byte[] wardrobeImage(int id) {
        return new byte[0];
    }

    @Implementation
    protected Cloth[][] allWardrobeClothes() {
        return new Cloth[0][];
    }

    @Implementation
    protected void putOnClothes(int[] clothes) {
    }

    @Implementation
    protected int[] myCurrentClothes() {
        return new int[0];
    }
}
