/*
 * Receives game-engine callbacks as a TurfListener and forwards each one into the map fragment:
 * its zone repository, map state manager, toaster, meter, overlays and the shared event bus. Every
 * callback first checks the enabled flag, and dispose() clears that flag for good, so a disposed
 * listener ignores all later calls. Work that touches views or the map is wrapped in
 * activity.runIfVisible, while data updates run directly on the calling thread. Map item markers
 * live in a static map keyed by item id. Bitmap descriptors are cached by bitmap hash in
 * bitmapCache, which onUserResource and showMapItem share under a lock on the cache.
 */
package app.game;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.daldezo.turf.ConnectionStatus;
import com.daldezo.turf.InsideEventStatus;
import com.daldezo.turf.InsideZoneStatus;
import com.daldezo.turf.MapType;
import com.daldezo.turf.Turf;
import com.daldezo.turf.TurfListener;
import com.daldezo.turf.ZoneGameType;
import com.daldezo.turf.ZoneVisitType;
import com.daldezo.turf.android.activity.Splash;
import com.daldezo.turf.android.leagues.LeagueLeaguesListView;
import com.daldezo.turf.android.views.ChatView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;

import app.TurfMapFragment;

import app.dialog.GroupInviteDialog;
import app.dialog.LinkDialog;
import app.dialog.MedalDialog;
import app.dialog.ZoneTakeoverDialog;

import java.util.HashMap;
import java.util.Map;

import java8.util.function.Consumer;

import app.events.BusProvider;
import app.events.Badge;
import app.events.Sponsor;
import app.events.RankedItem;
import app.events.Team;
import app.events.Zone;
import app.events.MapTarget;

import app.events.ChatMessage;
import app.events.ChatHistoryEvent;
import app.events.FollowEvent;
import app.events.MessageExpiryEvent;

import app.dialogs.MapLayerType;
import app.dialogs.FormattedMessage;
import app.dialogs.AppUtils;
import app.dialogs.ZoneOverlay;
import app.dialogs.ZoneManager;

import se.turfwars.android.R;

@SuppressWarnings("ConstantConditions")
public class GameEventListener implements TurfListener {
  /**
   * Static, so markers live as long as the class, not the listener. dispose() clears them, since
   * they belong to the map of the fragment being disposed. Keys are boxed map item ids.
   */
  private static Map markers = new HashMap();
  /**
   * The fragment that every callback reaches into for repositories, managers, views and the
   * optional map and Turf.
   */
  private final TurfMapFragment activity;
  /**
   * Maps a bitmap's hashCode to the BitmapDescriptor built from it, so the same bitmap is not
   * converted again. It is read and written only while synchronized on itself, because
   * onUserResource and showMapItem both fill it, and dispose() empties it.
   */
  private final SparseArray bitmapCache = new SparseArray();
  /**
   * Only dispose() sets this to false and nothing sets it back, so once disposed, every public
   * callback returns at once.
   */
  private boolean enabled = true;

  public GameEventListener(TurfMapFragment activity) {
    this.activity = activity;
  }

  @Override
  public void closestZoneToMyLocation(int zoneId, double distance) {
    if (!enabled) return;

    // The tutorial target is only moved while the tutorial is showing; zone ids the repository
    // does not know are ignored.
    if (!activity.tutorial.isVisible()) return;
    Zone zone = activity.zoneRepository.getUnit(zoneId);
    if (zone == null) return;
    activity.tutorial.setTarget(AppUtils.toLatLng(zone.getCenter()));
  }

  @Override
  public void error(ConnectionStatus status) {
    if (!enabled) return;

    // Only these two statuses show a notice; any other status passes through the switch silently.
    switch (status) {
      case CONNECTION_ERROR:
        activity.toaster.postLongNotice(R.string.connection_error);
        break;
      case MOCK_LOCATION_ENABLED:
        activity.toaster.postLongNotice(R.string.gps_mock);
    }
  }

