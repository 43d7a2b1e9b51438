/*
 * Holds the map overlays for each zone in a static sparse array keyed by zone id, with per-zone
 * visible and frozen flags plus a highlight marker, a ground overlay image and marker
 * sub-overlays. Static methods create, show, hide, freeze and remove entries under the array's
 * lock; freezing shows a zone as selected, and activeRound records the round passed with the last
 * freeze. Rendering picks a ZoneDisplayState from ownership, lock, protection and suggestion state
 * and asks Turf for a bitmap, which becomes ground overlay options placed by the image's corner
 * coordinates. Resetting unfreezes every zone and restores the default map style.
 */
package app.dialogs;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.GroundOverlay;

import android.graphics.Bitmap;
import android.util.SparseArray;

import com.daldezo.turf.MapHighlightMode;
import com.daldezo.turf.Turf;
import com.daldezo.turf.ZoneDisplayState;
import com.daldezo.turf.ZoneImage;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.TurfMapFragment;
import app.events.CameraState;
import app.events.BusProvider;
import app.events.Zone;
import app.events.MapUpdateEvent;

import se.turfwars.android.R;

public class ZoneOverlay
{
	/**
	 * Zone id to ZoneOverlay; most static methods that read or change it lock on this array.
	 */
	public static final SparseArray zoneOverlays = new SparseArray();
	/**
	 * Set by every updateZone call and put back to 0 by a reset; isActive compares against it.
	 */
	private static int activeRound = 0;
	/**
	 * Counter raised by beginLoad and lowered by endLoad.
	 */
	private static int pendingLoads = 0;
	private final TurfMapFragment activity;
	public List<MarkerOptions> markerOptions;
	private boolean visible;
	private boolean loaded;
	private Marker highlight;
	private GroundOverlay zoneLayer;
	private boolean frozen;
	/**
	 * Markers placed for the zone; clearSubOverlays takes them off the map.
	 */
	private List subOverlays;
	private Integer zoneId;
	// Whether the suggestion polygon passed validation
	private boolean suggestionValid;
	public float builtZoom;

	/**
	 * A new overlay ends up visible and unloaded, not frozen, with its suggestion marked valid and
	 * builtZoom at zero.
	 */
	public ZoneOverlay(final TurfMapFragment fragment, final Integer id)
	{
		this.activity = fragment;
		this.visible = false;
		this.loaded = false;
		this.highlight = null;
		this.zoneLayer = null;
		this.frozen = false;
		this.subOverlays = null;
		this.zoneId = id;
		this.suggestionValid = true;
		this.builtZoom = 0.0f;

		this.visible = true;
		this.loaded = false;
	}

	private static void applyHighlightStyle(final Turf mc)
	{
		mc.setMapState(MapHighlightMode.HighlightZones);
		mc.clearTileCache();
	}

	private static void applyDefaultStyle(final Turf mc)
	{
		mc.setMapState(MapHighlightMode.Default);
		mc.clearTileCache();
	}

	public static void beginLoad()
	{
		ZoneOverlay.pendingLoads++;
	}

	public static void createZone(final TurfMapFragment activity, final Integer id)
	{
		synchronized (ZoneOverlay.zoneOverlays)
		{
			final ZoneOverlay overlay = new ZoneOverlay(activity, id);
			ZoneOverlay.zoneOverlays.put(id, overlay);
		}
	}

	public static void endLoad()
	{
		ZoneOverlay.pendingLoads--;
	}

	public static int[] getActiveZoneIds()
	{
		final List ids = new ArrayList();

		synchronized (ZoneOverlay.zoneOverlays)
		{
			for (int i = 0; i < ZoneOverlay.zoneOverlays.size(); i++)
			{
				final ZoneOverlay overlay = (ZoneOverlay) ZoneOverlay.zoneOverlays.valueAt(i);

				if (overlay != null && overlay.isFrozen()) ids.add(overlay.getZoneId());
			}
		}

		final int[] result = new int[ids.size()];

		for (int i = 0; i < result.length; i++)
		{
			result[i] = (Integer) ids.get(i);
		}

		// Returns null, not an empty array, when no zone is frozen.
		return result.length <= 0 ? null : result;
	}

