/*
 * Runs the game map screen: it takes settings and display data from the activity in onCreate,
 * builds its helper controllers in onActivityCreated, then waits for the map, whose onMapReady
 * configures it, adds two hidden tile overlays and starts the game service. The service callback
 * stores the Turf, and most map handlers go through turfWithMap, which yields a value only when
 * both the map and the Turf exist, so those handlers do nothing until both are ready. The camera
 * is written to settings on pause, on exit and before finishing, and read back when the map
 * becomes ready. The resumed flag decides whether views animate, and onResume drains actions
 * queued through enqueueUiAction. onDestroyView unregisters from the event bus and releases
 * timers, markers, zones, the Turf and the game listener.
 */
package app;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;

import android.app.NotificationManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.daldezo.turf.MapHighlightMode;
import com.daldezo.turf.Turf;
import com.daldezo.turf.TurfingStartResult;
import com.daldezo.turf.android.activity.Splash;
import com.daldezo.turf.android.tools.TimerRegistry;
import com.daldezo.turf.android.tools.TurfTouchableSupportMapFragment;
import com.daldezo.turf.android.tools.ZoneMeterController;
import com.daldezo.turf.android.views.ChatView;
import com.daldezo.turf.android.views.CompassView;
import com.daldezo.turf.android.views.StatusView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.karumi.dexter.Dexter;
import com.squareup.otto.Subscribe;

import app.game.GameEventListener;
import app.game.ImageCache;

import app.dialog.ExitConfirmDialog;
import app.dialog.GpsEnableDialog;
import app.dialog.GpsSettingsDialog;
import app.dialog.SearchDialog;
import app.dialog.SearchResultDialog;
import app.dialog.UserDialog;

import app.dialogs.AppUtils;
import app.dialogs.CameraController;
import app.dialogs.CompassController;
import app.dialogs.EventAreaOverlay;
import app.dialogs.EventCountdown;
import app.dialogs.FormattedMessage;
import app.dialogs.ImageViewPool;
import app.dialogs.MainMenuController;
import app.dialogs.MapLayerType;
import app.dialogs.MessageDispatcher;
import app.dialogs.NearestZoneArrow;
import app.dialogs.StatusTracker;
import app.dialogs.TurfMarkerManager;
import app.dialogs.TurfSelection;
import app.dialogs.ZoneManager;
import app.dialogs.ZoneOverlay;

import app.events.BusProvider;
import app.events.CameraState;
import app.events.MapTarget;
import app.events.Notification;
import app.events.Team;
import app.events.Zone;
import app.events.ZoneSuggester;

import app.animation.ViewAnimationListener;

import app.events.FollowEvent;
import app.events.MapUpdateEvent;
import app.events.MessageExpiryEvent;
import app.events.ShowEventAreaEvent;

import app.subscriptions.SubscriptionBag;

import com.google.android.gms.maps.CameraUpdateFactory;

import java8.util.Optional;
import java8.util.function.Consumer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import se.turfwars.android.R;

public class TurfMapFragment extends Fragment implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnCameraMoveListener, OnMapReadyCallback, GoogleMap.OnMapClickListener {

    /**
     * The controllers from here through mapStateManager, plus miniMenuState, are created in
     * onActivityCreated; meter and the view fields after super.onActivityCreated;
     * compassController, edgeMarkers and tutorial only in onMapReady, so those three stay null
     * until the map is ready.
     */
    public ZoneSuggester suggester;
    public CameraController cameraTracker;
    public ZoneManager zoneRepository;
    public EventAreaOverlay zoneEventHandler;
    public EventCountdown eventCountdown;
    public StatusTracker statusTracker;
    public MessageDispatcher toaster;
    public TurfSelection turfActions;
    public TurfMarkerManager mapStateManager;
    public ZoneMeterController meter;
    public StatusView ownStatusView;
    public StatusView enemyStatusView;
    private View cameraButton;
    private ImageButton snapButton;
    public MainMenuController miniMenuState;
    public CompassController compassController;
    public ImageViewPool edgeMarkers;
    public NearestZoneArrow tutorial;
    /**
     * Taken from the activity in onCreate and read and written by byte key; keys 0, 1 and 2 hold
     * the saved camera latitude, longitude and zoom as integers.
     */
    public ImageCache settings;
    public Splash activity;
    public Resources resources;
    public DisplayMetrics displayMetrics;
    /**
     * Both overlays are added hidden in onMapReady, and any previous overlay is removed before a
     * new one replaces it.
     */
    public TileOverlay markerTileOverlay;
    public TileOverlay darkTileOverlay;
    /**
     * mapOptional is filled at the start of onMapReady and activeTurfOptional in onTurfReady, so
     * code reading either goes through ifPresent, map or turfWithMap.
     */
    public Optional<GoogleMap> mapOptional = Optional.empty();
    public Optional<Turf> activeTurfOptional = Optional.empty();

    private TurfTouchableSupportMapFragment mapFragment;
    /**
     * Starts true; onPause clears it and onResume sets it again. While it is false,
     * showViewWithListener and hideViewWithListener skip the animation and finish at once.
     */
    private boolean resumed = true;
    public final SubscriptionBag subscriptions = new SubscriptionBag();
    public final TimerRegistry timers = new TimerRegistry();
    /**
     * FIFO queue drained in onResume; ArrayDeque rejects null, so a null runnable cannot be
     * queued.
     */
    private final Queue<Runnable> pendingActions = new ArrayDeque<>();
    private GameEventListener gameListener;