  @Override
  public void insideEventStatus(InsideEventStatus status, int eventId) {
    if (!enabled) return;

    activity.zoneEventHandler.onEventState(eventId, status);
  }

  @Override
  public void insideZoneStatus(final InsideZoneStatus status, final int zoneId,
                               final long startedAt, final long updatedAt) {
    if (!enabled) return;
    activity.runIfVisible(new Runnable() {
      public void run() {
        activity.meter.onZoneEvent(status, zoneId, startedAt, updatedAt);
        // The camera button stays visible for every status except LEFT.
        activity.setCameraButtonVisible(zoneId, status != InsideZoneStatus.LEFT);
      }
    });
  }

  @Override
  public void myPosition(final int[] latE6, int accuracyEmm) {
    if (!enabled) return;
    // With no active Turf the position is dropped.
    activity.activeTurfOptional.ifPresent(new Consumer() {public void accept(Object t) {
      final Turf turf = (Turf) t;
      storeOwnPosition(latE6, turf);
    }});
  }

private void storeOwnPosition(final int[] latE6, final Turf turf) {
  // The own position is stored as a route only while turfing, under the user's own id, just as
  // onUserPosition does for other users.
  if(turf.isTurfing()) {
    activity.mapStateManager.setRoute(turf.getUserId(), latE6);
  }
}

  @Override
  public void onChatMessage(int userId, long time, byte groupMessage, String msg) {
    if (!enabled) return;

    final Team p = activity.mapStateManager.getEntry(userId);
    // Messages from users with no map state entry are dropped completely, including from the chat
    // view.
    if (p == null) return;

    final ChatMessage cm = new ChatMessage(msg, time, p, groupMessage);
    ChatView.addChatMessage(activity.activity, cm);
    // The expiry event gets 2000 as its expiry value and is posted on the bus only when the
    // fragment is visible.
    final MessageExpiryEvent e = new MessageExpiryEvent(msg, 2000);
    activity.runIfVisible(new Runnable() { public void run() {postNotice(e);} });

    final String myNickName = activity.mapStateManager.getCurrentName();
    // A chat notification is raised only for other players' messages that contain the own
    // nickname, compared case-insensitively as a substring; for example the nickname "Ann" matches
    // "hi ANNa". The isEmpty check matters because contains("") is always true, so an empty
    // nickname would otherwise notify on every message.
    if (!p.isOwnedByMe()) {
      if (!myNickName.isEmpty() && msg.toLowerCase().contains(myNickName.toLowerCase())) {
        final FormattedMessage notificationMsg = new FormattedMessage(R.string.chat_notification_text, p.name);
        final FormattedMessage notificationContent = new FormattedMessage(R.string.chat_notification_content_text, p.name);
        activity.activity.notifyChat(notificationMsg, notificationContent, Splash.SoundChannel.NEW_MESSAGE);
        activity.miniMenuState.showChatNotification();
      }
    }
  }

  @Override
  public void onConnected() {
    if (!enabled) return;

    final Turf turf = activity.activeTurfOptional.orElse(null);
    // Without an active Turf neither the overlay nor the league toplist entry is set up.
    if (turf == null) return;
    activity.runIfVisible(new Runnable() { public void run() {enableOverlay();} });

    final int myLeague = turf.getMyLeague();
    final int leagueGroupId = turf.idByLeagueAndGroup(myLeague, turf.getMyGroup());
    // The league toplist entry is stored only for a positive id. It goes into the same map that
    // onToplist fills keyed by position, so a position equal to this id replaces it.
    if (leagueGroupId > 0) {
      activity.subscriptions.toplists.put(leagueGroupId, new RankedItem(leagueGroupId, ZoneGameType.League, -123132, Integer.MIN_VALUE,
                                                            LeagueLeaguesListView.getLeagueTitle(activity.getContext(), myLeague)));
    }
  }

