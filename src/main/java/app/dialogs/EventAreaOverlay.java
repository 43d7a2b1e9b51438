/*
 * Draws and removes one map polygon per event area, keyed by event id. A show request builds
 * polygon options from the event's vertexes and adds them only when the fragment is visible, the
 * map is present and no polygon for that id exists yet. A start state shows the area and unclaims
 * zones inside it; an end state removes the polygon and the zones tied to the event. Refreshing
 * drops polygons whose event is gone or no longer running.
 */
package app.dialogs;

import android.util.SparseArray;

import com.daldezo.turf.InsideEventStatus;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.PolygonOptions;

import com.google.android.gms.maps.model.Polygon;

import java.util.ArrayList;
import java.util.List;

import app.TurfMapFragment;
import app.events.Event;

public class EventAreaOverlay
{

	/**
	 * Event id to the Polygon added to the map; an id is present only while its polygon is on the
	 * map.
	 */
	public SparseArray polygons = new SparseArray();
	private final TurfMapFragment activity;

	public static int lineColor = -1;
	public static int strokeWidth = 5;

	public EventAreaOverlay(final TurfMapFragment activity)
	{
		this.activity = activity;
	}

	private void addPolygon(final int id, final GoogleMap controller)
	{
		final PolygonOptions options = buildPolygonOptions(id);

		if (options != null)
		{
			final Polygon overlay = controller.addPolygon(options);

			polygons.append(id, overlay);
		}
	}

	private void addPolygonOnMap(final int id)
	{
		activity.mapOptional.ifPresent(gmc -> addPolygon(id, gmc));
	}

	public void showPolygon(final int id)
	{
		// Checked before runIfVisible so an event already drawn is not drawn a second time.
		if (polygons.get(id, null) == null)
		{
			activity.runIfVisible(() -> addPolygonOnMap(id));
		}
	}

	public void refreshPolygons()
	{
		final List ids = new ArrayList();

		for (int i = 0; i < polygons.size(); i++)
		{
			final int id = this.polygons.keyAt(i);
			final Event event = activity.eventCountdown.getEvent(id);

			// Ids are gathered first and removed in a second loop, since removing while walking by
			// index would shift later keys and skip some.
			if (event == null || !event.isRunning()) ids.add(id);
		}

		for (int i = 0; i < ids.size(); i++)
		{
			removePolygon((Integer) ids.get(i));
		}
	}

	public void removePolygon(final int id)
	{
		final Polygon overlay = (Polygon) polygons.get(id, null);

		if (overlay != null)
		{
			overlay.remove();
			polygons.remove(id);
		}
	}

	public PolygonOptions buildPolygonOptions(final int eventId)
	{
		final Event event = activity.eventCountdown.getEvent(eventId);

		// Returns null for an unknown event or one with no vertexes, so addPolygon adds nothing
		// and records nothing.
		if (event != null && event.vertexes.size() > 0)
		{
			final PolygonOptions options = new PolygonOptions();

			options.strokeColor(lineColor);

			options.strokeWidth(strokeWidth);

			options.zIndex(MapLayerType.EVENT_AREA_POLYGON.getZIndex());

			for (int i = 0; i < event.vertexes.size(); i++)
			{
				options.add(AppUtils.toLatLng((int[]) event.vertexes.get(i)));
			}

			return options;
		}
		else
		{
			return null;
		}
	}

	public void showEventArea(final int id)
	{
		showPolygon(id);
		// Zones with state 0 whose center lies in the event area lose their overlay entries.
		activity.zoneRepository.unclaimUnitsInZone(id);
	}

	public void onEventState(final int id, final InsideEventStatus event)
	{
		activity.runIfVisible(new Runnable()
		{
			@Override
			public void run()
			{
				switch (event)
				{
				case START:
					showEventArea(id);
					break;

				case END:
					removePolygon(id);
					activity.zoneRepository.removeUnitsInZone(id);
					break;
				}
			}
		});
	}
}
