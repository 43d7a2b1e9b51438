/*
 * Exposes the Turf engine held in TurfShared to an Android app, mostly by forwarding calls and
 * converting engine results into Bitmaps, Medal, ZoneType and similar objects. Setup is static.
 * startRegistration sends unregistered users to TurfRegisterActivity under request code 414, and
 * the result comes back through onRegisterResult. startTurfService starts TurfForegroundService
 * and registers a local broadcast receiver. When the service broadcasts serviceCreated, the
 * receiver has the service create a Turf and hands it to the caller's TurfInstanceReadyListener.
 * The token and the email flag live in one private SharedPreferences file, while the service
 * Intent and the receiver are static and shared by every instance.
 */
package com.daldezo.turf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.IntStreams;

import org.json.JSONException;
import org.json.JSONObject;

public final class Turf {
    /**
     * Set by startRegistration from the calling activity. The service's notification opens this
     * class when tapped, so it must be non-null before the service is created.
     */
    static Class activityClass;

    public interface TurfInstanceReadyListener {
        void turfReady(Turf turf);
    }
    /**
     * Turns each local broadcast from the service back into a ServiceEvent by reading the "type"
     * string from the "turf-service-message" bundle, the same keys broadcastEvent writes. A name
     * that is not an enum constant makes valueOf throw.
     */
    private static class ServiceMessageReceiver extends BroadcastReceiver {
        private final TurfBroadcastReceiverListener listener;
        @Override
        public void onReceive(Context context, Intent intent) {
            final TurfForegroundService.ServiceEvent event = TurfForegroundService.ServiceEvent.valueOf(intent.getBundleExtra("turf-service-message").getString("type"));
            listener.onServiceMessage(event);
        }

        private ServiceMessageReceiver(TurfBroadcastReceiverListener listener) {
            this.listener = listener;
        }
    }

    interface TurfBroadcastReceiverListener {
        void onServiceMessage(TurfForegroundService.ServiceEvent event);
    }

    /**
     * Static so stopForegroundService and stop can end the service started by the last
     * startTurfService call, whichever instance calls them.
     */
    private static Intent serviceIntent;
    /**
     * Only one receiver is registered at a time, because startTurfService unregisters the previous
     * one before replacing it.
     */
    private static BroadcastReceiver messageReceiver;

    /**
     * Package-visible so TurfForegroundService can reach the engine and its listener directly.
     */
    final TurfShared shared;
    private final Context context;

    /**
     * Set to true only by TurfForegroundService when location tracking starts, and cleared by
     * stopTurfing.
     */
    protected boolean turfing;
    /**
     * Zero means the id has not been fetched yet; see getUserId.
     */
    private int cachedUserId;

    /**
     * Called by TurfForegroundService.createTurf with the application context. It passes the
     * screen density to the engine.
     */
    public Turf(Context context, final TurfListener listener) {
        this.context = context;
        // Stops any location listening left on a running service before this instance builds its
        // engine.
        releaseBackgroundMode();
        final float screenScale = context.getResources().getDisplayMetrics().density;
        // TurfShared runs the given callback when registration completes, which saves the email
        // flag to preferences.
        shared = new TurfShared(context, listener, () -> Turf.this.onRegistrationDone(context), screenScale);
    }

    private void saveRegistration(Context context) {
        // commit writes synchronously, so the flag is on disk before the registration callback
        // returns.
        getPreferences(context).edit().putBoolean("hasRegisteredEmail", hasRegisteredEmail()).commit();
    }

    /**
     * Builds a map from a flat array of alternating key and value entries, for example
     * {"a","x","b","y"} gives a→x and b→y. An odd length throws ArrayIndexOutOfBoundsException on
     * the last pair.
     */
    public static Map getLicenses() {
        final String[] licensesArray = TurfShared.getSharedLicenses();

        final Map licenses = new HashMap();

        for (int i = 0; i < licensesArray.length; i+=2) {
            licenses.put(licensesArray[i], licensesArray[i+1]);
        }
        return licenses;
    }