	public static ZoneOverlay getZone(final Integer id)
	{
		return (ZoneOverlay) ZoneOverlay.zoneOverlays.get(id, null);
	}

	public static Zone findZoneByOverlay(final TurfMapFragment activity, final Marker highlight)
	{
		for (int i = 0; i < ZoneOverlay.zoneOverlays.size(); i++)
		{
			final ZoneOverlay overlay = (ZoneOverlay) ZoneOverlay.zoneOverlays.valueAt(i);

			// First matches the tapped marker against each zone's highlight; if none matches,
			// falls back to the zone at the marker position for the current camera zoom.
			if (overlay.hasHighlight() && highlight.equals(overlay.getHighlight())) return activity.zoneRepository.getUnit(overlay.getZoneId());
		}

		float zoom = CameraState.zoom;

		return activity.zoneRepository.findUnitAt(highlight.getPosition(), zoom);
	}

	public static boolean isActive(final int roundId)
	{
		return roundId == ZoneOverlay.activeRound;
	}

	public static void refreshAll()
	{
		for (int i = 0; i < ZoneOverlay.zoneOverlays.size(); i++)
		{
			final ZoneOverlay value = (ZoneOverlay) ZoneOverlay.zoneOverlays.valueAt(i);
			if (value != null) value.show();
		}
	}

	public static void refreshZone(final Integer id)
	{
		synchronized (ZoneOverlay.zoneOverlays)
		{
			// Clears the zone's map overlays and hides it but keeps its entry, unlike removeZone
			// which also drops it.
			final ZoneOverlay overlay = (ZoneOverlay) ZoneOverlay.zoneOverlays.get(id.intValue());

			if (overlay != null)
			{
				overlay.clearOverlays();
				overlay.hide();
			}
		}
	}

	public static void removeZone(final Integer id)
	{
		synchronized (ZoneOverlay.zoneOverlays)
		{
			final ZoneOverlay overlay = (ZoneOverlay) ZoneOverlay.zoneOverlays.get(id, null);

			if (overlay != null)
			{
				overlay.clearOverlays();
				ZoneOverlay.zoneOverlays.remove(id);
			}
		}
	}

	public static void resetZones(final TurfMapFragment activity)
	{
		resetZonesWithNotify(activity, true);
	}

	public static void resetZonesWithNotify(final TurfMapFragment activity, final boolean notify)
	{
		// Clearing the stats flag first means a later consumeStatsDirty returns false.
		activity.zoneRepository.consumeStatsDirty();

		if (activity.suggester.suggesting)
		{
			activity.suggester.stopSuggesting();
		}

		synchronized (ZoneOverlay.zoneOverlays)
		{
			for (int i = 0; i < ZoneOverlay.zoneOverlays.size(); i++)
			{
				final ZoneOverlay overlay = (ZoneOverlay) ZoneOverlay.zoneOverlays.valueAt(i);

				// Only frozen overlays are touched; each is unfrozen and marked visible.
				if (overlay != null && overlay.isFrozen())
				{
					overlay.setFrozen(false);

					overlay.show();
				}
			}
		}

		ZoneOverlay.activeRound = 0;

		if (notify)
		{
			BusProvider.getBus().post(new MapUpdateEvent());

			// The map style goes back to Default only when notify is set and a Turf is active.
			activity.activeTurfOptional.ifPresent(mc -> applyDefaultStyle(mc));
		}
	}