  @Override
  public void onEnemyTakoverTimeLeft(final int userId, final int zoneId, final long startedAt, final long updatedAt) {
    if (!enabled) return;
    activity.runIfVisible(new Runnable() { public void run() {showTakeoverTimeLeft(userId, zoneId, startedAt, updatedAt);}});
  }

  @Override
  public void onEnemyTookZone(int zoneId, int newOwner, int oldOwner, int[] assistingUsers) {
    if (!enabled) return;

    final Zone z = activity.zoneRepository.getUnit(zoneId);
    if (z == null) return;
    final Turf turf = activity.activeTurfOptional.orElse(null);
    if (turf == null) return;

    // The loss notice is shown only when the current user was the previous owner; it names the new
    // owner when that player has a map state entry.
    if (oldOwner == turf.getUserId()) {
      final Team p = activity.mapStateManager.getEntry(newOwner);
      final FormattedMessage title = new FormattedMessage(R.string.zone_lost);
      final FormattedMessage msg = p != null ? new FormattedMessage(R.string.zone_n_lost_to, z.name, p.name)
                                             : new FormattedMessage(R.string.zone_n_lost, z.name);
      activity.activity.notifyChannel(title, msg, Splash.SoundChannel.ZONE_LOST, true);
    }
    // The overlay is updated for the new owner when that owner is active, otherwise for the old
    // owner with false; when neither is active, the overlay is not updated here.
    if (ZoneOverlay.isActive(newOwner)) ZoneOverlay.updateZone(zoneId, true, newOwner);
    else if (ZoneOverlay.isActive(oldOwner)) ZoneOverlay.updateZone(zoneId, false, oldOwner);
    // The zone object records its new owner before the overlay is ensured and the deferred turf
    // update is scheduled.
    z.capture(newOwner);
    ZoneOverlay.ensureZone(activity, zoneId);
    activity.updateTurfDeferred(zoneId);
  }

  @Override
  public void onEvent(long eventId, String type, long startAt, long endAt, String title,
                      String message, String extra, int[] lat, int[][] tileIds, boolean begins) {
    if (!enabled) return;
    activity.eventCountdown.createEvent(eventId, type, startAt, endAt, title, message, extra, lat, tileIds, begins);
  }

  @Override
  public void onEventCountdownTimer(String text, boolean show,
                                    int secondsLeft) {
  }

  @Override
  public void onForceClearTileCache() {
    if (!enabled) return;
    activity.runIfVisible(new Runnable() { public void run() {clearOverlay();} });
  }

  @Override
  public void onGPSBonusChange(boolean bonus) {
    if (!enabled) return;
    final Turf turf = activity.activeTurfOptional.orElse(null);
    if (turf == null) return;
    final FollowEvent e = new FollowEvent(activity.settings.isTurfOwned(activity.mapStateManager, turf), bonus);
    activity.runIfVisible(new Runnable() { public void run() {postGpsEvent(e);} });
  }

  @Override
  public void onMapItem(long mapItemId, int[] location, boolean plane, Bitmap b, boolean special) {
    if (!enabled) return;
    // Items without a bitmap are dropped, and special items are also dropped while zone stats are
    // dirty.
    if (b == null) return;
    if (activity.zoneRepository.isStatsDirty() && special) return;

    activity.runIfVisible(new Runnable() { public void run() {showMapItem(b, plane, mapItemId, location);} });
  }

  @Override
  public void onMapItemRemove(final long mapItemId) {
    if (!enabled) return;
    activity.runIfVisible(new Runnable() { public void run() {removeMapItem(mapItemId);}});
  }

  @Override
  public void onMapMarkersShouldShow(final boolean show) {
    if (!enabled) return;
    activity.runIfVisible(new Runnable() { public void run() {setMarkersVisible(show);}});
  }