    /**
     * Call from the activity's onActivityResult. Only request code 414, the one startRegistration
     * uses, is handled, and any result other than RESULT_OK counts as a cancellation.
     */
    public static final synchronized void onRegisterResult(int requestCode, int resultCode, Intent data, TurfRegisterInterface registerInterface) {
        if(requestCode == 414) {
            if (resultCode == Activity.RESULT_OK) {
                registerInterface.onRegistered();
            } else {
                registerInterface.userCancelled();
            }
        }
    }

    /**
     * Reads a big-endian 32-bit int starting at index. The top byte stays signed so it carries the
     * sign, and the lower three are masked to 0..255; for example bytes 0,0,1,2 give 258.
     */
    private static int readInt(byte[] bytes, int index) {
        return  ((bytes[index] << 24) +
                ((bytes[index+1] & 0xff) << 16) +
                ((bytes[index+2] & 0xff) << 8) +
                (bytes[index+3] & 0xff));
    }

    /**
     * Returns null when the engine returns no bytes or when the bytes cannot fill the bitmap.
     */
    private Bitmap renderTile(int x, int y, int z, boolean showZones, int mapHighlightMode, int[] highlightedZones) {
        // z is cast to byte, so zoom values above 127 wrap to negative numbers.
        byte[] bytes = shared.getTile(x, y, (byte) z, showZones, mapHighlightMode, highlightedZones);
        if(bytes.length == 0) {
            Log.w("TileGenerator", "Empty bytearray, omitting bitmap creation.");
            return null;
        }
        // The tile side scales with screen density; at density 2.0 it is (int) 365.568 = 365
        // pixels, so the engine's array must hold 365*365*4 RGBA bytes.
        final int tileSize = (int) (context.getResources().getDisplayMetrics().density * 182.784f) ;
        return toBitmap(bytes, tileSize, tileSize);
    }