	public static void updateZone(final Integer id, final boolean updated, final int roundId)
	{
		// activeRound is updated even when no overlay exists for id.
		ZoneOverlay.activeRound = roundId;

		synchronized (ZoneOverlay.zoneOverlays)
		{
			final ZoneOverlay overlay = (ZoneOverlay) ZoneOverlay.zoneOverlays.get(id, null);

			if (overlay != null)
			{
				overlay.setFrozen(updated);

				overlay.show();
			}
		}
	}

	public static void updateZones(final TurfMapFragment activity, final Set ids, final int roundId)
	{
		// The reset runs without notify so one MapUpdateEvent and one style change follow the
		// whole batch; afterwards only the given ids that have an entry are frozen.
		resetZonesWithNotify(activity, false);

		for (Integer id : (Set<Integer>) ids)
		{
			updateZone(id, true, roundId);
		}

		BusProvider.getBus().post(new MapUpdateEvent());

		activity.activeTurfOptional.ifPresent(mc -> applyHighlightStyle(mc));
	}

	public static void ensureZone(final TurfMapFragment fragment, final Integer id)
	{
		synchronized (ZoneOverlay.zoneOverlays)
		{
			// Creates the entry if missing, then marks it visible in both cases.
			if (ZoneOverlay.zoneOverlays.get(id, null) == null) createZone(fragment, id);

			final ZoneOverlay overlay = (ZoneOverlay) ZoneOverlay.zoneOverlays.get(id, null);

			if (overlay != null)
			{
				overlay.show();
			}
		}
	}

	/**
	 * Revalidates only neutral zones; zoom is not used.
	 */
	public synchronized void updateValidity(final Zone unit, final float zoom)
	{
		if (unit.isNeutral())
		{
			// The result is kept and read by renderZone to choose Suggestion or SuggestionError.
			this.suggestionValid = this.activity.suggester.validateZone(true);
		}
	}

	public void clearOverlays()
	{
		if (hasHighlight())
		{
			highlight.remove();
			highlight = null;
		}

		if (hasZoneLayer())
		{
			getZoneLayer().remove();

			zoneLayer = null;
		}

		clearSubOverlays();
	}

	public void clearSubOverlays()
	{
		if (this.subOverlays != null)
		{
			// Markers are removed from the map but the list is kept; setSubOverlays later replaces
			// its contents.
			for (final Marker overlay : (List<Marker>) this.subOverlays)
			{
				overlay.remove();
			}
		}
	}

	public void hide()
	{
		this.visible = false;
	}

	public void setFrozen(final boolean frozen)
	{
		this.frozen = frozen;
	}

	public void setSubOverlays(final List overlays)
	{
		if (this.subOverlays == null)
		{
			this.subOverlays = new ArrayList();
		}

		this.subOverlays.clear();
		this.subOverlays.addAll(overlays);
	}

	public void setZoneLayer(final GroundOverlay zoneLayer)
	{
		this.zoneLayer = zoneLayer;
	}

	public void show()
	{
		this.visible = true;
	}

