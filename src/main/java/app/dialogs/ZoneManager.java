/*
 * Keeps the loaded zones in a sparse array keyed by zone id and keeps each zone's ZoneOverlay
 * entry in step as zones are created, updated and removed. A static set, locked on itself, records
 * zone ids marked as taken; marking stats dirty freezes and highlights those zones on the map.
 * Queries answer which zones are selectable, blocked or hit by a map tap, and event areas decide
 * which zones are removed or hidden when an event starts or ends. Id 0 stands for the zone under
 * suggestion, held by the suggester rather than the array.
 */
package app.dialogs;

import android.os.AsyncTask;
import android.util.SparseArray;

import com.daldezo.turf.Turf;
import com.google.android.gms.maps.model.LatLng;

import app.dialog.ZoneDialog;
import app.events.Badge;
import app.events.Event;
import app.events.Team;
import app.events.Zone;
import app.game.ImageCache;
import app.TurfMapFragment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.turfwars.android.R;

public class ZoneManager
{
	/**
	 * Shared by all instances; every read and write here locks on the set itself.
	 */
	private static final Set takenIds = new HashSet();
	private final TurfMapFragment activity;
	/**
	 * Orders zones by owner team title then zone name, both lowercased in
	 * ImageCache.defaultLocale; a zone with no owner sorts by name alone. Example: owner "Red" and
	 * name "Park" give the key "redpark". The two builders are reused across calls, so each
	 * compare clears them first.
	 */
	public final Comparator unitComparator = new Comparator()
	{
		StringBuilder key1 = new StringBuilder();

		StringBuilder key2 = new StringBuilder();

		public int compare(final Zone zone1, final Zone zone2)
		{

			this.key1.setLength(0);
			this.key2.setLength(0);

			final Badge owner1 = zone1.getOwnerTeam();
			final Badge owner2 = zone2.getOwnerTeam();

			if (owner1 != null)
			{
				this.key1.append(owner1.title.toLowerCase(ImageCache.defaultLocale));
			}

			if (owner2 != null)
			{
				this.key2.append(owner2.title.toLowerCase(ImageCache.defaultLocale));
			}

			this.key1.append(zone1.name.toLowerCase(ImageCache.defaultLocale));
			this.key2.append(zone2.name.toLowerCase(ImageCache.defaultLocale));

			return this.key1.toString().compareTo(this.key2.toString());
		}

		@Override
		public int compare(Object o, Object o1)
		{
			return this.compare((Zone) o, (Zone) o1);
		}
	};
	private final SparseArray units = new SparseArray();
	private boolean statsDirty = false;
	public MarkerUpdateTask loadTask = null;

	public ZoneManager(final TurfMapFragment activity)
	{
		this.activity = activity;
	}

	public static boolean isTaken(final int id)
	{
		synchronized (ZoneManager.takenIds)
		{
			return ZoneManager.takenIds.contains(Integer.valueOf(id));
		}
	}

	public static void markAllTaken(final int[] ids)
	{
		for (final int id : ids)
		{
			markTaken(id);
		}
	}

	/**
	 * Flips inside for each edge that a ray going right from (x, y) crosses; cn is the vertex
	 * count and the edge from the last vertex back to the first is included. The y check fails for
	 * horizontal edges, so the division never sees a zero denominator, and it truncates as int.
	 * Example: square (0,0),(10,0),(10,10),(0,10) with point (5,5) crosses only the edge at x =
	 * 10, giving true.
	 */
	public static boolean isPointInPolygon(final int x, final int y, final int[] px, final int[] py, final int cn)
	{
		boolean inside = false;

		for (int i = 0, j = cn - 1; i < cn; j = i++)
		{
			if ((py[i] <= y && y < py[j] || py[j] <= y && y < py[i]) && (x < (px[j] - px[i]) * (y - py[i]) / (py[j] - py[i]) + px[i]))
			{
				inside = !inside;
			}
		}
		return inside;
	}

	private static void markTaken(final int id)
	{
		synchronized (ZoneManager.takenIds)
		{
			ZoneManager.takenIds.add(Integer.valueOf(id));
		}
	}

	static int takenCount()
	{
		synchronized (ZoneManager.takenIds)
		{
			return ZoneManager.takenIds.size();
		}
	}

	public void addUnit(final Zone unit)
	{
		this.units.append(unit.id, unit);
	}

	public void cancelLoad()
	{
		// Only a task not yet finished is cancelled, and cancel(true) may interrupt it while
		// running.
		if (this.loadTask != null) if (this.loadTask.getStatus() != AsyncTask.Status.FINISHED) this.loadTask.cancel(true);
	}

	public void clearUnits()
	{
		this.units.clear();
	}

	/**
	 * Reads and clears the flag in one call, so only the first caller after markStatsDirty sees
	 * true.
	 */
	public boolean consumeStatsDirty()
	{
		final boolean dirty = this.statsDirty;
		this.statsDirty = false;
		return dirty;
	}

