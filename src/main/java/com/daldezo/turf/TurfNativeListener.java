/*
 * Declares the package-private callback set at the raw level, extending HttpHandlerInterface.
 * Names, descriptions, chat text and pixels arrive as byte arrays, and kinds and statuses arrive
 * as ints or Strings, where TurfListener uses Strings, enums and Bitmaps. Beyond the calls it
 * shares with TurfListener, it adds request result callbacks, toplist user rows, resource pixels,
 * supporter values, history results and ping. userCredentials is its only method that returns a
 * value, so an implementation must supply that String when asked.
 */
package com.daldezo.turf;

interface TurfNativeListener extends HttpHandlerInterface {
	void onMapType(int id);
	void onConnected();
	/**
	 * The error comes as a String here, while TurfListener.error takes a ConnectionStatus.
	 */
	void error(final String arg);
	void myPosition(final int[] position, final int nearTilesSize);
	void nearestZone(final int zoneId, final double distance);
	void insideZoneStatus(final String messageTitle, final int zoneId, final long value, final long max);
	void insideEventStatus(final String messageTitle, final int eventId);
	void onEnemyTookZone(final int zoneId, final int userId, final int groupId, final int[] pos);
	/**
	 * The visit type is a bare int and not an enum.
	 */
	void onZoneTakenOver(final int type, final int zoneId, final int userId, final int groupId, final int[] pos);
	void onZoneBlockEnded(final int zoneId);
	void onZoneDeleted(final int zoneId);
	void onZoneRevisitable(final int zoneId);
	void onEnemyTakoverTimeLeft(final int zoneId, final int userId, final long timeLeft, final long max);
	/**
	 * The zone name comes as a byte array, so it needs decoding before it can be shown as text.
	 */
	void onZone(final int id, final byte[] name, final int level, final int properties, final int icon, final int color, final short x, final short y, final long timeLeft, final long max,
			final int ownerId, final int[][] area);
	void onEvent(final long id, final String name, final long timeLeft, final long max, final byte[] description, final String url,
				 final String image, final int[] position, final int[][] area);
	void onSponsor(final int id, final String name, final String image, final String url);
	void onRegion(final int id, final int level, final String arg);
	void onMessage(final int type, final String messageTitle, final String messageBody);
	void onMessageWithUrl(final int type, final String messageTitle, final String messageBody, final String url);
	void onUserDisabledLocation(int userNumber);
	void onUserPosition(final int userNumber, final int[] position, final double accuracy);
	void getZonesByUserCallback();
	void sccCallback(final String request);
	/**
	 * Both lists of matches come as int arrays, whereas TurfSearchResult.onResult takes Lists of
	 * Integer.
	 */
	void findCallback(final int[] zoneIds, final int[] userIds);
	void usersOnline(final int[] userNumbers);
	void userConnected(final int userNumber);
	void userDisconnected(final int userNumber);
	/**
	 * Passes a resource id only, so no image is passed at this level.
	 */
	void onUserResource(int userNumber, final int resourceId);
	void onToplist(final int id, final int type, final int period, final int filter, final String url);
	/**
	 * Reports one row of toplist data per call, and it has no counterpart in TurfListener.
	 */
	void onToplistUser(final int id, final int number, final byte[] arg, final int level, final int rectId,
			final int score, final int matchesPlayed, final int dayScore, final int number2, final int matchesWon,
			final long number3, final int[] array, final int count);
	void onToplistDeleted(int id);
	void onNewMedal(int id);
	/**
	 * Chat text arrives as a byte array, while the TurfListener version receives a String.
	 */
	void onChatMessage(int userNumber, long groupTime, byte function, final byte[] message);
	void onOldChatMessage(int userNumber, long groupTime, byte function, final byte[] message);
	void onUser(int userNumber, final byte[] name, int level, int groupId,
				int flags, int score, int zones, int requests,
				int weeklyScore, long prison, int[] groups);
	void onUserSettings(int userNumber, int level, String flags, String settings);
	/**
	 * Supplies raw pixel bytes with their width and height, so the image dimensions travel
	 * together with the data.
	 */
	void onResource(int id, int width, int height, byte[] pixels);
	void onMapItem(long id, int type, int[] array, boolean onlySpectator);
	void onMapItemRemove(long id);
	void onMapMarkersShouldShow(boolean show);
	void onEventCountdownTimer(final String text, boolean clickable, int seconds);
	void onNewRoundStarted();
	void onForceClearTileCache();
	void onGPSBonusChange(boolean set);
	/**
	 * Passes four separate String arrays in a single call.
	 */
	void onSupporterValues(String[] names, String[] values, String[] extras, String[] imageUrls);
	void onGetHistoryDone(byte result);
	void onNewGroupInvitation(int groupId, int userNumber, String message);
	void ping(int time);
	/**
	 * The only non-void method in either listener interface, so an implementation has to return
	 * the credentials String.
	 */
	String userCredentials();
	void changeToNameCallback(int result);
	void getToplistCallback(int result);
	void suggestZoneCallback(int result);
	void onShowZoneDialog(int zoneId);
	void onSpectate(int userId);
	void onUnSpectate(int userId);
	void onUniqueZones(int[] zoneIds);
	void onUpdatedServerTime();
	void onShowDarkTileLayer(boolean showDarkTileLayer);
	void onStoppedTurfing();
}