    /**
     * Unpacks Android's packed ARGB ints into R,G,B,A byte order, four bytes per pixel in row
     * order, which is the layout zoneBitmap receives for the ignore image.
     */
    private byte[] toRgbaBytes(Bitmap bitmap) {
        final byte[] bytes = new byte[bitmap.getWidth() * bitmap.getHeight() * 4];
        final int[] colors = new int[(bytes.length / 4)];

        bitmap.getPixels(colors, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        for(int i = 0; i < colors.length; i++) {
            bytes[i * 4] = (byte) Color.red(colors[i]);
            bytes[i * 4 + 1] = (byte) Color.green(colors[i]);
            bytes[i * 4 + 2] = (byte) Color.blue(colors[i]);
            bytes[i * 4 + 3] = (byte) Color.alpha(colors[i]);
        }

        return bytes;
    }

    /**
     * copyPixelsFromBuffer copies raw bytes into ARGB_8888 memory, which Android stores as R,G,B,A
     * per pixel, so the input must already be RGBA. A buffer that is too short throws, and the
     * method then returns null.
     */
    private static Bitmap toBitmap(byte[] bytes, int width, int height) {
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Buffer buffer = ByteBuffer.wrap(bytes, 0, bytes.length);
            bitmap.copyPixelsFromBuffer(buffer);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Asks the engine to draw a zone, either by id or from coordinate arrays. It can pass a bitmap
     * as its width plus RGBA bytes, or width 0 and empty bytes when there is none, and then
     * decodes the returned image. A null result, an empty result and any exception all give null.
     */
    private ZoneImage zoneImage(int zoneID, double scale, ZoneDisplayState zoneDisplayState, int[][] coordinates, Bitmap ignore) {
        try {
            final byte[] bytes;
            if (ignore != null) {
                bytes = shared.zoneBitmap(zoneID, scale, zoneDisplayState.getValue(), coordinates, ignore.getWidth(), toRgbaBytes(ignore));
            } else {
                bytes = shared.zoneBitmap(zoneID, scale, zoneDisplayState.getValue(), coordinates, 0, new byte[]{});
            }

            if (bytes == null) {
                return null;
            }

            if (bytes.length <= 0) {
                return null;
            }

            // header: width, height, position and size as big-endian ints, followed by RGBA pixels
            int width = readInt(bytes, 0);
            // Pixels start after the 24-byte header; a 2 by 1 image needs 24 + 8 = 32 bytes, and
            // pixel i's red byte sits at 24 + 4i.
            int height = readInt(bytes, 4);
            int[] position = new int[]{readInt(bytes, 8), readInt(bytes, 12)};
            int[] size = new int[]{readInt(bytes, 16), readInt(bytes, 20)};
            int[] pix = new int[(width * height)];
            int r, g, b, alpha;

            // Re-packs each RGBA quadruple into the ARGB int that Bitmap.createBitmap expects.
            for (int i = 0; i < pix.length; i++) {
                r = bytes[i * 4 + 24] & 0xff;
                g = bytes[i * 4 + 25] & 0xff;
                b = bytes[i * 4 + 26] & 0xff;
                alpha = bytes[i * 4 + 27] & 0xff;
                pix[i] = Color.argb(alpha, r, g, b);
            }
            return new ZoneImage(Bitmap.createBitmap(pix, width, height, Bitmap.Config.ARGB_8888), position, size);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns an empty string when no token has been saved.
     */
    static String getToken(Context context) {
        return getPreferences(context).getString("token", "");
    }

    /**
     * Synchronized on this instance. It does nothing when no service instance exists.
     */
    private synchronized void releaseBackgroundMode() {
        TurfForegroundService.getInstance().ifPresent(TurfForegroundService::stopLocationListening);
    }

    /**
     * Stops the service through the last stored Intent; the service argument is only there to fit
     * the ifPresent call.
     */
    private static void stopForegroundService(Context context, TurfForegroundService turfForegroundService) {
        if (Turf.serviceIntent != null) {
            context.stopService(Turf.serviceIntent);
        }
    }

    static void saveToken(Context context, String token) {
        getPreferences(context).edit().putString("token", token).commit();
    }

    /**
     * Acts only on serviceCreated, because by then onCreate has stored the instance that
     * notifyReady needs.
     */
    private static void onServiceEvent(TurfInstanceReadyListener turfInstanceReadyListener, TurfListener listener, TurfForegroundService.ServiceEvent event) {
        switch (event) {
            case serviceCreated:
                TurfForegroundService.getInstance().ifPresent(turfForegroundService -> notifyReady(turfInstanceReadyListener, listener, turfForegroundService));
                break;
            default:
                // do nothing
        }
    }

    /**
     * Records the activity class for the service notification. It then either opens registration,
     * whose result returns through onRegisterResult, or reports success at once when a token is
     * already stored.
     */
    public static synchronized void startRegistration(Activity activity, TurfRegisterInterface registerInterface) {
        if(activity == null || registerInterface == null) {
            throw new NullPointerException("You musn't provide null");
        }
        activityClass = activity.getClass();
        if(!isRegistered(activity)) {
            Intent intent = new Intent(activity, TurfRegisterActivity.class);
            activity.startActivityForResult(intent, 414);
        } else {
            registerInterface.onRegistered();
        }
    }

    /**
     * createTurf always returns a present Optional, so orElseThrow yields the new instance bound
     * to the service.
     */
    private static void notifyReady(TurfInstanceReadyListener turfInstanceReadyListener, TurfListener listener, TurfForegroundService turfForegroundService) {
        final Optional<Turf> turf = turfForegroundService.createTurf(listener);
        turfInstanceReadyListener.turfReady(turf.orElseThrow());
    }

    /**
     * The order matters: the previous receiver is removed and any running service is stopped
     * before the new receiver is registered, so a stale receiver cannot fire for the new service.
     * The Turf arrives later through turfInstanceReadyListener, once the service broadcasts
     * serviceCreated.
     */
    public static synchronized void startTurfService(Context context, TurfInstanceReadyListener turfInstanceReadyListener, TurfListener listener) {
        final Context localContext = context;
        if (Turf.messageReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(Turf.messageReceiver);
        }
        TurfForegroundService.getInstance().ifPresent(turfForegroundService -> stopForegroundService(localContext, turfForegroundService));
        Turf.messageReceiver = new ServiceMessageReceiver(event -> Turf.onServiceEvent(turfInstanceReadyListener, listener, event));
        LocalBroadcastManager.getInstance(context).registerReceiver(Turf.messageReceiver, new IntentFilter("turf-service-filter"));
        serviceIntent = new Intent(context, TurfForegroundService.class);
        // From Android O onward the service is started as a foreground service and must call
        // startForeground soon after, which TurfForegroundService.onCreate does.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    /**
     * A user counts as registered when the token key exists, even if its value is empty.
     */
    private static boolean isRegistered(Context context) {
        return getPreferences(context).contains("token");
    }

    private void onRegistrationDone(Context context) {
        saveRegistration(context);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("p_turf_shared_pref", Context.MODE_PRIVATE);
    }

    public void deactivateBackgroundMode() {
        shared.deActivateBackgroundMode();
    }

    /**
     * Zones are hidden and highlight mode is 0, with the given ids passed as the highlighted
     * zones.
     */
    public Bitmap getTileBitmap(int x, int y, int z, int[] ids) {
        return renderTile(x, y, z, false, 0, ids);
    }

    public void declineGroupInvite(int groupId) {
        shared.acceptOrDeclineGroupInvite(groupId, false);
    }

    public int getTotalGroupsInLeague(int league) {
        return shared.totalGroupsInLeague(league);
    }

    /**
     * Tears down in this order: location listening, the static receiver, the service, the turfing
     * state, then the engine reset.
     */
    public synchronized void stop() {
        releaseBackgroundMode();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(messageReceiver);
        if (serviceIntent != null) {
            context.stopService(serviceIntent);
        }
        stopTurfing();
        release();
    }

    public double getTrackerDistance() {
        return shared.trackerDistanceTraveledThisSession();
    }

    public void release() {
        shared.reset();
    }

    public int getTrackerRevisits() {
        return shared.trackerRevisitsThisSession();
    }

    public long getTrackerSessionTime() {
        return shared.trackerSessionTime();
    }

    public void followUser(int userId) {
        shared.followUser(userId);
    }

    public int getTrackerTakeovers() {
        return shared.trackerTakeoversThisSession();
    }

    public long getCurrentTakeoverTime() {
        return shared.getCurrentTakeoverTime();
    }

    public void unfollowUser(int userId) {
        shared.unFollowUser(userId);
    }

    /**
     * The engine returns four strings, and the first is parsed as an int; a non-numeric first
     * entry throws NumberFormatException.
     */
    public Medal getMedal(int id) {
        final String[] result = shared.getMedal(id);
        return new Medal(Integer.parseInt(result[0]), result[1], result[2], result[3]);
    }

    /**
     * Sends the receipt and signature as one JSON string. If building the JSON fails, the
     * callback's error method is called, provided a callback was given.
     */
    public void validateInAppPurchase(String receipt, String signature, InAppPurchaseResult inAppPurchaseResult) {
        JSONObject data = new JSONObject();
        try {
            data.put("receipt", receipt);
            data.put("signature", signature);
            shared.validateInAppPurchase(data.toString(), inAppPurchaseResult);
        } catch (JSONException e) {
            if(inAppPurchaseResult != null) {
                inAppPurchaseResult.error();
            }
        }
    }

    /**
     * Caches the engine's id after the first nonzero read, and the long is narrowed to int. An id
     * of 0 is fetched again on every call.
     */
    public int getUserId() {
        if(this.cachedUserId == 0) {
            this.cachedUserId = (int) shared.userId();
        }
        return this.cachedUserId;
    }

    public Bitmap getWardrobeImage(int c) {
        try {
            final byte[] bytes = shared.wardrobeImage(c);

            if (bytes == null) {
                return null;
            }

            if (bytes.length <= 0) {
                return null;
            }

            // header: width and height as big-endian ints, followed by RGBA pixels
            int width = readInt(bytes, 0);
            int height = readInt(bytes, 4);
            int[] pix = new int[(width * height)];
            int r, g, b, alpha;

            for (int i = 0; i < pix.length; i++) {
                r = bytes[i * 4 + 8] & 0xff;
                g = bytes[i * 4 + 9] & 0xff;
                b = bytes[i * 4 + 10] & 0xff;
                alpha = bytes[i * 4 + 11] & 0xff;
                pix[i] = Color.argb(alpha, r, g, b);
            }
            return Bitmap.createBitmap(pix, width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return null;
        }
    }

    public void requestHistory(byte historyType, Runnable callback) {
        shared.requestHistory(historyType, callback);
    }

    public ZoneImage getZoneBitmap(int zoneID, double scale, ZoneDisplayState zoneDisplayState, Bitmap bitmap) {
        return zoneImage(zoneID, scale, zoneDisplayState, new int[0][0], bitmap);
    }

    /**
     * Corrects the local clock by the engine's server offset; an offset of 1500 adds 1.5 seconds.
     */
    public long getServerTime() {
        return System.currentTimeMillis() + shared.serverTimeDiff();
    }

    public ZoneImage getZoneBitmapFromArrays(int[][] arrays, double scale, ZoneDisplayState zoneDisplayState, Bitmap bitmap) {
        return zoneImage(0, scale, zoneDisplayState, arrays, bitmap);
    }

    public void getToplist(int toplistId, int from, int to, ToplistResult toplistResult) {
        shared.getToplist(toplistId, from, to, toplistResult);
    }

    public ZoneType getZoneType(int id) {
        final String[] type = shared.getZoneType(id);
        return new ZoneType(Integer.parseInt(type[0]), type[1], type[2], type[3]);
    }

    public void getZonesByUser(int user, Runnable userZoneListener) {
        shared.getZonesByUser(user, userZoneListener);
    }

    /**
     * An engine status of 0 counts as registered. Otherwise the flag saved by saveRegistration
     * decides, and it defaults to false.
     */
    public boolean hasRegisteredEmail() {
        int emailStatus = shared.emailStatus();
        if(emailStatus == 0)
            return true;
        return getPreferences(context).getBoolean("hasRegisteredEmail", false);
    }

    public int idByLeagueAndGroup(int league, int group) {
        return shared.idByLeagueAndGroup(league, group);
    }

    public void inviteUserToGroup(int groupId, int userId) {
        shared.inviteUserToGroup(groupId, userId);
    }

    /**
     * Compares only with the cached id, which stays 0 until getUserId has run.
     */
    public boolean isCurrentUser(int userId) {
        return userId == this.cachedUserId;
    }

    public synchronized boolean isTurfing() {
        return turfing;
    }

    public void kickUserFromGroup(int groupId, int userId) {
        shared.kickUserFromGroup(groupId, userId);
    }

    public void leaveOrDeleteGroup(int group) {
        shared.leaveOrDeleteGroup(group);
    }

    public int getMaxLeague() {
        return shared.maxLeague();
    }

    /**
     * Builds Medal objects in the engine's display order, with one getMedal call per id.
     */
    public List getMedals() {
        return IntStreams.of(shared.medalsInDisplayOrder()).mapToObj(this::getMedal).collect(Collectors.toList());
    }

    public int[] getMyCurrentClothes() {
        return shared.myCurrentClothes();
    }

    public int getMyGroup() {
        return shared.myGroup();
    }

    public int getMyLeague() {
        return shared.myLeague();
    }

    public int getNumberOfFilledGroups(int league) {
        return shared.numberOfFilledGroupsInLeague(league);
    }

    public void putOnClothes(int[] ids) {
        shared.putOnClothes(ids);
    }

    public void findUser(String name, TurfSearchResult turfSearchResult) {
        shared.find(name, turfSearchResult);
    }

    public void sendChatMessage(String message, byte tab) {
        shared.sendChatMessage(message, tab);
    }

    public void sendSponsorClickStatistic(int id) {
        shared.sendSponsorClickStatistic(id);
    }

    public void sendUserViewStatistic(int id) {
        shared.sendUserViewStatistic(id);
    }

    public void sendZoneViewStatistic(int id) {
        shared.sendZoneViewStatistic(id);
    }

    /**
     * Expects geo[0] and geo[1] to hold the two coordinates, in the form the service produces
     * them, as microdegrees.
     */
    public void setCameraPosition(int[] geo, double zoomLevel) {
        shared.setCameraPosition(geo[0], geo[1], zoomLevel);
    }

    public void setMapState(MapHighlightMode state) {
        shared.setMapState(state.getValue());
    }

    /**
     * Returns true only when no email is registered and the engine reports status 1.
     */
    public boolean needsEmailVerification() {
        if(hasRegisteredEmail()) {
            return false;
        }
        return shared.emailStatus() == 1;
    }

    /**
     * Gives TurfRegisterActivity this instance and opens it in email-registration mode through the
     * "regEmailActivity" extra.
     */
    public void openEmailRegistration(Context context) {
        TurfRegisterActivity.setTurfRef(this);
        Intent intent = new Intent(context, TurfRegisterActivity.class);
        intent.putExtra("regEmailActivity", "yes");
        context.startActivity(intent);
    }

    /**
     * Requests location and network-state permissions through Dexter. If all are granted, it
     * clears any old listening and starts tracking on the running service, or calls onError when
     * there is no service instance. If any permission is denied, it reports whether one was
     * permanently denied.
     */
    public synchronized void startTurfing(Activity activity, final TurfingStartResult result) {
        Dexter.withContext(activity)
                .withPermissions(
                        "android.permission.ACCESS_COARSE_LOCATION",
                        "android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.ACCESS_NETWORK_STATE"
                ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {
                    releaseBackgroundMode();
                    TurfForegroundService.getInstance().ifPresentOrElse(turfForegroundService -> startTracking(result, turfForegroundService), result::onError);
                } else {
                    result.userDeniedLocationRequest(report.isAnyPermissionPermanentlyDenied());
                }
            }

            private static void startTracking(TurfingStartResult result, TurfForegroundService turfForegroundService) {
                turfForegroundService.startLocationTracking();
                result.onStarted();
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                permissionToken.continuePermissionRequest();
            }
        }).check();
    }

    public void acceptGroupInvite(int groupId) {
        shared.acceptOrDeclineGroupInvite(groupId, true);
    }

    /**
     * Returns early when not turfing, so the listener's onStoppedTurfing fires once per session.
     * The flag is cleared before the callbacks run.
     */
    public synchronized void stopTurfing() {
        if(!this.turfing) {
            return;
        }
        this.turfing = false;
        releaseBackgroundMode();
        shared.listener.onStoppedTurfing();
        shared.stopTurfing();
    }

    /**
     * Ignored while turfing, since tracking already runs then.
     */
    public void activateBackgroundMode() {
        if(isTurfing()) return;
        shared.activateBackgroundMode();
    }

    public void suggestZone(String name, int[][] coords, SuggestZoneResult result) {
        shared.suggestZone(name, coords, result);
    }

    public Cloth[][] getAllWardrobeClothes() {
        return shared.allWardrobeClothes();
    }

    public void suggestZoneValidate(int[][] coords, SuggestZoneResult suggestZoneResult) {
        shared.suggestZoneValidate(coords, suggestZoneResult);
    }

    /**
     * Adapts the engine's callback type to the caller's SupporterValuesResult.
     */
    public void getSupporterValues(SupporterValuesResult supporterValuesResult) {
        shared.fetchSupporterValues(new TurfShared.supporterValuecallback() {
            @Override
            public void callback(List list) {
                supporterValuesResult.done(list);
            }
        });
    }

    /**
     * zoom is cast to byte, so values above 127 wrap to negative numbers.
     */
    public void tapAtCoordinate(int[] coordinate, int zoom) {
        shared.tapAtCoorinate(coordinate[0], coordinate[1], (byte) zoom);
    }

    public void changeName(String newName, NameChangeResult nameChangeResult) {
        shared.changeName(newName, nameChangeResult);
    }

    public void checkTeamsCode(String code, final TeamsCodeCheckResult teamsCodeCheckResult) {
        shared.teamsCodeCheck(code, teamsCodeCheckResult);
    }

    public void clearTileCache() {
        shared.clearTileCache();
    }

    public String getTeamsPage() {
        return shared.teamsPage();
    }

    public synchronized void connect() {
        shared.connect();
    }

    public void registerTeam(String email, String code, final TeamsRegisterResult teamsRegisterResult) {
        shared.teamsRegister(email, code, teamsRegisterResult);
    }

    public void createGroup(String name) {
        shared.createNewGroup(name);
    }

    /**
     * Returns a plain tile, with zones hidden and no highlight.
     */
    public Bitmap getTileImage(int x, int y, int z) {
        return renderTile(x, y, z, false, 0, null);
    }

    /**
     * Returns the same tile with zones shown.
     */
    public Bitmap getTileBitmapAlt(int x, int y, int z) {
        return renderTile(x, y, z, true, 0, null);
    }
}