	Zone createUnit(final int id)
	{
		final Zone unit = new Zone(this.activity, id);

		this.addUnit(unit);
		ZoneOverlay.createZone(this.activity, id);

		return unit;
	}

	public Zone createSuggestion()
	{
		// Id 0 is the one getUnit routes to the suggester; this unit is not put in the units
		// array, though its overlay is created and shown.
		final Integer id = Integer.valueOf(0);
		final Zone unit = new Zone(this.activity, id.intValue());

		unit.name = "SuggestionDummy";
		unit.zoomLevel = 14;
		ZoneOverlay.createZone(this.activity, id);
		ZoneOverlay.ensureZone(this.activity, id);

		return unit;
	}

	public boolean hasTimeLeft(final long until)
	{
		return this.timeUntil(until) > 0L;
	}

	public boolean isTimeUp(final long event)
	{
		return this.timeRemaining(event) <= 0L;
	}

	/**
	 * Milliseconds from now to until, negative once it has passed; hasTimeLeft is false at exactly
	 * zero.
	 */
	public long timeUntil(final long until)
	{
		return until - System.currentTimeMillis();
	}

	public long timeRemaining(final long event)
	{
		return event - System.currentTimeMillis();
	}

	public boolean isStatsDirty()
	{
		return this.statsDirty;
	}

	/**
	 * A zone dialog opens only for a loaded zone and never while a zone is being suggested.
	 */
	public boolean canOpen(final Zone unit)
	{
		return !this.activity.suggester.suggesting && this.getUnit(unit.id) != null;
	}

	public void showConflictDialog(final Zone unit)
	{
		ZoneOverlay.resetZones(this.activity);
		ZoneOverlay.updateZone(unit.id, true, 0);
		new ZoneDialog(this.activity, unit.id).showDialog();
	}

	public void markStatsDirty()
	{
		synchronized (ZoneManager.takenIds)
		{
			// Holds the set's lock while ZoneOverlay walks it, passing the active Turf's user id
			// as the round; nothing is refreshed when no Turf is active.
			activity.activeTurfOptional.map(Turf::getUserId).ifPresent(userId -> updateTaken(userId));
		}

		this.statsDirty = true;

		this.activity.toaster.postNotice(R.string.statistics_unique_zones_taken);
	}

	public void refreshZoneOverlays(final boolean frozen)
	{
		for (int i = 0; i < this.units.size(); i++)
		{
			final Zone unit = (Zone) this.units.valueAt(i);
			ZoneOverlay.updateZone(unit.id, frozen, 0);
		}

		this.activity.updateMap(null);
	}

	public void updateUnit(final int id, final String name, final int originRound, final int physicalRound, final int type, final int score, final short tier, final short states, final long scatter, final long space, final int battle, final int[][] define)
	{
		// Taken state is read before the update so the zone is told whether it was already taken.
		final boolean previous = isTaken(id);
		Zone unit = this.getUnit(id);

		if (unit == null) unit = this.createUnit(id);
		if (unit == null) return;
		unit.update(name, originRound, physicalRound, type, score, tier, states, scatter, space, battle, define, previous);

		// While stats are being shown, a zone that was already taken stays frozen after the
		// update.
		if (previous && this.statsDirty)
			activity.activeTurfOptional.map(Turf::getUserId).ifPresent(userId -> updateZoneOverlay(id, userId));

		ZoneOverlay.ensureZone(this.activity, id);

		activity.updateTurfDeferred(id);
	}

	public void removeUnitsInZone(final int eventId)
	{
		final Event event = this.activity.eventCountdown.getEvent(eventId);

		if (event == null) return;

		final List removals = new ArrayList();

		for (int i = 0; i < this.units.size(); i++)
		{
			final Zone unit = (Zone) this.units.valueAt(i);

			// Zones whose state equals the event id are removed after the loop, so the array is
			// not changed while walked by index; other zones with their center in the area get
			// their overlay shown again and a deferred redraw.
			if (unit.state == eventId) removals.add(Integer.valueOf(unit.id));
			else if (event.containsPoint(unit.getCenter()[0], unit.getCenter()[1]))
			{
				ZoneOverlay.ensureZone(this.activity, unit.id);
				activity.updateTurfDeferred(unit.id);
			}
		}

		for (final Integer id : (List<Integer>) removals)
		{
			this.removeUnit(id);
		}
	}

	public void removeUnit(final int id)
	{
		this.units.remove(id);
		ZoneOverlay.refreshZone(id);
	}

	public void refreshUnits()
	{
		for (int i = 0; i < this.units.size(); i++)
		{
			final Zone unit = (Zone) this.units.valueAt(i);
			unit.resetIfExpired();
		}
	}

	public void loadUnits(final boolean hide)
	{
		this.cancelLoad();
		this.loadTask = null;
		this.loadTask = new MarkerUpdateTask(this.activity, hide);
		this.loadTask.execute(new Void[0]);
	}