  @Override
  public void onMapType(final MapType mt) {
    if (!enabled) return;
    activity.runIfVisible(new Runnable() { public void run() {changeMapType(mt);}});
  }

  @Override
  public void onMessage(int button, String title, String message) {
    if (!enabled) return;
    activity.toaster.showMessage(button, title, message);
  }

  @Override
  public void onMessageWithUrl(int button, String title, String message, String uri) {
    if (!enabled) return;
    // Any exception while building or showing the link dialog is swallowed, so it never reaches
    // the caller.
    try {
      new LinkDialog(activity, title, message, uri).showDialog();
    } catch (Exception e) {
    }
  }

  @Override
  public void onNetworkStatus(final ConnectionStatus networkStatus) {
    if (!enabled) return;
    activity.runIfVisible(new Runnable() { public void run() {updateNetworkStatus(networkStatus);} });
  }

  @Override
  public void onNewGroupInvitation(int groupId, int userId, String userName) {
    if (!enabled) return;
    // The group invite and medal dialogs are shown directly, not through runIfVisible.
    new GroupInviteDialog(activity, groupId, userId, userName).showDialog();
  }

  @Override
  public void onNewMedal(int medalId) {
    if (!enabled) return;
    new MedalDialog(activity, medalId).showDialog();
  }

  @Override
  public void onNewRoundStarted() {
    if (!enabled) return;
    activity.toaster.postNotice(R.string.toast_new_round_started);
    // A new round stops everything in the map state and refreshes all zones from the repository.
    activity.mapStateManager.stopAll();
    activity.zoneRepository.refreshUnits();
  }

  @Override
  public void onOldChatMessage(int userId, long time, byte groupMessage, String msg) {
    if (!enabled) return;

    final Team p = activity.mapStateManager.getEntry(userId);
    if (p == null) return;
    // History messages only go to the bus; unlike onChatMessage, they are not added to the chat
    // view and raise no notification.
    BusProvider.getBus().post(new ChatHistoryEvent(msg, time, p, groupMessage));
  }

  @Override
  public void onRegion(int id, int level, String name) {
    if (!enabled) return;
    activity.toaster.applyStatus(new Badge(id, level, name));
  }

  @Override
  public void onShowDarkTileLayer(final boolean show) {
    if (!enabled) return;
    activity.runIfVisible(new Runnable() { public void run() {setDarkTileLayer(show);}});
  }

  @Override
  public void onShowZoneDialog(int zoneId) {
    if (!enabled) return;
    final Zone zone = activity.zoneRepository.getUnit(zoneId);
    activity.runIfVisible(new Runnable() { public void run() {showZoneDialog(zone);}});
  }

  @Override
  public void onSpectate(int userId) {
    if (!enabled) return;
    final Team p = activity.mapStateManager.getEntry(userId);
    if (p == null) return;
    // The finished flag makes spectating count once per user, so a repeated onSpectate for the
    // same user leaves the counter unchanged.
    if (p.finished) return;
    p.finished = true;
    adjustSpectators(1);
  }

  @Override
  public void onSponsor(int retnum, String file, String txt1, String txt2) {
    if (!enabled) return;
    final Sponsor data = new Sponsor(retnum, file, txt1, txt2);
    activity.settings.cacheItem(data);
  }

  @Override
  public void onStoppedTurfing() {
    if (!enabled) return;
    final Turf turf = activity.activeTurfOptional.orElse(null);
    if (turf == null) return;
    removePlayer(activity.mapStateManager.getEntry(turf.getUserId()));
    activity.toaster.sendAction(new FormattedMessage(R.string.gps_deactivated), 0, (byte) 7);
    final FollowEvent e = new FollowEvent(activity.settings.isTurfOwned(activity.mapStateManager, turf), false);
    activity.runIfVisible(new Runnable() { public void run() {postGpsStopEvent(e);} });
  }

