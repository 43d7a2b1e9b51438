/*
 * Java side of a native engine whose libraries load when the class initialises. The constructor
 * creates the native object through construct and keeps its handle in sharedPointer, which
 * finalize passes to destruct. Calls go out through the native methods, and replies come back
 * through nativeListener, which mostly forwards to the TurfListener after turning byte arrays into
 * Strings and codes or names into enums. Request methods such as find, changeName and suggestZone
 * store their callback in a single field before calling native code, so only the latest callback
 * of each kind receives the reply. History and toplist callbacks are instead kept in maps keyed by
 * type or id.
 */
package com.daldezo.turf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class TurfShared {

    private final Context context;
    private final OnConnectedListener connectedListener;
    /**
     * Each field holds only the latest callback of its kind; the name change, both suggest zone
     * callbacks and the supporter callback are cleared after their reply, while the search and
     * zones-by-user callbacks stay set.
     */
    private TurfSearchResult turfSearchCallback;
    private Runnable zonesByUserCallback;
    private supporterValuecallback supporterValueCallback;
    private NameChangeResult nameChangeCallback;
    private SuggestZoneResult suggestZoneCallback;
    private SuggestZoneResult suggestZoneValidateCallback;
    /**
     * Supplies the device id, the user locale and the HTTP POST that native code asks for through
     * nativeListener.
     */
    private final TurfHttpHandler deviceInfo;

    // Bitmaps decoded in onResource, keyed by resource id.
    private final Map bitmaps = Collections.synchronizedMap(new HashMap());

    /**
     * Receives most native events, which nativeListener forwards after converting their arguments.
     */
    final TurfListener listener;

    /**
     * Keyed by history type; onGetHistoryDone removes an entry before running it, and a second
     * request of the same type before then replaces the earlier Runnable.
     */
    private Map historyCallbacks = new HashMap<Byte, Runnable>();
    /**
     * Keyed by toplist id; getToplistCallback reads an entry without removing it, so that callback
     * can serve later replies for the same id.
     */
    private Map toplistCallbacks = new HashMap<Integer, ToplistResult>();

    static {
        // Both libraries load once, when the class initialises, before any native method of this
        // class can run; c++_shared is loaded first.
        System.loadLibrary("c++_shared");
        System.loadLibrary("turf");
    }

    /**
     * nativeListener is an instance field initialised before the constructor body runs, so it is
     * already non-null when it is passed to construct.
     */
    protected TurfShared(Context context, TurfListener listener, OnConnectedListener connectedListener, float retinaMultiplier) {
        this.context = context;
        this.connectedListener = connectedListener;
        this.listener = listener;
        deviceInfo = new TurfHttpHandler(context);
        sharedPointer = construct(retinaMultiplier, nativeListener);
        // init runs only after construct has returned and its handle has been stored.
        init();
    }
    /**
     * Also drops every decoded bitmap, so onUserResource and onMapItem pass null bitmaps until
     * onResource stores those ids again.
     */
    void reset() {
        disconnect();
        bitmaps.clear();
    }

    /**
     * The callback is stored before getHistory runs, so it is already in place even if
     * onGetHistoryDone arrives during that call.
     */
    void requestHistory(byte type, Runnable callback) {
        historyCallbacks.put(type, callback);
        getHistory(type);
    }

    /**
     * Handle returned by construct; this initialiser runs before the constructor body, so it does
     * not overwrite construct's result.
     */
    private long sharedPointer = 0;

    /**
     * Passes the handle to destruct when the garbage collector finalises this object, so the
     * native object is kept while this object is reachable.
     */
    @Override
    protected void finalize() throws Throwable {
        destruct(sharedPointer);
        super.finalize();
    }

    /**
     * Overloads the native find(String); the callback is set first so findCallback can deliver the
     * result.
     */
    public void find(String search, TurfSearchResult callback) {
       turfSearchCallback = callback;
       find(search);
    }

    /**
     * A null provider is sent as an empty string; speed is always passed as 0, and the tile array
     * is passed as the coordinate.
     */
    void updateLocation(Location location, long timestamp, int[] tile, LocationManager manager) {
        final String provider = location.getProvider() != null ? location.getProvider() : "";
        final double accuracy = location.getAccuracy();
        setLocation(tile, timestamp, 0, accuracy, provider);
    }

    /**
     * Called from nativeListener.onConnected before the TurfListener is notified.
     */
    interface OnConnectedListener {
        void onConnected();
    }

    public long getSharedPointer() {
        return sharedPointer;
    }

    /**
     * Passed to native code by construct. Each method either forwards to listener, or completes a
     * stored request callback; byte array names are decoded with the platform default charset.
     */
    private final TurfNativeListener nativeListener = new TurfNativeListener() {
        // Null at first, so the first ping always reports a status.
        private ConnectionStatus lastStatus = null;
        // Toplist rows collected per toplist id by onToplistUser until getToplistCallback hands
        // them over and removes them.
        private Map pendingToplistUsers = new HashMap<Integer, List<ToplistResult.ToplistEntry>>();

        @Override
        public void onSpectate(int userId) {
            listener.onSpectate(userId);
        }

        @Override
        public void onUnSpectate(int userId) {
            listener.onUnSpectate(userId);
        }

        @Override
        public void onEnemyTakoverTimeLeft(int secondsLeft, int takoversLeft, long requiredGps, long timeGpsLeft) {
            listener.onEnemyTakoverTimeLeft(secondsLeft, takoversLeft, requiredGps, timeGpsLeft);
        }

        @Override
        public void onZone(int zoneId, byte[] name, int ownerId, int groupId, int leagueId, int takoversLeft, short left, short top, long blocked, long lastTaken, int type, int[][] expiredZones) {
            listener.onZone(zoneId, new String(name), ownerId, groupId, leagueId, takoversLeft, left, top, blocked, lastTaken, type, expiredZones);
        }

        @Override
        public void onZoneDeleted(int zoneId) {
            listener.onZoneDeleted(zoneId);
        }

        @Override
        public void onZoneBlockEnded(int zoneId) {
            listener.onZoneBlockEnded(zoneId);
        }

        @Override
        public void onUser(int id, byte[] nameBytes, int groupId, int leagueId, int takoverCount, int totalZonesTaken, int totalPointsInterested, int totalTilesInterested, int smallestZoom, long longLat, int[] badges) {
            final String name = new String(nameBytes);
            listener.onUser(id, name, groupId, leagueId, takoverCount,totalZonesTaken, totalPointsInterested, totalTilesInterested, smallestZoom,longLat, badges);
        }

        @Override
        public void onUserPosition(int id, int[] pos, double ppm) {
            listener.onUserPosition(id, pos, ppm);
        }

        @Override
        public void onUserSettings(int userId, int facebookId, String facebookToken, String gotoZoneKey) {
            listener.onUserSettings(userId, facebookId, facebookToken, gotoZoneKey);
        }

        @Override
        public void onStoppedTurfing() {
            listener.onStoppedTurfing();
        }

        @Override
        public void onForceClearTileCache() {
            listener.onForceClearTileCache();
        }

        @Override
        public void insideEventStatus(String status, int eventId) {
            // valueOf needs an exact InsideEventStatus name and throws IllegalArgumentException
            // for any other string.
            listener.insideEventStatus(InsideEventStatus.valueOf(status), eventId);
        }

        @Override
        public void insideZoneStatus(String statusStr, int zoneId, long takoversLeft, long timeOutRequiredGps) {
            // Same rule: the string must name an InsideZoneStatus constant exactly.
            InsideZoneStatus status = InsideZoneStatus.valueOf(statusStr);
            listener.insideZoneStatus(status, zoneId, takoversLeft, timeOutRequiredGps);
        }

        @Override
        public void getZonesByUserCallback() {
            // Null until getZonesByUser has run; the callback is not cleared afterwards, so each
            // later reply runs it again.
            if (zonesByUserCallback != null)
                zonesByUserCallback.run();
        }

        @Override
        public void getToplistCallback(int callbackId) {
            // Delivers only when both a callback and collected rows exist for the id; without rows
            // nothing happens and both map entries stay.
            ToplistResult result = (ToplistResult) toplistCallbacks.get(callbackId);
            if (result != null) {
                List<ToplistResult.ToplistEntry> users = (List<ToplistResult.ToplistEntry>) pendingToplistUsers.get(callbackId);
                if (users != null) {
                    result.onDone(users.iterator());
                    // The collected rows are dropped after delivery, so the next reply for this id
                    // starts with an empty list.
                    pendingToplistUsers.remove(callbackId);
                }
            }
        }

        @Override
        public void myPosition(int[] tile, int zoneId) {
            listener.myPosition(tile, zoneId);
        }

        @Override
        public void nearestZone(int zoneId, double distance) {
            listener.closestZoneToMyLocation(zoneId, distance);
        }

        @Override
        public void findCallback(int[] zoneIds, int[] userIds) {
            // Results are ignored until find has supplied a callback.
            if (turfSearchCallback == null)
                return;
            // Boxes the native int arrays into lists, keeping their order.
            final List<Integer> zoneIdsList = new ArrayList<>();
            for (int id : zoneIds)
                zoneIdsList.add(id);
            final List<Integer> userIdsList = new ArrayList<>();
            for (int id : userIds)
                userIdsList.add(id);
            turfSearchCallback.onResult(zoneIdsList, userIdsList);
        }

        @Override
        public void onUserDisabledLocation(int userId) {
            listener.onUserDisabledLocation(userId);
        }

        @Override
        public void ping(int fromLastReceivedMs) {
            ConnectionStatus status;
            // Bands: up to 1000 ms is OK, 1001 to 8000 ms is slow, above 8000 ms is disconnected;
            // for example 2500 gives NETWORK_STATUS_SLOW.
            if (fromLastReceivedMs < 1001)
                status = ConnectionStatus.NETWORK_STATUS_OK;
            else if (fromLastReceivedMs < 8001)
                status = ConnectionStatus.NETWORK_STATUS_SLOW;
            else
                status = ConnectionStatus.NETWORK_STATUS_DISCONNECTED;
            // Only changes reach the listener, so repeated pings in the same band stay silent.
            if (status != lastStatus) {
                listener.onNetworkStatus(status);
            }
            lastStatus = status;
        }

        @Override
        public void onNewMedal(int medalId) {
            listener.onNewMedal(medalId);
        }

        @Override
        public void onRegion(int id, int parent, String name) {
            listener.onRegion(id, parent, name);
        }

        @Override
        public void onResource(int id, int width, int height, byte[] pixels) {
            // Skips null input, non-positive sizes and buffers shorter than width*height*4,
            // computed as a long so it cannot wrap; for example 2x3 needs at least 24 bytes. Once
            // the check passes, width*height*4 fits in an int, so the int arithmetic below cannot
            // overflow.
            if (pixels == null || width <= 0 || height <= 0
                    || (long) width * height * 4L > pixels.length)
                return;
            int[] colour_int = new int[width * height];
            // pixels holds four bytes per pixel in RGBA order
            for (int i = 0; i < width * height * 4; i+=4) {
                int r = pixels[i] & 0xFF;
                int g = pixels[i+1] & 0xFF;
                int b = pixels[i+2] & 0xFF;
                int a = pixels[i+3] & 0xFF;
                // Color.argb packs alpha into the top byte, turning each RGBA quadruple into the
                // ARGB int that ARGB_8888 bitmaps take.
                colour_int[i / 4] = Color.argb(a, r, g, b);
            }
            final Bitmap bitmap = Bitmap.createBitmap(colour_int, width, height, Bitmap.Config.ARGB_8888);
            // A repeated id replaces the earlier bitmap; onUserResource and onMapItem look bitmaps
            // up by this id.
            bitmaps.put(id, bitmap);
        }

        @Override
        public void error(String errorType) {
            // Throws IllegalArgumentException unless errorType names a ConnectionStatus constant
            // exactly.
            listener.error(ConnectionStatus.valueOf(errorType));
        }

        @Override
        public String did() {
            return deviceInfo.did();
        }

        @Override
        public byte[] byteArrayFromUrlWithPost(String stringUrl, byte[] body) {
            return deviceInfo.byteArrayFromUrlWithPost(stringUrl, body);
        }

        @Override
        public void onGetHistoryDone(byte historyType) {
            // The entry is removed before the Runnable runs, so each history request's callback
            // runs at most once.
            final Runnable callback = (Runnable) historyCallbacks.get(historyType);
            if (callback != null) {
                historyCallbacks.remove(historyType);
                callback.run();
            }
        }

        @Override
        public void userConnected(int userId) {
            listener.userConnected(userId);
        }

        @Override
        public void userDisconnected(int userId) {
            listener.userDisconnected(userId);
        }

        @Override
        public void onUpdatedServerTime() {
            listener.onUpdatedServerTime();
        }

        @Override
        public void onConnected() {
            // The connectedListener passed to the constructor is notified before the TurfListener.
            connectedListener.onConnected();
            listener.onConnected();
        }

        @Override
        public void onOldChatMessage(int group, long timestamp, byte type, byte[] message) {
            listener.onOldChatMessage(group, timestamp, type, new String(message));
        }

        @Override
        public void onChatMessage(int group, long timestamp, byte type, byte[] message) {
            listener.onChatMessage(group, timestamp, type, new String(message));
        }

        @Override
        public void onMessage(int type, String title, String message) {
            listener.onMessage(type, title, message);
        }

        @Override
        public void onMessageWithUrl(int type, String title, String message, String url) {
            listener.onMessageWithUrl(type, title, message, url);
        }

        @Override
        public void onSponsor(int id, String text, String url, String attachment) {
            listener.onSponsor(id, text, url, attachment);
        }

        @Override
        public void onUserResource(int userId, int id) {
            Bitmap bitmap = (Bitmap) bitmaps.get(id);
            // The bitmap is null when onResource has not stored that id, or after reset.
            listener.onUserResource(userId, bitmap);
        }

        @Override
        public void onEvent(long id, String type, long start, long end, byte[] name, String allSelected, String trackingType, int[] customZones, int[][] screenCoordinates) {
            // The last argument is true only when trackingType is exactly round; trackingType must
            // not be null here.
            listener.onEvent(id, type, start, end, new String(name), allSelected, trackingType, customZones, screenCoordinates, trackingType.equals("round"));
        }

        @Override
        public void onZoneRevisitable(int zoneId) {
            listener.onZoneRevisitable(zoneId);
        }

        @Override
        public void sccCallback(String token) {
            // An empty token is not saved.
            if (!"".equals(token))
                Turf.saveToken(context, token);
        }

        @Override
        public void suggestZoneCallback(int status) {
            // Status 0 means success, and any other value is mapped through
            // SuggestZoneFailure.fromCode. One reply answers whichever of the suggest and validate
            // callbacks are set, and clears them both.
            if (suggestZoneCallback != null) {
                if (status != 0)
                    suggestZoneCallback.onFail(SuggestZoneFailure.fromCode(status));
                else
                    suggestZoneCallback.onSuccess();
                suggestZoneCallback = null;
            }
            if (suggestZoneValidateCallback != null) {
                if (status != 0)
                    suggestZoneValidateCallback.onFail(SuggestZoneFailure.fromCode(status));
                else
                    suggestZoneValidateCallback.onSuccess();
                suggestZoneValidateCallback = null;
            }
        }

        @Override
        public void onShowDarkTileLayer(boolean enable) {
            listener.onShowDarkTileLayer(enable);
        }

        @Override
        public void onNewRoundStarted() {
            listener.onNewRoundStarted();
        }

        @Override
        public void onUniqueZones(int[] zones) {
            listener.onUniqueZones(zones);
        }

        @Override
        public void onMapItem(long id, int bitmapId, int[] coordinates, boolean startAnimation) {
            // The third argument is true for bitmap ids below 62488; the bitmap is null if
            // onResource has not stored that id.
            listener.onMapItem(id, coordinates, bitmapId < 62488, (Bitmap) bitmaps.get(bitmapId), startAnimation);
        }

        @Override
        public void onNewGroupInvitation(int groupId, int invitedByUserId, String name) {
            listener.onNewGroupInvitation(groupId, invitedByUserId, name);
        }

        @Override
        public void onGPSBonusChange(boolean isActive) {
            listener.onGPSBonusChange(isActive);
        }

        @Override
        public void onEventCountdownTimer(String name, boolean waitingForEventStart, int secondsLeft) {
            listener.onEventCountdownTimer(name, waitingForEventStart, secondsLeft);
        }

        @Override
        public void onZoneTakenOver(int takenOverByCode, int zoneId, int breakTrackRecord, int groupId, int[] group) {
            listener.onZoneTakenOver(ZoneVisitType.fromCode(takenOverByCode), zoneId, breakTrackRecord, groupId, group);
        }

        @Override
        public String userCredentials() {
            return Turf.getToken(context);
        }

        @Override
        public String userLocale() {
            return deviceInfo.userLocale();
        }

        @Override
        public void changeToNameCallback(int status) {
            if (nameChangeCallback == null)
                return;

            // Status 0 is success, 1 is NameTaken and any other value is UnkownReason; the
            // callback is then cleared, so later replies are ignored.
            if (status == 0)
                nameChangeCallback.onSuccess();
            else if (status == 1)
                nameChangeCallback.onFail(NameChangeError.NameTaken);
            else
                nameChangeCallback.onFail(NameChangeError.UnkownReason);

            nameChangeCallback = null;
        }

        @Override
        public void onShowZoneDialog(int zoneId) {
            listener.onShowZoneDialog(zoneId);
        }

        @Override
        public void usersOnline(int[] userIds) {
            listener.usersOnline(userIds);
        }

        @Override
        public void onEnemyTookZone(int takenOverByName, int takenOverByCode, int groupId, int[] group) {
            listener.onEnemyTookZone(takenOverByName, takenOverByCode, groupId, group);
        }

        @Override
        public void onMapItemRemove(long id) {
            listener.onMapItemRemove(id);
        }

        @Override
        public void onMapType(int mapType) {
            listener.onMapType(MapType.fromValue(mapType));
        }

        @Override
        public void onSupporterValues(String[] names, String[] values, String[] extras, String[] imageUrls) {
            // The four arrays are read in parallel up to names.length, so the others must be at
            // least that long. Empty strings in the last two become null.
            final List<Supporter> supporters = new ArrayList<>();
            for (int i = 0; i < names.length; i++)
                supporters.add(new Supporter(names[i], values[i], extras[i].length() > 0 ? extras[i] : null, imageUrls[i].length() > 0 ? imageUrls[i] : null));

            // The list is built even when no callback is waiting; in that case the reply is
            // dropped.
            if (supporterValueCallback != null) {
                supporterValueCallback.callback(supporters);
                supporterValueCallback = null;
            }
        }

        @Override
        public void onMapMarkersShouldShow(boolean shouldShow) {
            listener.onMapMarkersShouldShow(shouldShow);
        }

        @Override
        public void onToplist(int id, int type, int count, int zoneId, String name) {
            listener.onToplist(id, ZoneGameType.fromCode(type), count, zoneId, name);
        }

        @Override
        public void onToplistUser(int top_id, int position, byte[] nameBytes, int userId, int groupId, int leagueId, int zonesTaken, int timesBroken, int timesRevisited, int tiles, long timestamp, int[] badges, int travelSpeed) {
            List<ToplistResult.ToplistEntry> users = (List<ToplistResult.ToplistEntry>) pendingToplistUsers.get(top_id);
            // The first row for a top_id creates a synchronized list; rows keep their arrival
            // order.
            if (users == null) {
                users = Collections.synchronizedList(new ArrayList<ToplistResult.ToplistEntry>());
                pendingToplistUsers.put(top_id, users);
            }
            users.add(new ToplistResult.ToplistEntry(position, new String(nameBytes), userId, groupId, leagueId, zonesTaken, timesBroken, timesRevisited, tiles, timestamp, badges, travelSpeed));
        }

        @Override
        public void onToplistDeleted(int top_id) {
            listener.onToplistDeleted(top_id);
        }
    };

    /**
     * Stored under toplist_id, so the native side must report that same id to getToplistCallback.
     * The row range from and to is only passed through to the native side.
     */
    public void getToplist(int toplist_id, int from, int to, ToplistResult callback) {
        toplistCallbacks.put(toplist_id, callback);
        getToplist(toplist_id, from, to);
    }

    public void getZonesByUser(int userId, Runnable callback) {

        // Replaces any earlier callback; getZonesByUserCallback runs whichever one is set when the
        // reply arrives.
        zonesByUserCallback = callback;
        getZonesByUser(userId);
    }

    void fetchSupporterValues(supporterValuecallback callback) {
        // Cleared by onSupporterValues once it has been called with the list.
        supporterValueCallback = callback;
        supporterValues();
    }

    void changeName(String name, NameChangeResult callback) {
        // Set before the native call so changeToNameCallback can find it.
        nameChangeCallback = callback;
        changeToName(name);
    }

    byte[] getTile(int x, int y, byte zoom, boolean highlightZones, int mapHighlightMode, int[] listOfUsers) {
        // A null user list is sent as an empty array, so native code always receives an array.
        return tile(x,y,zoom, highlightZones, mapHighlightMode, listOfUsers != null ? listOfUsers : new int[] {});
    }

    public void suggestZone(String name, int[][] tiles, SuggestZoneResult callback) {
        // This callback and any pending validate callback are both answered by the next
        // suggestZoneCallback reply.
        suggestZoneCallback = callback;
        suggestZone(name, tiles);
    }

    public void suggestZoneValidate(int[][] tiles, SuggestZoneResult callback) {
        // Shares the reply path with suggestZone, so one status answers both pending callbacks.
        suggestZoneValidateCallback = callback;
        suggestZoneValidate(tiles);
    }

    interface sccCallback extends HttpHandlerInterface {
        void error();
        void ok(String s);
    }

    static native void scc(String email, String code, sccCallback callback);

    interface scCallback extends HttpHandlerInterface {
        void codeSent();
        void error();
        void userExistsButNotVerified();
    }

    interface rnuCallback extends CheckNameResult, HttpHandlerInterface {
        void success(String name);
    }

    static native void rnu(String email, rnuCallback callback);

    interface supporterValuecallback {
        void callback(List<Supporter> supporters);
    }

    interface checkNameResult extends CheckNameResult, HttpHandlerInterface { }
    static native void checkName(String name, checkNameResult callback);
    /**
     * Reached only through changeName, which sets the reply callback first.
     */
    private native void changeToName(String name);

    static native String getEULAUrl();

    native String[] getZoneType(int id);

    native void followUser(int id);
    native void unFollowUser(int id);
    native void stopTurfing();
    native int myGroup();
    native int myLeague();
    native int[] medalsInDisplayOrder();
    native String[] getMedal(int id);
    native void clearTileCache();
    native void connect();
    native int totalGroupsInLeague(int league);
    native int numberOfFilledGroupsInLeague(int league);
    native int maxLeague();
    native void getHistory(byte historyType);
    protected native void cc();
    native int idByLeagueAndGroup(int league, int group);
    /**
     * Private, so locations reach native code only through updateLocation.
     */
    private native void setLocation(int[] coordinate, long timestamp, int speed, double accuracy, String provider);
    native void init();
    native void activateBackgroundMode();
    native void deActivateBackgroundMode();
    native int emailStatus();
    native void createNewGroup(String name);
    native void inviteUserToGroup(int groupId, int userId);
    native void acceptOrDeclineGroupInvite(int groupId, boolean accept);
    native void kickUserFromGroup(int groupId, int userId);
    native void leaveOrDeleteGroup(int groupId);
    native byte[] wardrobeImage(int id);
    native Cloth[][] allWardrobeClothes();
    native void putOnClothes(int[] clothes);
    native int[] myCurrentClothes();
    native void sendSponsorClickStatistic(int id);
    native long getCurrentTakeoverTime();
    static native String[] getSharedLicenses();
    native void sendUserViewStatistic(int id);
    native void sendZoneViewStatistic(int id);
    native void tapAtCoorinate(int x, int y, byte tap);
    native void sendChatMessage(String message, byte type);
    native long trackerSessionTime();
    native int trackerTakeoversThisSession();
    native int trackerRevisitsThisSession();
    native double trackerDistanceTraveledThisSession();
    native void teamsCodeCheck(String code, TeamsCodeCheckResult callback);
    native String teamsPage();
    native void teamsRegister(String email, String code, TeamsRegisterResult callback);
    native void setCameraPosition(int x, int y, double scale);
    native void setMapState(int mapState);
    native void find(String name);
    native long userId();
    native long serverTimeDiff();
    static native void sc(String email, scCallback callback);
    /**
     * Returns the handle that is kept in sharedPointer and later passed to destruct.
     */
    native long construct(float retinaMultiplier, TurfNativeListener listener);
    native void destruct(long ptr);
    native void disconnect();
    native void registerMail(String email, RegisterEmailResult callback);
    native void registerMailCode(String code, boolean disableBG, RegisterEmailResult callback);
    native void validateInAppPurchase(String receipt, InAppPurchaseResult callback);
    native byte[] zoneBitmap(int zoneId, double strokeMultiplier, int width, int[][] tiles, int excludeFillUserId, byte[] excludeFillRgb);
    native byte[] tile(int x, int y, byte zoom, boolean showZones, int mapHighlightMode, int[] highlightFromUsers);
    /**
     * Overload used by the public getToplist, which passes its from and to as callId and extent.
     */
    public native void getToplist(int toplist_id, int callId, int extent);
    /**
     * Reached only through the public getZonesByUser, which sets the callback first.
     */
    private native void getZonesByUser(int userId);
    native void suggestZone(String name, int[][] tiles);
    native void suggestZoneValidate(int[][] tiles);
    native void supporterValues();
}