	public List getVisibleUnits()
	{
		final List list = new ArrayList();

		for (int i = 0; i < this.units.size(); i++)
		{
			final Zone unit = (Zone) this.units.valueAt(i);

			// A zone is listed when it is blocked or lies inside a pending event area.
			if (this.isBlocked(unit) || this.isInExcludedZone(unit)) list.add(unit);
		}

		return list;
	}

	public void unclaimUnitsInZone(final int unclaim)
	{
		final Event event = this.activity.eventCountdown.getEvent(unclaim);

		if (event == null) return;

		for (int i = 0; i < this.units.size(); i++)
		{
			final Zone unit = (Zone) this.units.valueAt(i);

			// Only zones with state 0 whose center lies in the area lose their overlay entry; the
			// zone itself stays in the array.
			if (event.containsPoint(unit.getCenter()[0], unit.getCenter()[1]) && unit.state == 0) ZoneOverlay.removeZone(unit.id);
		}
	}

	private static void updateZoneOverlay(final int id, final Integer round)
	{
		ZoneOverlay.updateZone(id, true, round);
	}

	private void updateTaken(final Integer round)
	{
		ZoneOverlay.updateZones(this.activity, ZoneManager.takenIds, round);
	}

	public boolean isInSelection(final Zone unit)
	{
		if (unit.vertices == null) return false;

		// Needs vertices and a center inside the camera's visible bounds, and leaves out zones
		// hidden by a pending event.
		final boolean inside = this.activity.cameraTracker.visibleBounds.contains(AppUtils.toLatLng(unit.getCenter()));

		return inside && !this.isInExcludedZone(unit);
	}

	public boolean isInExcludedZone(final Zone unit)
	{
		if (this.activity.cameraTracker.pendingEvents == null || this.activity.cameraTracker.pendingEvents.size() <= 0) return false;

		for (int i = 0; i < this.activity.cameraTracker.pendingEvents.size(); i++)
		{
			final Event event = (Event) this.activity.cameraTracker.pendingEvents.get(i);

			if (event.containsPoint(unit.getCenter()[0], unit.getCenter()[1]) && unit.state == 0) return true;

		}

		return false;
	}

	public Zone getUnit(final int id)
	{
		// Id 0 never reaches the array.
		if (id == 0) return this.activity.suggester.getZone();

		return (Zone) this.units.get(id, null);
	}

	public List getUnitsFor(final Team team, final boolean includeAll)
	{
		final List summary = new ArrayList();

		for (int i = 0; i < this.units.size(); i++)
		{
			if (((Zone) this.units.valueAt(i)).owner == team.teamId)
			{
				// With includeAll false, only zones whose state equals the team's draws value are
				// kept.
				if (((Zone) this.units.valueAt(i)).state == team.draws || includeAll)
				{
					summary.add((Zone) this.units.valueAt(i));
				}
			}
		}

		return summary;
	}

	Zone findUnitAt(final LatLng target, final float zoom)
	{
		// Above zoom 13 a tap must fall inside a zone and the first match in key order wins; at 13
		// or below the nearest zone is picked. Example: distances 50, -1 and 20 pick the third
		// zone, since -1 is skipped.
		if (zoom > 13.0f)
		{
			for (int i = 0; i < this.units.size(); i++)
			{

				if (((Zone) this.units.valueAt(i)).contains(target)) return (Zone) this.units.valueAt(i);
			}

			return null;
		}
		else
		{
			Zone closest = null;

			int distance = Integer.MAX_VALUE;

			for (int i = 0; i < this.units.size(); i++)
			{
				final Zone unit = (Zone) this.units.valueAt(i);
				final int distanceTo = unit.distanceTo(target);

				if (distanceTo < 0) continue;

				if (distanceTo < distance) closest = unit;

				distance = Math.min(distance, distanceTo);
			}

			return closest;
		}
	}

	public boolean isBlocked(final Zone unit)
	{
		final ZoneOverlay overlay = ZoneOverlay.getZone(unit.id);

		// A zone with no overlay entry counts as blocked; otherwise it is blocked only when it has
		// map overlays and its center is off screen.
		if (overlay == null) return true;

		return overlay.hasOverlays() && !this.activity.cameraTracker.visibleBounds.contains(AppUtils.toLatLng(unit.getCenter()));
	}

	public List getSelectableUnits()
	{
		final List selection = new ArrayList();

		for (int i = 0; i < this.units.size(); i++)
		{
			final Zone unit = (Zone) this.units.valueAt(i);

			if (this.isInSelection(unit) && !selection.contains(unit)) selection.add(unit);
		}

		return selection;
	}

	public void resetAll()
	{
		this.units.clear();
		// takenIds is static, so clearing it affects every manager.
		synchronized (ZoneManager.takenIds)
		{
			ZoneManager.takenIds.clear();
		}
	}

}