	public synchronized ZoneImage renderZone(final Turf mc, final Zone unit, final float zoom)
	{
		final boolean mine = unit.isOwnedByMe();
		final boolean protected_ = unit.isProtected();
		final boolean neutral = unit.isUnowned();
		final boolean locked = unit.isLocked();
		// Revisitable means locked and owned; in each owned branch it takes precedence over the
		// protected, blocked variant.
		final boolean revisitable = locked && !neutral;
		final boolean free = unit.isNeutral();
		final boolean suggesting = this.activity.suggester.suggesting && !free;
		final ZoneDisplayState mode;

		// Checks run in order: neutral suggestion zones, then frozen zones or any non-neutral zone
		// while suggesting as selected, then own, unowned and enemy zones. Example: a locked zone
		// owned by another team, not frozen and not suggesting, renders as EnemyOwnerRevisitable.
		if (free)
		{
			mode = this.suggestionValid ? ZoneDisplayState.Suggestion : ZoneDisplayState.SuggestionError;
		}
		else if (this.isFrozen() || suggesting)
		{
			mode = revisitable ? ZoneDisplayState.SelectedRevisitable : (protected_ ? ZoneDisplayState.SelectedBlocked : (revisitable ? ZoneDisplayState.SelectedRevisitable : (protected_ ? ZoneDisplayState.SelectedBlocked : ZoneDisplayState.Selected)));
		}
		else if (mine)
		{
			mode = revisitable ? ZoneDisplayState.OwnRevisitable : (protected_ ? ZoneDisplayState.OwnBlocked : ZoneDisplayState.Own);
		}
		else if (neutral)
		{
			mode = ZoneDisplayState.Neutral;
		}
		else
		{
			mode = revisitable ? ZoneDisplayState.EnemyOwnerRevisitable : (protected_ ? ZoneDisplayState.EnemyOwnerBlocked : ZoneDisplayState.EnemyOwner);
		}

		Bitmap trophy = null;
		// Neutral zones are drawn from their own vertex arrays with no trophy and give null when
		// they have no vertices; other zones are drawn by id, with a trophy image loaded only when
		// score is above 0.
		if (free)
		{
			if (unit.vertices.length > 0) return mc.getZoneBitmapFromArrays(unit.vertices, zoom, mode, null);
		}
		else
		{
			if (unit.score > 0) trophy = this.activity.settings.loadImage(unit.score);
			return mc.getZoneBitmap(unit.id, zoom, mode, trophy);
		}
		return null;
	}

	public MarkerOptions createMarkerOptions(final int[] location)
	{
		final MarkerOptions options = new MarkerOptions();
		final BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.alert_newzone);

		// Anchored at its center so the icon sits on the vertex.
		options.anchor(0.5f, 0.5f).icon(bitmap);
		options.position(AppUtils.toLatLng(location));

		return options;
	}

	public GroundOverlayOptions createOverlayOptions(final Turf mc, final Zone unit, final float zoom)
	{
		final ZoneImage bitmap = renderZone(mc, unit, zoom);

		// No options are built when rendering gives no image or an image without a bitmap.
		if (bitmap == null) return null;

		if (bitmap.bitmap == null) return null;

		final GroundOverlayOptions options = new GroundOverlayOptions().zIndex(MapLayerType.ZONE_POLYGON_OVERLAY_IMAGE.getZIndex()).image(BitmapDescriptorFactory.fromBitmap(bitmap.bitmap)).positionFromBounds(new LatLngBounds(AppUtils.toLatLng(bitmap.southWest), AppUtils.toLatLng(bitmap.northEast)));

		// The bitmap is recycled as soon as the descriptor is built and must not be used
		// afterward.
		bitmap.bitmap.recycle();

		return options;
	}

	public void updateMarkers(final Zone unit)
	{
		this.clearSubOverlays();

		// Sub-overlays are cleared first; then options for one marker per vertex are added, only
		// for neutral zones with vertices.
		if (unit.isNeutral() && unit.vertices != null && unit.vertices.length > 0)
		{
			if (this.markerOptions == null)
			{
				this.markerOptions = new ArrayList();
			}

			for (final int[] v : unit.vertices)
			{
				this.markerOptions.add(createMarkerOptions(v));
			}
		}
	}

	public Object getHighlight()
	{
		return this.highlight;
	}

	public GroundOverlay getZoneLayer()
	{
		return this.zoneLayer;
	}

	public final Integer getZoneId()
	{
		return this.zoneId;
	}

	public boolean hasHighlight()
	{
		return this.highlight != null;
	}

	public boolean hasZoneLayer()
	{
		return this.zoneLayer != null;
	}

	public boolean hasOverlays()
	{
		// True when either the highlight marker or the ground overlay is set; sub-overlay markers
		// are not counted.
		return this.hasHighlight() || this.hasZoneLayer();
	}

	public boolean isVisible()
	{
		return this.visible;
	}

	public boolean isFrozen()
	{
		return this.frozen;
	}
}