    /**
     * Sets one of the two opposing window flags and clears the other, so the window does not hold
     * both at the same time.
     */
    public static void setFullscreen(boolean fullscreen, Window window) {
        if (fullscreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private void finishActivity() {
        activity.finish();
    }

    /**
     * Asks the Turf to start turfing and reacts to each outcome through the callback below.
     */
    private void startTurfing(final Turf turf) {
        turf.startTurfing(TurfMapFragment.this.activity, new TurfingStartResult() {
            // Calls the outer method again with the same Turf, so each non-permanent denial can
            // start a fresh attempt.
            private void retryStart(Turf turf) {
                startTurfing(turf);
            }

            @Override
            public void onError() {
                // Only logged: the snap button icon is left as it was and no retry follows.
                Log.w("TUrf", "Start turfing error");
            }

            @Override
            public void onStarted() {
                // The started icon depends on whether settings report this turf as owned for the
                // marker manager, picking the _s variant if so.
                if (TurfMapFragment.this.settings.isTurfOwned(TurfMapFragment.this.mapStateManager, turf)) {
                    TurfMapFragment.this.snapButton.setImageResource(R.drawable.gps_activate_s);
                } else {
                    TurfMapFragment.this.snapButton.setImageResource(R.drawable.gps_activate);
                }
                TurfMapFragment.this.toaster.sendAction(new FormattedMessage(R.string.gps_activated), 0, (byte) 7);
            }

            @Override
            public void userDeniedLocationRequest(boolean permanent) {
                // A permanent denial opens the settings dialog with no retry; a temporary one
                // opens the enable dialog, whose action retries the start.
                if (permanent) {
                    new GpsSettingsDialog(TurfMapFragment.this).showDialog();
                } else {
                    new GpsEnableDialog(TurfMapFragment.this, () -> retryStart(turf)).showDialog();
                }
            }
        });
    }

    private void onZoomInClick(View view) {
        mapOptional.ifPresent(this::zoomIn);
    }

    private void onZoomOutClick(View view) {
        mapOptional.ifPresent(this::zoomOut);
    }

    /**
     * Every lookup here uses orElseThrow, so each id must exist in the layout, and snapButton must
     * already be assigned because its listeners are set on the field directly.
     */
    private void setupButtons() {
        findViewOptional(R.id.zoom_in).orElseThrow().setOnClickListener(v -> onZoomInClick(v));
        findViewOptional(R.id.zoom_out).orElseThrow().setOnClickListener(v -> onZoomOutClick(v));
        snapButton.setOnLongClickListener(v -> onSnapLongClick(v));
        snapButton.setOnClickListener(v -> onSnapClick(v));
        findViewOptional(R.id.enemybutton_info).orElseThrow().setOnClickListener(v -> onEnemyInfoClick(v));
        findViewOptional(R.id.enemybutton_close).orElseThrow().setOnClickListener(v -> onCloseEnemyClick(v));
        findViewOptional(R.id.spectators_layout).orElseThrow().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spectators list is built from the ids currently selected in the marker
                // manager, with null as the third argument.
                new SearchResultDialog(TurfMapFragment.this, resources.getString(R.string.spectators), null, TurfMapFragment.this.mapStateManager.getSelectedIds()).showDialog();
            }
        });
        findViewOptional(R.id.suggest_clear).orElseThrow().setOnClickListener(v -> onSuggestClearClick(v));
        findViewOptional(R.id.suggest).orElseThrow().setOnClickListener(v -> onSuggestClick(v));
        findViewOptional(R.id.compassView).orElseThrow().setOnClickListener(v -> onCompassClick(v));
        findViewOptional(R.id.miniMenu).orElseThrow().setOnClickListener(v -> onMiniMenuClick(v));
    }

    private void onCloseEnemyClick(View view) {
        this.turfActions.deselect();
    }

    private void onEnemyInfoClick(View view) {
        new UserDialog(this, this.turfActions.getSelectedId()).showDialog();
    }

    /**
     * Returns TRUE only when a Turf exists and was turfing; with no Turf, or one that is not
     * turfing, FALSE leaves the long press unconsumed.
     */
    private boolean onSnapLongClick(View view) {
        return this.activeTurfOptional.map(TurfMapFragment.this::stopTurfIfActive).orElse(Boolean.FALSE);
    }

    private void onSnapClick(View view) {
        this.activeTurfOptional.ifPresent(this::toggleTurfing);
    }

    private void onCompassClick(View view) {
        mapOptional.ifPresent(this::updateCompass);
    }

    private void onMiniMenuClick(View view) {
        // Passing the negation of the current state makes each click flip the menu.
        miniMenuState.toggleMenu(!miniMenuState.isExpanded());
    }

    private void onSuggestClearClick(View view) {
        this.suggester.cancelSuggestion();
    }

    private void onSuggestClick(View view) {
        // The help is shown only when validateZone(false) accepts the current zone.
        if (this.suggester.validateZone(false)) {
            this.suggester.showHelp();
        }
    }

    @Override
    public void onPause() {
        // The camera is saved and the Turf switched to background mode before resumed is cleared
        // and the superclass is told.
        mapOptional.ifPresent(this::saveCameraState);
        activeTurfOptional.ifPresent(Turf::activateBackgroundMode);
        this.resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        // The countdown view is hidden on every resume, so a countdown shown earlier does not
        // survive a pause.
        findViewOptional(R.id.countdown_layout).orElseThrow().setVisibility(View.GONE);
        ((NotificationManager) getSystemServiceByName("notification")).cancel(2);
        // resumed is set before queued actions run, so views they show or hide are animated
        // instead of switched at once.
        this.resumed = true;
        activeTurfOptional.ifPresent(Turf::deactivateBackgroundMode);
        super.onResume();
        // Marker state held in memory is redrawn on the map, if the map is ready, before queued
        // actions run.
        mapOptional.ifPresent(this::restoreInMemoryZones);
        // Polling continues until the queue is empty, so an action queued by another action during
        // this loop also runs in the same pass.
        while (true) {
            Runnable pendingAction = this.pendingActions.poll();
            if (pendingAction != null) {
                pendingAction.run();
            } else {
                return;
            }
        }
    }

    /**
     * The controllers are created before super.onActivityCreated. The view lookups after it use orElseThrow, so
     * each id must exist in the inflated layout.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        this.suggester = new ZoneSuggester(this);
        this.cameraTracker = new CameraController(this);
        this.zoneRepository = new ZoneManager(this);
        this.zoneEventHandler = new EventAreaOverlay(this);
        this.eventCountdown = new EventCountdown(this);
        this.statusTracker = new StatusTracker(this);
        this.toaster = new MessageDispatcher(this);
        this.turfActions = new TurfSelection(this);
        this.mapStateManager = new TurfMarkerManager(this);
        this.miniMenuState = new MainMenuController(this);
        super.onActivityCreated(bundle);
        // These lookups need the inflated view, so they come after the superclass call, and
        // setupButtons relies on snapButton being set here.
        this.meter = new ZoneMeterController(this, findViewOptional(R.id.meterView).orElseThrow());
        this.ownStatusView = (StatusView) findViewOptional(R.id.statusView).orElseThrow();
        this.enemyStatusView = (StatusView) findViewOptional(R.id.statusViewEnemy).orElseThrow();
        this.cameraButton = findViewOptional(R.id.cameraButton).orElseThrow();
        this.snapButton = (ImageButton) findViewOptional(R.id.snap).orElseThrow();
        this.zoneRepository.clearUnits();
        setupButtons();
        ChatView.resetMessages(this, (byte) 7);
        // The map lives in a child fragment found by id; getMapAsync later calls onMapReady, which
        // is where mapOptional gets its value.
        this.mapFragment = (TurfTouchableSupportMapFragment) getChildManager().findFragmentById(R.id.map);
        this.mapFragment.getMapAsync(this);
    }

    /**
     * Returns true for each key it handles, including SELECT, which is consumed with no action,
     * and false for any other key so the caller can pass it on.
     */
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_BUTTON_X:
                // Hands the current camera target to cameraTracker.handleTap as if it had been
                // tapped; nothing is written to settings here.
                mapOptional.ifPresent(TurfMapFragment.this::saveCameraPosition);
                return true;

            case KeyEvent.KEYCODE_BUTTON_R1:
                mapOptional.ifPresent(this::zoomIn);
                return true;
            case KeyEvent.KEYCODE_BUTTON_L1:
                mapOptional.ifPresent(this::zoomOut);
                return true;
            case KeyEvent.KEYCODE_SEARCH:
                new SearchDialog(this).showDialog();
                return true;
            case KeyEvent.KEYCODE_BUTTON_START:
            // An active suggestion is stopped before the menu toggles, so opening the menu never
            // leaves suggestion mode running.
            case KeyEvent.KEYCODE_MENU:
                if (suggester.suggesting) {
                    suggester.stopSuggesting();
                }
                miniMenuState.toggleMenu(!miniMenuState.isExpanded());
                return true;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                return true;
            // Back unwinds one layer per press: the expanded menu first, then an active
            // suggestion, and only when neither is open does it clear the selection and show the
            // exit confirmation.
            case KeyEvent.KEYCODE_BACK:
                if (miniMenuState.isExpanded()) {
                    miniMenuState.toggleMenu(false);
                    return true;
                }
                if (suggester.suggesting) {
                    suggester.stopSuggesting();
                    return true;
                }
                turfActions.deselect();
                showExitDialog();
                return true;
            default:
                return false;
        }
    }

    /**
     * No key-up handling; each key-up is left to the caller.
     */
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Adds one marker per stored MarkerOptions and collects the returned Marker handles in list,
     * in the same order.
     */
    private static void addMarkers(ZoneOverlay zonePaintData, List<Marker> list, GoogleMap googleMap) {
        for (MarkerOptions options : zonePaintData.markerOptions) {
            list.add(googleMap.addMarker(options));
        }
    }

    /**
     * Decides whether to rebuild, refresh or leave a zone's overlay. zonePaintData.builtZoom holds
     * the camera zoom the ground overlay was last built at, so wasFaded is the state at that build
     * and isFaded the state now. For example, with zoomLevel 14, a stored 15 and a camera at 13,
     * the zoom has crossed back below the threshold. Nothing happens when the zone has no vertices
     * or no paint data.
     */
    public void updateOverlay(Turf turf, GoogleMap googleMap, Zone polygonBase, float cameraZoom) {
        ZoneOverlay zonePaintData = ZoneOverlay.getZone(polygonBase.id);
        if (polygonBase.vertices != null && zonePaintData != null) {
            // Faded means strictly above the zone's zoomLevel; equality counts as not faded, e.g.
            // a camera at 14 with zoomLevel 14 gives isFaded false.
            boolean wasFaded = zonePaintData.builtZoom > polygonBase.zoomLevel;
            boolean isFaded = cameraZoom > polygonBase.zoomLevel;
            // With overlays already present, the four combinations of wasFaded and isFaded pick
            // the work; when the zone is not visible and the faded state did not change, the final
            // else leaves it untouched.
            if (zonePaintData.hasOverlays()) {
                if (wasFaded && isFaded && zonePaintData.isVisible()) {
                    // Still above the threshold: refresh, build a new ground overlay for the
                    // current zoom and record that zoom in builtZoom. If no options come back,
                    // builtZoom keeps its old value.
                    ZoneOverlay.refreshZone(polygonBase.id);
                    zonePaintData.updateValidity(polygonBase, cameraZoom);
                    GroundOverlayOptions options = zonePaintData.createOverlayOptions(turf, polygonBase, cameraZoom);
                    if (options != null) {
                        zonePaintData.setZoneLayer(googleMap.addGroundOverlay(options));
                        zonePaintData.builtZoom = cameraZoom;
                    }
                    if (polygonBase.isNeutral()) {
                        refreshOverlay(polygonBase, zonePaintData, isFaded);
                        return;
                    }
                    return;
                } else if (!wasFaded && !isFaded && zonePaintData.isVisible()) {
                    // Still at or below the threshold: a refresh is enough, and no ground overlay
                    // or markers are rebuilt.
                    ZoneOverlay.refreshZone(polygonBase.id);
                    return;
                } else if (wasFaded && !isFaded) {
                    // Crossed downward, e.g. built at 15 with the camera now at 13 and zoomLevel
                    // 14: refresh with no new ground overlay, and for a neutral zone
                    // refreshOverlay gets isFaded false, so it stores an empty marker list.
                    ZoneOverlay.refreshZone(polygonBase.id);
                    if (polygonBase.isNeutral()) {
                        refreshOverlay(polygonBase, zonePaintData, isFaded);
                        return;
                    }
                    return;
                } else if (!wasFaded && isFaded) {
                    // Crossed upward, e.g. built at 13 with the camera now at 15: the same rebuild
                    // as the first branch, so builtZoom moves above the threshold.
                    ZoneOverlay.refreshZone(polygonBase.id);
                    zonePaintData.updateValidity(polygonBase, cameraZoom);
                    GroundOverlayOptions options2 = zonePaintData.createOverlayOptions(turf, polygonBase, cameraZoom);
                    if (options2 != null) {
                        zonePaintData.setZoneLayer(googleMap.addGroundOverlay(options2));
                        zonePaintData.builtZoom = cameraZoom;
                    }
                    if (polygonBase.isNeutral()) {
                        refreshOverlay(polygonBase, zonePaintData, isFaded);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            }
            // No overlays yet: a ground overlay is built only when faded, while beginLoad and the
            // neutral-zone marker refresh run either way.
            if (isFaded) {
                zonePaintData.updateValidity(polygonBase, cameraZoom);
                GroundOverlayOptions options3 = zonePaintData.createOverlayOptions(turf, polygonBase, cameraZoom);
                if (options3 != null) {
                    zonePaintData.setZoneLayer(googleMap.addGroundOverlay(options3));
                    zonePaintData.builtZoom = cameraZoom;
                }
            }
            ZoneOverlay.beginLoad();
            if (polygonBase.isNeutral()) {
                refreshOverlay(polygonBase, zonePaintData, isFaded);
            }
        }
    }

    /**
     * Recomputes the zone's marker options, then stores the added markers as sub-overlays; when
     * alwaysShow is false or there is no map, an empty list is stored instead.
     */
    private void refreshOverlay(Zone polygonBase, ZoneOverlay zonePaintData, boolean alwaysShow) {
        zonePaintData.updateMarkers(polygonBase);
        final List<Marker> markers = new ArrayList<>(zonePaintData.markerOptions.size());
        if (alwaysShow) {
            this.mapOptional.ifPresent((Consumer<GoogleMap>) googleMap -> addMarkers(zonePaintData, markers, googleMap));
        }
        zonePaintData.setSubOverlays(markers);
    }

    /**
     * The setting under key 6 is cast and unboxed, so it must hold a non-null Boolean.
     */
    public void vibrate(int milis) {
        if ((Boolean) this.settings.getSetting((byte) 6)) {
            ((Vibrator) getSystemServiceByName("vibrator")).vibrate(milis);
        }
    }

    public void vibrateShort() {
        vibrate(25);
    }

    /**
     * Keeps target, tilt and bearing and adds one zoom level, animated over 100 ms with no
     * callback; e.g. zoom 12.4 becomes 13.4.
     */
    public void zoomIn(GoogleMap googleMap) {
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(googleMap.getCameraPosition().target, googleMap.getCameraPosition().zoom + 1.0f, googleMap.getCameraPosition().tilt, googleMap.getCameraPosition().bearing)), 100, null);
    }

    /**
     * Same as zoomIn but one level out; e.g. 12.4 becomes 11.4.
     */
    public void zoomOut(GoogleMap googleMap) {
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(googleMap.getCameraPosition().target, googleMap.getCameraPosition().zoom - 1.0f, googleMap.getCameraPosition().tilt, googleMap.getCameraPosition().bearing)), 100, null);
    }

    /**
     * Queued actions wait for the next onResume call. Duplicates are neither merged nor removed.
     */
    public void enqueueUiAction(Runnable runnable) {
        this.pendingActions.offer(runnable);
    }

    @Override
    public void onCreate(Bundle bundle2) {
        // Registering on the bus here pairs with unregistering in onDestroyView, so the @Subscribe
        // methods receive events from this point until the view is destroyed.
        super.onCreate(bundle2);
        BusProvider.getBus().register(this);
        // The hosting activity must be a Splash, or this cast throws; resources, settings and
        // display metrics all come from it.
        this.activity = (Splash) getActivity();
        this.resources = this.activity.resources;
        this.settings = this.activity.preferences;
        this.displayMetrics = this.activity.realMetrics;
        // Fullscreen is the inverse of the boolean setting under key 5.
        setFullscreen(!(Boolean) this.settings.getSetting((byte) 5), getActivityWindow());
        if ((Boolean) this.settings.getSetting((byte) 13)) {
            getActivityWindow().addFlags(128);
        }
    }

    public void showExitDialog() {
        // The camera is saved before the dialog opens, and the confirm task saves it again before
        // finishing, so the stored position matches the camera at exit.
        this.mapOptional.ifPresent(this::saveCameraState);
        new ExitConfirmDialog(this, this.createSaveAndFinishTask()).showDialog();
    }

    /**
     * When isAdded() is false the runnable is dropped, not deferred.
     */
    public void runIfVisible(Runnable runnable) {
        if (isAdded()) {
            this.activity.runOnUiThread(runnable);
        }
    }

    /**
     * When showing, the click listener captures the zone name at that moment; an unknown zoneId
     * hands a null name to the permission listener and on to CameraActivity.start. Both paths
     * return early if the button is already in the requested state.
     */
    public void setCameraButtonVisible(int zoneId, boolean show) {
        if (show) {
            final Zone unit = this.zoneRepository.getUnit(zoneId);
            final String name = unit != null ? unit.name : null;
            this.cameraButton.setOnClickListener(v -> requestCameraPermission(name, v));
            this.showViewAnimated(R.id.cameraButton, R.anim.push_right_in_100);
        } else {
            this.hideViewAnimated(R.id.cameraButton, R.anim.push_right_out_100);
        }
    }

    public float dpToPixels(int dpSize) {
        // Truncates to whole pixels before widening back to float, e.g. density 2.625 times 10 dp
        // gives 26.25, returned as 26.0.
        return (int) (displayMetrics.density * dpSize);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        return inflater.inflate(R.layout.main, viewGroup, false);
    }

    // Camera target is stored as micro-degrees alongside the rounded zoom level
    public void saveCameraState(GoogleMap googleMap) {
        // Example: latitude 59.334591 becomes 59334591; even 180 degrees is 180000000, well inside
        // int range.
        int latE6 = (int) Math.round(googleMap.getCameraPosition().target.latitude * 1.0E6d);
        int lngE6 = (int) Math.round(googleMap.getCameraPosition().target.longitude * 1.0E6d);
        // The zoom is rounded, e.g. 13.6 is stored as 14, so a restored camera always has a
        // whole-number zoom.
        int currentZoom = (int) Math.round((double) googleMap.getCameraPosition().zoom);
        this.settings.setSetting((byte) 0, latE6);
        this.settings.setSetting((byte) 1, lngE6);
        this.settings.setSetting((byte) 2, currentZoom);
    }

    /**
     * Reverses saveCameraState: 59334591 divided by 1e6 gives 59.334591 again, with tilt and
     * bearing reset to 0. Any exception, such as a missing or non-Integer setting, leaves the
     * camera where it was.
     */
    public void restoreCameraState(GoogleMap googleMap) {
        try {
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(((double) ((Integer) this.settings.getSetting((byte) 0)).intValue()) / 1000000.0d, ((double) ((Integer) this.settings.getSetting((byte) 1)).intValue()) / 1000000.0d), (float) ((Integer) this.settings.getSetting((byte) 2)).intValue(), 0.0f, 0.0f)));
        } catch (Exception ignored) {
        }
    }

    @Subscribe
    public void onAnimateCameraEvent(MapTarget mapTarget) {
        GoogleMap googleMap = this.mapOptional.orElse(null);
        if (googleMap != null) {
            // index is used as the duration: 0 jumps at once, and any other value animates over
            // that many milliseconds.
            if (mapTarget.index == 0) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(mapTarget.position));
            } else if (googleMap.getUiSettings().isScrollGesturesEnabled()) {
                googleMap.getUiSettings().setScrollGesturesEnabled(false);
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(mapTarget.position), mapTarget.index, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onCancel() {
                        // setScrollGesturesEnabled(false) is reverted in both onCancel and onFinish, so the setting is
                        // restored however the animation ends.
                        googleMap.getUiSettings().setScrollGesturesEnabled(true);
                        if (mapTarget.onDismiss != null) {
                            mapTarget.onDismiss.run();
                        }
                    }

                    @Override
                    public void onFinish() {
                        // onFinish runs onSelect, while onCancel runs onDismiss, so only one of
                        // the two callbacks runs for a given animation.
                        googleMap.getUiSettings().setScrollGesturesEnabled(true);
                        if (mapTarget.onSelect != null) {
                            mapTarget.onSelect.run();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // The tracker gets the countdown's pending events before it recomputes bounds below.
        this.cameraTracker.pendingEvents = this.eventCountdown.getPendingEvents();
        CameraState.storeCamera(cameraPosition);
        // Must come before updateBounds, which reads toaster.projection.
        this.mapOptional.ifPresent(this::saveProjection);
        // Errors from the tracker are caught here, so one failing update does not block later
        // camera callbacks.
        try {
            this.cameraTracker.updateBounds(cameraPosition, this.toaster.projection);
            this.cameraTracker.onZoomChanged(cameraPosition, false);
        } catch (Exception ignored) {
        }
    }

    private void saveProjection(GoogleMap googleMap) {
        this.toaster.projection = googleMap.getProjection();
    }

    @Override
    public void onCameraMove() {
        // Called on each camera move; nothing happens until both the map and the Turf exist.
        this.turfWithMap().ifPresent(pair -> updateTurfCamera(pair));
    }

    private void updateTurfCamera(Pair<Turf, GoogleMap> pair) {
        GoogleMap googleMap = pair.second;
        Turf turf = pair.first;
        CameraPosition g = googleMap.getCameraPosition();
        // The Turf gets the target as E6 coordinates plus the raw float zoom, then the compass
        // gets bearing and tilt, and the nearest-zone arrow is moved only while shown.
        turf.setCameraPosition(AppUtils.toE6Array(g.target), g.zoom);
        compassController.onCameraChanged(g.bearing, g.tilt);
        if (tutorial.isVisible()) {
            tutorial.updateArrow(g, googleMap.getProjection());
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        this.turfWithMap().ifPresent(pair -> onMapTapped(latLng, pair));
    }

    private void onMapTapped(LatLng latLng, Pair<Turf, GoogleMap> tuple) {
        GoogleMap googleMap = tuple.second;
        Turf turf = tuple.first;
        // The tracker is asked first; only when it does not take the tap is it sent to the Turf,
        // with the zoom reduced by one and floored, e.g. camera zoom 15.7 sends 14.
        if (cameraTracker.handleTap(latLng, googleMap.getCameraPosition())) return;
        turf.tapAtCoordinate(AppUtils.toE6Array(latLng), (int) Math.floor(googleMap.getCameraPosition().zoom - 1.0f));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // mapOptional is set before the isAdded check, so a detached fragment keeps the map
        // reference but skips all the setup below.
        mapOptional = Optional.of(googleMap);
        if (!isAdded())
            return;
        googleMap.clear();
        restoreCameraState(googleMap);
        // Captured right after the restore and later handed to onTurfReady, which seeds the Turf's
        // camera from it.
        CameraPosition snapshotCamera = googleMap.getCameraPosition();
        View v = findViewOptional(R.id.compassView).orElseThrow();
        this.compassController = new CompassController(this, (CompassView) v);
        this.edgeMarkers = new ImageViewPool((ViewGroup) findViewOptional(R.id.edgeMarkersView).orElseThrow());
        this.toaster.projection = googleMap.getProjection();
        this.tutorial = new NearestZoneArrow((ViewGroup) findViewOptional(R.id.tutorial).orElseThrow());
        googleMap.setOnMapClickListener(this);
        googleMap.setOnMarkerClickListener(this);
        googleMap.setMapType(4);
        googleMap.setOnMapClickListener(this);
        googleMap.setIndoorEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        // Camera change updates bounds and zoom handling, camera move feeds the Turf, and a
        // gesture-started move closes the menu.
        googleMap.setOnCameraChangeListener(this);
        googleMap.setOnCameraMoveListener(this);
        googleMap.setOnCameraMoveStartedListener((reason) -> onCameraMoveReason(reason));
        // Drag start and drag end are passed to cameraTracker with their screen coordinates;
        // onMoved does nothing.
        mapFragment.setTouchListener(new TurfTouchableSupportMapFragment.TurfTouchableSupportMapFragmentListener() {
            Lock lock = new ReentrantLock();

            @Override
            public void onMoved() {
            }

            @Override
            public void onEndDrag(float x, float y) {
                try {
                    if (lock.tryLock())
                        cameraTracker.onFollowDrag(x, y);
                } finally {
                    lock.unlock();
                }
            }

            @Override
            public void onStartDrag(float x, float y) {
                try {
                    if (lock.tryLock())
                        cameraTracker.startFollow(x, y);
                } finally {
                    lock.unlock();
                }
            }
        });
        // The own status bar slides in once the map is set up.
        showViewAnimated(R.id.statusView, R.anim.push_top_in);
        // Renders each tile from the Turf: the alternate bitmap while zone stats are dirty, the
        // plain image when at most one zone id is active, otherwise a bitmap limited to the active
        // ids. Returns null while no Turf exists or when no bitmap is produced.
        TileProvider nativeTileProvider = new TileProvider() {
            @Override
            public Tile getTile(int x, int y, int zoom) {
                final Turf turf = activeTurfOptional.orElse(null);
                if (turf == null) {
                    return null;
                }
                Bitmap bitmap = null;
                ByteArrayOutputStream stream = null;
                Tile tile = null;
                try {
                    final int[] ids = ZoneOverlay.getActiveZoneIds();
                    if (TurfMapFragment.this.zoneRepository.isStatsDirty()) {
                        bitmap = turf.getTileBitmapAlt(x, y, zoom);
                    } else if (ids == null || ids.length <= 1) {
                        bitmap = turf.getTileImage(x, y, zoom);
                    } else {
                        bitmap = turf.getTileBitmap(x, y, zoom, ids);
                    }
                    if (bitmap == null) {
                        Log.e("turf", "tile not created");
                        return null;
                    }
                    stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    // The Tile holds the encoded PNG bytes, not the bitmap, so the bitmap can be
                    // recycled in the finally block once it has been encoded.
                    tile = new Tile(bitmap.getWidth(), bitmap.getHeight(), stream.toByteArray());
                    return tile;
                } catch (Exception x2) {
                    // Rendering failed: wait a moment, then return no tile, so the map asks for
                    // it again later instead of this thread retrying without end.
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException ignored) {
                    }
                } finally {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
                // Reached only through the catch, where tile is still null.
                return tile;
            }
        };
        if (this.markerTileOverlay != null) {
            this.markerTileOverlay.remove();
        }
        // Added hidden, with its z-index taken from MapLayerType; nothing in this file changes its
        // visibility.
        this.markerTileOverlay = googleMap.addTileOverlay(new TileOverlayOptions()
                .zIndex(MapLayerType.NATIVE_TILE_WITH_MARKERS.getZIndex())
                .tileProvider(nativeTileProvider).visible(false));
        // Semi-transparent dark tile, encoded once and reused for every request
        final TileProvider darkTileProvider = new TileProvider() {
            // Encoded on the first request and reused after that; the 256 by 256 bitmap matches
            // the size given to each returned Tile.
            private byte[] cachedPng;

            @Override
            public Tile getTile(int x, int y, int zoom) {
                try {
                    if (this.cachedPng == null) {
                        final Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
                        if (bitmap == null) {
                            return null;
                        }
                        final Canvas canvas = new Canvas(bitmap);
                        canvas.drawColor(1996488704);
                        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        this.cachedPng = baos.toByteArray();
                        baos.close();
                        bitmap.recycle();
                    }
                    return new Tile(256, 256, this.cachedPng);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            }
        };
        if (this.darkTileOverlay != null) {
            this.darkTileOverlay.remove();
        }
        // Also added hidden, on its own MapLayerType z-index.
        this.darkTileOverlay = googleMap.addTileOverlay(new TileOverlayOptions()
                .zIndex(MapLayerType.DARK_LAYER_TILE_LAYER.getZIndex())
                .tileProvider(darkTileProvider).visible(false));
        // Kept in a field so onDestroyView can dispose it.
        this.gameListener = new GameEventListener(this);
        // The service callback runs onTurfReady with the camera snapshot taken after the restore.
        Turf.startTurfService(getContext(),
                (turf) -> {
                    TurfMapFragment.this.onTurfReady(snapshotCamera, turf);
                }, this.gameListener);
    }

    private void onTurfReady(CameraPosition cameraPosition, Turf turf) {
        // Published first so turfWithMap begins yielding pairs; the Turf then gets default
        // highlighting and the snapshot camera before it connects.
        this.activeTurfOptional = Optional.of(turf);
        turf.setMapState(MapHighlightMode.Default);
        turf.setCameraPosition(AppUtils.toE6Array(cameraPosition.target), cameraPosition.zoom);
        turf.connect();
        // Turfing starts on its own only when the boolean setting under key 4 is false.
        if (!(Boolean) this.settings.getSetting((byte) 4)) {
            startTurfing(turf);
        }
    }

    private Boolean onMarkerTapped(Marker mapMarker, Pair<Turf, GoogleMap> turfGoogleMap) {
        GoogleMap googleMap = turfGoogleMap.second;
        Turf turf = turfGoogleMap.first;
        return cameraTracker.handleMarkerTap(turf, googleMap.getCameraPosition(), mapMarker);
    }

    private void onCameraMoveReason(int reason) {
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            miniMenuState.toggleMenu(false);
        }
    }

    @Override
    public boolean onMarkerClick(Marker mapMarker) {
        try {
            return turfWithMap().map((pair) -> onMarkerTapped(mapMarker, pair)).orElse(Boolean.TRUE);
        } catch (Exception ignored) {
        }

        return true;
    }

    @Subscribe
    public void onShowEventArea(ShowEventAreaEvent event) {
        // Reposts on the bus as a MapTarget with 2000 as its index, which onAnimateCameraEvent in
        // this class uses as the animation length; the runnable shows the area's polygon and the
        // last argument is null.
        MapTarget mapTarget = new MapTarget(event.area.place, 2000, new Runnable() {
            @Override
            public void run() {
                zoneEventHandler.showPolygon(event.area.id);
            }
        }, null);
        BusProvider.getBus().post(mapTarget);
    }

    @Subscribe
    public void onStatusViewUpdateEvent(MessageExpiryEvent event) {
        // Own updates set points, PPH and zones, then pick the team or default bar from the event
        // mode; enemy updates set the same three values and leave the bar alone. SET_TEXT flashes
        // a message on the own view only, and other types are ignored.
        switch (event.type) {
            case UPDATE_USER_POINTS:
                if (event.isOwn) {
                    this.ownStatusView.setUserPoints(event.points);
                    this.ownStatusView.setUserPPH(event.pph);
                    this.ownStatusView.setUserZones(event.zones);
                    if (event.mode == EventCountdown.EventMode.teams) {
                        this.ownStatusView.showTeamStatusBar();
                        return;
                    } else {
                        this.ownStatusView.showDefaultStatusBar();
                        return;
                    }
                } else {
                    this.enemyStatusView.setUserZones(event.zones);
                    this.enemyStatusView.setUserPPH(event.pph);
                    this.enemyStatusView.setUserPoints(event.points);
                    return;
                }
            case SET_TEXT:
                this.ownStatusView.flashMessage(event.title, event.subtitle);
                return;
            default:
                return;
        }
    }

    @Subscribe
    public void onSupporterStatusUpdated(FollowEvent event) {
        // Picks one of six snap icons: enabled selects the _s family, turfing picks activate over
        // deactivated, and the flag returned by setGpsBonus picks the bonus variant while turfing.
        // setGpsBonus runs whenever a Turf exists, even when its result goes unused.
        Turf turf = this.activeTurfOptional.orElse(null);
        if (turf != null) {
            boolean turfing = turf.isTurfing();
            boolean isBonus = this.settings.setGpsBonus(event.bonus);
            if (event.enabled) {
                if (turfing) {
                    if (isBonus) {
                        this.snapButton.setImageResource(R.drawable.gps_activate_bonus_s);
                        return;
                    } else {
                        this.snapButton.setImageResource(R.drawable.gps_activate_s);
                        return;
                    }
                } else {
                    this.snapButton.setImageResource(R.drawable.gps_deactivated_s);
                    return;
                }
            } else if (turfing) {
                if (isBonus) {
                    this.snapButton.setImageResource(R.drawable.gps_activate_bonus);
                    return;
                } else {
                    this.snapButton.setImageResource(R.drawable.gps_activate);
                    return;
                }
            } else {
                this.snapButton.setImageResource(R.drawable.gps_deactivated);
                return;
            }
        }
    }

    @Subscribe
    public void onToastMessage(Notification notification) {
        this.toaster.sendAction(new FormattedMessage(notification.resId), notification.duration, notification.kind);
    }

    /**
     * Empty when getView() is null or the id is not found. This method never throws.
     */
    public Optional<View> findViewOptional(int id) {
        View v = this.getView();
        if (v == null) {
            return Optional.empty();
        } else {
            return Optional.ofNullable(v.findViewById(id));
        }
    }

    private static void setViewVisibility(int visibility, View v) {
        v.setVisibility(visibility);
    }

    public void setViewVisibilityById(int id, final int visibility) {
        // A missing view or id is ignored and nothing changes.
        findViewOptional(id).ifPresent((v) -> setViewVisibility(visibility, v));
    }

    public boolean showViewAnimated(int id, int animId) {
        return showViewWithListener(id, animId, null);
    }
    
    @Override
    public void onDestroyView() {
        // Unregisters from the bus before the teardown, so bus handlers stop arriving before
        // timers are cancelled, markers and zones are cleared, the Turf is stopped and the
        // listener is disposed.
        BusProvider.getBus().unregister(this);
        this.timers.cancelAll();
        this.mapStateManager.clear();
        this.zoneRepository.resetAll();
        this.activeTurfOptional.ifPresent(Turf::stop);
        if (this.gameListener != null) {
            this.gameListener.dispose();
        }
        this.subscriptions.clear();
        super.onDestroyView();
    }

    public FragmentManager getChildManager() {
        return getChildFragmentManager();
    }

    /**
     * Returns false when the view is missing or already visible, so repeated calls do not restart
     * the animation. Otherwise the listener is bound with false (hideViewWithListener passes
     * true), and while paused onAnimationEnd(null) runs at once so its end work still happens.
     */
    public boolean showViewWithListener(int id, int animId, ViewAnimationListener listener) {
        View view = findViewOptional(id).orElse((View) null);
        if (view == null || view.getVisibility() == View.VISIBLE) {
            return false;
        }
        if (listener == null) {
            listener = new ViewAnimationListener();
        }
        listener.bind(view, false);
        if (!this.resumed) {
            view.setVisibility(View.VISIBLE);
            listener.onAnimationEnd(null);
            return true;
        }
        Animation visibilityAnim = AnimationUtils.loadAnimation(this.activity, animId);
        visibilityAnim.setAnimationListener(listener);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(visibilityAnim);
        return true;
    }

    /**
     * Moves to the UI thread through runIfVisible, then through turfWithMap and mapOptional to
     * updateTurfMarkers, which is given the map from the pair; the second mapOptional check only
     * gates the call.
     */
    public void updateTurfDeferred(final int unitId) {
        runIfVisible(() -> updateTurfIndex(unitId));
    }

    private void updateTurfIndex(int index) {
        this.turfWithMap().ifPresent(pair -> this.updateTurfFromPair(index, pair));
    }

    private void updateTurfFromPair(int index, Pair<Turf, GoogleMap> u) {
        mapOptional.ifPresent(((googleMap) -> updateTurfAt(u, index, googleMap)));
    }

    private void updateTurfAt(Pair<Turf, GoogleMap> pair, int index, GoogleMap googleMap) {
        updateTurfMarkers(pair.first, pair.second, index);
    }

    @Subscribe
    public void updateMap(MapUpdateEvent event) {
        // Reruns the tracker's zoom handling for the current camera on the UI thread, and only
        // while the fragment is added.
        runIfVisible(this::applyCameraToMap);
    }

    private void applyCameraToMap() {
        mapOptional.ifPresent(this::applyMapCamera);
    }

    private void applyMapCamera(GoogleMap c1) {
        this.cameraTracker.onZoomChanged(c1.getCameraPosition(), false);
    }

    public boolean isResumedFlag() {
        return this.resumed;
    }

    public boolean hideViewAnimated(int id, int animId) {
        return hideViewWithListener(id, animId, null);
    }

    private Runnable createSaveAndFinishTask() {
        return () -> saveAndFinish();
    }

    private void saveAndFinish() {
        this.mapOptional.ifPresent(this::saveCameraState);
        finishActivity();
    }

    /**
     * Mirrors the show path and returns false when the view is missing or already GONE. Visibility
     * is not changed here, so hiding depends on the bound listener's end handling, which runs at
     * once while paused.
     */
    public boolean hideViewWithListener(int id, int animId, ViewAnimationListener listener) {
        View view = findViewOptional(id).orElse((View) null);
        if (view == null || view.getVisibility() == View.GONE) {
            return false;
        }
        if (listener == null) {
            listener = new ViewAnimationListener();
        }
        listener.bind(view, true);
        if (!this.resumed) {
            listener.onAnimationEnd(null);
            return true;
        }
        Animation visibilityAnim = AnimationUtils.loadAnimation(this.activity, animId);
        visibilityAnim.setAnimationListener(listener);
        view.startAnimation(visibilityAnim);
        return true;
    }

    public Object getSystemServiceByName(String name) {
        return this.activity.getSystemService(name);
    }

    public Window getActivityWindow() {
        return this.activity.getWindow();
    }

    /**
     * Only a zone that exists, has bounds and is in the current selection reaches updateOverlay,
     * and only once cameraTracker has visible bounds; it gets the live camera zoom.
     */
    public void updateTurfMarkers(Turf current, GoogleMap googleMap, int unitId) {
        float zoomLevel = googleMap.getCameraPosition().zoom;
        final Zone unit = zoneRepository.getUnit(unitId);
        if (cameraTracker.visibleBounds != null && unit != null && unit.getBounds() != null && zoneRepository.isInSelection(unit)) {
            updateOverlay(current, googleMap, unit, zoomLevel);
        }
    }

    private void restoreInMemoryZones(GoogleMap googleMap) {
        this.mapStateManager.refreshAll(googleMap);
    }

    private void saveCameraPosition(GoogleMap googleMap) {
        CameraPosition position = googleMap.getCameraPosition();
        this.cameraTracker.handleTap(position.target, position);
    }

    private void requestCameraPermission(final String name, View view) {
        // Dexter runs the camera permission check, and CameraPermissionListener then opens the
        // camera for name or posts an error.
        Dexter.withActivity(this.activity)
                .withPermissions("android.permission.CAMERA")
                .withListener(new CameraPermissionListener(this, name))
                .check();
    }

    private void updateCompass(GoogleMap googleMap) {
        this.compassController.resetCameraOrientation(googleMap);
    }

    private Optional<Pair<Turf, GoogleMap>> pairWithMap(Turf turf) {
        return mapOptional.map(g -> Pair.create(turf, g));
    }

    /**
     * Yields a (Turf, map) pair only when both are present, and is empty if either is missing.
     */
    public Optional<Pair<Turf, GoogleMap>> turfWithMap() {
        return this.activeTurfOptional.flatMap(turf -> this.pairWithMap(turf));
    }

    /**
     * Returns FALSE when not turfing, so the long press is not consumed; otherwise it stops
     * turfing, clears the selection if the own user was selected, and returns TRUE either way.
     */
    private Boolean stopTurfIfActive(Turf turf) {
        if (!turf.isTurfing()) {
            return Boolean.FALSE;
        }
        turf.stopTurfing();
        if (this.turfActions.isSelected(turf.getUserId())) {
            this.turfActions.deselect();
            return Boolean.TRUE;
        }
        return Boolean.TRUE;
    }

    /**
     * While turfing, a tap does not stop turfing: it selects the own user when the marker manager
     * holds an entry with a route, and does nothing when the entry has no route or there is none.
     * When not turfing it vibrates a second time and starts turfing.
     */
    private void toggleTurfing(Turf turf) {
        this.vibrateShort();
        if (turf.isTurfing()) {
            Team team = this.mapStateManager.getEntry(turf.getUserId());
            if (team != null) {
                if (team.getRoute() == null) {
                    return;
                }
                this.turfActions.select(turf.getUserId());
            }
        } else {
            this.vibrateShort();
            this.startTurfing(turf);
        }
    }
}