  @Override
  public void onToplist(int pos, ZoneGameType type, int typeId, int score, String title) {
    if (!enabled) return;
    final RankedItem rankedItem = new RankedItem(pos, type, typeId, score, title);
    // Toplist entries are keyed by position, so a position sent again replaces the earlier entry.
    activity.subscriptions.toplists.put(pos, rankedItem);
  }

  @Override
  public void onToplistDeleted(int pos) {
    if (!enabled) return;
    activity.subscriptions.toplists.remove(pos);
  }

  @Override
  public void onUnSpectate(int userId) {
    if (!enabled) return;
    // A user id of 0 resets the state: the updated flags are cleared and the counter is set to
    // zero, because a change of 0 resets it in updateSpectatorCount.
    if (userId == 0) {
      activity.mapStateManager.clearUpdatedFlags();
      adjustSpectators(0);
      return;
    }

    final Team p = activity.mapStateManager.getEntry(userId);
    if (p == null) return;
    // Only users currently marked finished are counted down, which mirrors the guard in
    // onSpectate.
    if (!p.finished) return;
    p.finished = false;
    adjustSpectators(-1);
  }

  @Override
  public void onUniqueZones(int[] indexes) {
    if (!enabled) return;
    ZoneManager.markAllTaken(indexes);
  }

  @Override
  public void onUpdatedServerTime() {
    if (!enabled) return;
    activity.eventCountdown.rescheduleAll();
  }

  @Override
  public void onUser(int userId, String userName, int avatarId, int lastActive, int shirtId, int hatId, int pantsId, int shoesId, int jacketId, long avatarUpdatedAt, int[] latE6) {
    if (!enabled) return;
    activity.mapStateManager.updateEntry(userId, lastActive, latE6, hatId, jacketId, shoesId, pantsId, shirtId, userName, avatarId, avatarUpdatedAt);
  }

  @Override
  public void onUserDisabledLocation(int playerId) {
    if (!enabled) return;
    // The user's spectator state is undone first, then the route and map overlays are removed.
    onUnSpectate(playerId);
    final Team p = activity.mapStateManager.getEntry(playerId);
    if (p == null) return;
    removePlayer(p);
  }

  @Override
  public void onUserPosition(final int userId, final int[] latE6, double accuracy) {
    if (!enabled) return;
    activity.mapStateManager.setRoute(userId, latE6);
  }

  @SuppressWarnings("MagicConstant")
  @Override
  public void onUserResource(int userId, Bitmap bitmap) {
    if (!enabled) return;
    if (bitmap == null) return;
    BitmapDescriptor b;
    // The lookup and insert happen under one lock, so two threads can't both build and store a
    // descriptor for the same hash.
    synchronized (bitmapCache) {
      b = (BitmapDescriptor) bitmapCache.get(bitmap.hashCode());
      if (b == null) {
        b = BitmapDescriptorFactory.fromBitmap(bitmap);
        bitmapCache.put(bitmap.hashCode(), b);
      }
    }
    activity.mapStateManager.setImage(userId, bitmap, b);
  }

  @SuppressWarnings("MagicConstant")
  @Override
  public void onUserSettings(int userId, int range, String eastEnd, String southWestEnd) {
    if (!enabled) return;
    activity.mapStateManager.setLocales(userId, range, AppUtils.findLocale(eastEnd), AppUtils.findLocale(southWestEnd));
  }

  @SuppressWarnings("MagicConstant")
  @Override
  public void onZone(final int zoneId, final String name, final int leader, final int immuneUntil, int index, int level,
                     short takeovers, short teamSize, long limit, long lastTakeover,
                     final int tutorial, int[][] p) {
    if (!enabled) return;
    activity.zoneRepository.updateUnit(zoneId, name, leader, immuneUntil, index, level, takeovers, teamSize, limit, lastTakeover, tutorial, p);
  }

