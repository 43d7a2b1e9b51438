/*
 * Declares the public callbacks for map, zone, event, region, user, chat, toplist and connection
 * updates, with values already given as enums, Strings and Bitmaps rather than raw codes and
 * bytes. Every method returns void, so an implementation only reacts to what it is told and cannot
 * hand data back. No required order of calls is declared here, so implementations should not
 * assume one.
 */
package com.daldezo.turf;

import android.graphics.Bitmap;

public interface TurfListener {
	void onMapType(MapType type);
	void onConnected();
	/**
	 * Takes a ConnectionStatus enum, where the matching error call in TurfNativeListener takes a
	 * String.
	 */
	void error(ConnectionStatus status);
	void myPosition(final int[] position, final int nearTilesSize);
	/**
	 * Counterpart of nearestZone in TurfNativeListener, with the same zone id and distance
	 * parameters.
	 */
	void closestZoneToMyLocation(final int zoneId, final double distance);
	/**
	 * The status arrives as an InsideZoneStatus enum, while the native version passes a message
	 * title String in that position.
	 */
	void insideZoneStatus(final InsideZoneStatus status, int zoneId, long value, long max);
	void insideEventStatus(final InsideEventStatus status, int eventId);
	void onEnemyTookZone(int zoneId, int userId, int groupId, int[] position);
	/**
	 * The visit kind is a ZoneVisitType here but a plain int type in the native interface.
	 */
	void onZoneTakenOver(ZoneVisitType type, int zoneId, int userId, int groupId, int[] position);
	void onZoneBlockEnded(int zoneId);
	void onZoneDeleted(int zoneId);
	void onZoneRevisitable(int zoneId);
	void onEnemyTakoverTimeLeft(int zoneId, int userId, long timeLeft, long max);
	/**
	 * The name is a String here, whereas the native onZone receives it as a byte array.
	 */
	void onZone(int id, String name, int level, int properties, int icon, int color, short x, short y, long timeLeft, long max,
			int ownerId, int[][] area);
	/**
	 * Only this version carries the highlight flag, which the native onEvent lacks, and its
	 * description is a String rather than bytes.
	 */
	void onEvent(long id, String name, long timeLeft, long max, String description, String url,
				 String image, int[] position, int[][] area, boolean highlight);
	void onSponsor(int id, String name, String image, String url);
	void onRegion(int id, int level, String name);
	void onMessage(int type, String title, String message);
	void onMessageWithUrl(int type, String title, String message, String url);
	void onUserDisabledLocation(int userNumber);
	void onUserPosition(int userNumber, int[] position, double accuracy);
	void usersOnline(final int[] userNumbers);
	void userConnected(final int userNumbers);
	void userDisconnected(final int userNumbers);
	/**
	 * Receives a finished Bitmap, while TurfNativeListener.onUserResource only passes a resource
	 * id.
	 */
	void onUserResource(int userNumber, final Bitmap bitmap);
	/**
	 * The game type is a ZoneGameType enum here, replacing the int type of the native toplist
	 * callback.
	 */
	void onToplist(final int id, final ZoneGameType type, final int period, final int toplistUserId, final String url);
	void onToplistDeleted(int id);
	void onNewMedal(int id);
	void onChatMessage(int userNumber, long groupTime, byte function, final String message);
	void onOldChatMessage(int userNumber, long groupTime, byte function, final String message);
	void onUser(int userNumber, final String name, int level, int groupId,
				int flags, int score, int zones, int requests,
				int weeklyScore, long prison, int[] groups);
	void onUserSettings(int userNumber, int level, String flags, String settings);
	/**
	 * Gets a position, a Bitmap and a cloud flag, unlike the native onMapItem, which gets an int
	 * type and an int array.
	 */
	void onMapItem(long id, int[] position, boolean onlySpectator, final Bitmap bitmap, boolean cloud);
	void onMapItemRemove(long id);
	void onMapMarkersShouldShow(boolean show);
	/**
	 * Has no counterpart in TurfNativeListener.
	 */
	void onNetworkStatus(ConnectionStatus status);
	void onEventCountdownTimer(final String text, boolean clickable, int seconds);
	void onNewRoundStarted();
	void onForceClearTileCache();
	void onGPSBonusChange(boolean set);
	void onNewGroupInvitation(int groupId, int userNumber, String message);
	void onShowZoneDialog(int zoneId);
	void onSpectate(int userId);
	void onUnSpectate(int userId);
	void onUniqueZones(int[] zoneIds);
	void onUpdatedServerTime();
	void onShowDarkTileLayer(boolean showDarkTileLayer);
	void onStoppedTurfing();
}