  @Override
  public void onZoneBlockEnded(final int zoneId) {
    if (!enabled) return;
    // An ended block and a revisitable zone are handled the same way: the overlay is ensured and a
    // deferred turf update is scheduled.
    ZoneOverlay.ensureZone(activity, zoneId);
    activity.updateTurfDeferred(zoneId);
  }

  @Override
  public void onZoneDeleted(final int zoneId) {
    if (!enabled) return;
    activity.runIfVisible(new Runnable() { public void run() {deleteZone(zoneId);}});
  }

  @Override
  public void onZoneRevisitable(int zoneId) {
    if (!enabled) return;
    ZoneOverlay.ensureZone(activity, zoneId);
    activity.updateTurfDeferred(zoneId);
  }

  @Override
  public void onZoneTakenOver(ZoneVisitType how, int zoneId, int newOwner, int oldOwner, int[] assistingUsers) {
    if (!enabled) return;
    final Zone z = activity.zoneRepository.getUnit(zoneId);
    if (z == null) return;
    // Assisted takeovers skip the sound notification, the meter and the zone event; the rest of
    // the method still runs.
    if (how != ZoneVisitType.Assist) {
      activity.activity.notifyChat(new FormattedMessage(), new FormattedMessage(R.string.zone_taken), Splash.SoundChannel.ZONE_TAKEN);
      activity.meter.showZone(zoneId);
      final MessageExpiryEvent e = new MessageExpiryEvent(null, -1);
      activity.runIfVisible(new Runnable() { public void run() {postZoneEvent(e);} });
    }
    // While stats are dirty, the overlay is updated with true only when ZoneManager already marks
    // the zone taken. With clean stats it is always updated with false. Dirty stats for a zone not
    // marked taken leave the overlay alone.
    if (activity.zoneRepository.isStatsDirty() && ZoneManager.isTaken(zoneId)) ZoneOverlay.updateZone(zoneId, true, newOwner);
    else if (!activity.zoneRepository.isStatsDirty()) ZoneOverlay.updateZone(zoneId, false, newOwner);
    z.capture(newOwner);
    ZoneOverlay.ensureZone(activity, zoneId);
    activity.updateTurfDeferred(zoneId);
    // The takeover dialog is shown for every visit type, assists included.
    ZoneTakeoverDialog.showTakeover(activity, how, z, newOwner, oldOwner, assistingUsers);
  }

  @Override
  public void userConnected(final int userId) {
    if (!enabled) return;
    final Team p = activity.mapStateManager.getEntry(userId);
    if (p == null) return;
    p.highlighted = true;
  }

  @Override
  public void userDisconnected(int userId) {
    if (!enabled) return;
    // A disconnect undoes spectating like onUserDisabledLocation does, and also clears the online
    // highlight before removing the player.
    onUnSpectate(userId);
    final Team p = activity.mapStateManager.getEntry(userId);
    if (p == null) return;
    p.highlighted = false;
    removePlayer(p);
  }

  /**
   * Marks everyone offline first, then highlights only the listed ids. Ids with no known player are
   * skipped.
   */
  @Override
  public void usersOnline(int[] userIds) {
    if (!enabled) return;
    activity.mapStateManager.clearCurrentFlags();
    for (final int i : userIds) {
      final Team p = activity.mapStateManager.getEntry(i);
      if (p != null) p.highlighted = true;
    }
  }

  /**
   * Public so other code can change the counter; the change is applied on the UI side through
   * runIfVisible.
   */
  public void adjustSpectators(final int change) {
    if (!enabled) return;
    activity.runIfVisible(new Runnable() { public void run() {refreshSpectators(change);} });
  }

  private void refreshSpectators(final int change) {
    // Nothing happens when the spectators view can't be found.
    activity
      .findViewOptional(R.id.spectators)
      .map(GameEventListener::asTextView)
      .ifPresent(v -> updateSpectatorCount(change, v));
  }

  private static TextView asTextView(View v) {
    return (TextView) v;
  }

  /**
   * Reads the current number from the view text, clamps it at zero, then adds the change. For
   * example, "3" with -1 gives 2, and "1" with -1 gives 0, which hides the layout. Any parse or
   * cast failure is swallowed and leaves the text as it was.
   */
  private void updateSpectatorCount(int change, TextView t) {
    try {
      final String s = (String) t.getText();
      int n = Integer.parseInt(s);
      if (n <= 0) n = 0;
      // a change of zero resets the counter
      if (change != 0) n += change;
      else n = 0;

      t.setText("" + n);
      // Show and hide are decided from the old text s, not the clamped value, so the layout
      // animates only when the count moves between zero and non-zero.
      if (Integer.parseInt(s) == 0 && n != 0) {
        activity.showViewAnimated(R.id.spectators_layout, R.anim.push_left_in);
      } else if (Integer.parseInt(s) != 0 && n == 0) {
        activity.hideViewAnimated(R.id.spectators_layout, R.anim.push_left_out);
      }
    } catch (Exception e) {
    }
  }

  /**
   * After this, every callback is ignored. The static map of markers is emptied.
   */
  public void dispose() {
    // The flag is cleared first, so callbacks arriving during disposal don't fill the marker map
    // or the cache again.
    enabled = false;
    markers.clear();
    synchronized (bitmapCache) {
      bitmapCache.clear();
    }
  }


  /** Remove the marker of a map item.
   * @param mapItemId the map item id
   */
  private void removeMapItem(final long mapItemId) {
    // An unknown id returns null from remove and is a no-op; a known marker is taken off the map
    // as well as out of the static map.
    final Marker m = (Marker) markers.remove(mapItemId);
    if(m != null) m.remove();
  }

  /** Update or create the marker of a map item.
   * @param b map item image
   * @param plane whether the marker lies flat on the map
   * @param mapItemId the map item id
   * @param location map item location
   */
  private void showMapItem(Bitmap b, boolean plane, long mapItemId, int[] location) {
    BitmapDescriptor icon;
    synchronized (bitmapCache) {
      icon = (BitmapDescriptor) bitmapCache.get(b.hashCode());
      if (icon == null) {
        icon = BitmapDescriptorFactory.fromBitmap(b);
        bitmapCache.put(b.hashCode(), icon);
      }
    }

    // Flat and upright items use different layer z-indexes, so flat items are drawn in their own
    // layer.
    final float zIndex = plane ? MapLayerType.MAP_ITEM_FLAT.getZIndex() : MapLayerType.MAP_ITEM_NOT_FLAT.getZIndex();
    Marker mapMarker = (Marker) markers.get(mapItemId);
    // An existing marker is updated in place instead of being replaced, so the static map keeps a
    // single marker per id.
    if (mapMarker != null) {
      mapMarker.setIcon(icon);
      mapMarker.setFlat(plane);
      mapMarker.setPosition(AppUtils.toLatLng(location));
      mapMarker.setZIndex(zIndex);
    } else {
      MarkerOptions markerOption = new MarkerOptions()
        .icon(icon)
        .flat(plane)
        .anchor(0.5f, 0.5f)
        .position(AppUtils.toLatLng(location))
        .zIndex(zIndex);
      // A marker is created only when the map is present; otherwise nothing is recorded, and a
      // later showMapItem for the same id creates it.
      activity.mapOptional.ifPresent(new Consumer() { public void accept(Object t) {addMarker(mapItemId, markerOption, (GoogleMap) t);} });
    }
  }

  private static void addMarker(final long mapItemId, MarkerOptions markerOption, GoogleMap m) {
    // Stores the marker returned by the map under the item id, so later updates and removeMapItem
    // can find it.
    markers.put(mapItemId, m.addMarker(markerOption));
  }

  private void changeMapType(final MapType mt) {
    activity.mapOptional.ifPresent(new Consumer() { public void accept(Object t) { applyMapType(mt, (GoogleMap) t); } });
  }

  private static void applyMapType(MapType mt, GoogleMap m) {
    // Only these three map types change the map; any other value leaves it as it is.
    switch (mt) {
    case Hybrid:
      m.setMapType(GoogleMap.MAP_TYPE_HYBRID);
      break;
    case Normal:
      m.setMapType(GoogleMap.MAP_TYPE_NORMAL);
      break;
    case Satellite:
      m.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
      break;
    }
  }

  private void setMarkersVisible(final boolean show) {
    final Iterable<Team> players = activity.mapStateManager.getVisibleEntries();
    // Null entries and the user's own entry are skipped; only each other player's secondary icon
    // is shown or hidden.
    for (final Team p: players) {
      if (p == null) continue;
      if (p.isOwnedByMe()) continue;
      if (p.secondaryIcon != null) p.secondaryIcon.setVisible(show);
    }
  }

  private void updateNetworkStatus(final ConnectionStatus status) {
    final android.widget.ImageView view = (android.widget.ImageView) activity.findViewOptional(R.id.connectionStatusView).orElse(null);
    if (view == null) return;
    // OK stops the pulse and hides the indicator. SLOW shows yellow and any other status shows
    // red, both with the pulsing animation.
    if (status == ConnectionStatus.NETWORK_STATUS_OK) {
      view.clearAnimation();
      view.setVisibility(View.GONE);
    } else {
      if (status == ConnectionStatus.NETWORK_STATUS_SLOW) view.setImageResource(R.drawable.connection_yellow);
      else view.setImageResource(R.drawable.connection_red);
      view.startAnimation(AnimationUtils.loadAnimation(activity.activity, R.anim.connection_status_pulse));
      view.setVisibility(View.VISIBLE);
    }
  }

  private void setDarkTileLayer(final boolean show) {
    activity.darkTileOverlay.setVisible(show);
  }

  private void showZoneDialog(final Zone zone) {
    // The zones are reset even when the zone is null or can't be opened.
    ZoneOverlay.resetZones(activity);
    if (zone == null) return;
    if (!activity.zoneRepository.canOpen(zone)) return;
    // The target posted on the bus carries openZone as its callback, so the conflict dialog is
    // opened through the map target, not directly here.
    final MapTarget target = new MapTarget(AppUtils.toLatLng(zone.getCenter()), 10, new Runnable() { public void run() {openZone(zone);} }, null);
    BusProvider.getBus().post(target);
  }

  private void openZone(final Zone zone) {
    activity.zoneRepository.showConflictDialog(zone);
  }

  private void enableOverlay() {
    activity.markerTileOverlay.setVisible(true);
  }

  private void clearOverlay() {
    activity.markerTileOverlay.clearTileCache();
  }

  private void deleteZone(final int zoneId) {
    activity.zoneRepository.removeUnit(zoneId);
    ZoneOverlay.removeZone(zoneId);
  }

  private void showTakeoverTimeLeft(final int zoneId, final int limit, final long l, final long millis) {
    activity.meter.updateMeter(zoneId, limit, l, millis);
  }

  private void removePlayer(final Team p) {
    if (p == null) return;
    // The route is cleared before the overlays are released asynchronously.
    p.setRoute(null);
    activity.mapStateManager.releaseOverlaysAsync(p);
  }

  /**
   * Each of these bus helpers is static and is called from a runIfVisible runnable, so the event
   * is posted only when the fragment is visible.
   */
  private static void postNotice(MessageExpiryEvent e) {
    BusProvider.getBus().post(e);
  }

  private static void postGpsEvent(FollowEvent event) {
    BusProvider.getBus().post(event);
  }

  private static void postGpsStopEvent(FollowEvent event) {
    BusProvider.getBus().post(event);
  }

  private static void postZoneEvent(MessageExpiryEvent e) {
    BusProvider.getBus().post(e);
  }
}
