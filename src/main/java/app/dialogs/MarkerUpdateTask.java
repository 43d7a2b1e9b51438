package app.dialogs;

import android.os.AsyncTask;
import android.util.Pair;

import com.daldezo.turf.Turf;
import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

import app.TurfMapFragment;
import app.events.Zone;

/**
 * Feeds zones to the UI thread one at a time through progress updates, pausing between batches
 * unless skipDelay is set; the task's list result is always null.
 */
public class MarkerUpdateTask extends AsyncTask<Void, Zone, List> {
	private final TurfMapFragment mapScreen;
	boolean skipDelay;
	float zoomFactor = -1;

	public MarkerUpdateTask(TurfMapFragment mapScreen, boolean skipDelay) {
		super();
		this.mapScreen = mapScreen;
		this.skipDelay = skipDelay;
	}

	private void readZoom(GoogleMap map) {
		this.zoomFactor = map.getCameraPosition().zoom;		
	}
	
	private void addTurfMarker(Zone[] zones, Pair<Turf, GoogleMap> turfMap) {
		mapScreen.updateOverlay(turfMap.first, turfMap.second, zones[0], zoomFactor);
	}

	/**
	 * Returns false when the sleep is interrupted, and every caller then ends the task early.
	 */
	private boolean pause(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			return false;
		}
		return true;
	}

	protected List buildMarkerList(Void... params) {
		List<Zone> activeZones = mapScreen.zoneRepository.getSelectableUnits();
		List<Zone> inactiveZones = mapScreen.zoneRepository.getVisibleUnits();

		// when there are too many zones, drop some of those the user doesn't own
		if (activeZones.size() > 750) {
			// The stride widens as zoom drops: zoomFactor 11 gives (13-11+1)*2 = 6, so only
			// indices 0, 6, 12 … are kept unconditionally and other zones survive only if owned by
			// the user. Between zooms 13 and 15 the cast gives 0, and the stride is 2, as at zoom 13.
			int skipMod = (int)(13-zoomFactor+1);
			skipMod = skipMod == 0 ? 2 : skipMod*2;

			List<Integer> zonesToRemove = new ArrayList<>();
			int x = 0;
			for (Zone zone: activeZones) {
				if (x%skipMod > 0)
				{
					if (!zone.isOwnedByMe()) {
						zonesToRemove.add(x);
					}
				}
				x++;
			}
			if (zonesToRemove.size() > 0)
			{
				// remove excess zone paths not owned by the user
				for (int i = zonesToRemove.size()-1; i >= 0; i--)
				{
					Zone zone = activeZones.get(zonesToRemove.get(i));
					ZoneOverlay zonePath = ZoneOverlay.getZone(zone.id);
					if (zonePath != null && zonePath.hasOverlays())
					{
						// A null first value tells applyProgress to refresh this zone's existing
						// overlay instead of rendering a new marker.
						publishProgress(null, zone);
						if (!skipDelay)
							if (!pause(10))
								return null;
					}
					// The cast selects remove(int) over remove(Object), and walking the stored
					// indices from highest to lowest keeps the smaller ones pointing at the same
					// zones.
					activeZones.remove((int) zonesToRemove.get(i));
				}
			}
		}

		// render inactive zones
		for (int i = 0; i < inactiveZones.size(); i++) {
			publishProgress(null, inactiveZones.get(i));
			if (!skipDelay)
				if (i%3==0)
					if(!pause(10))
						return null;
		}

		// render active zones
		for (int i = 0; i < activeZones.size(); i++) {
			publishProgress(activeZones.get(i));
			if (!skipDelay)
				if (i%3==0)
					if(!pause(10))
						return null;
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List doInBackground(Void... params) {
		return buildMarkerList(params);
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground; with no map present zoomFactor stays -1.
		this.mapScreen.mapOptional.ifPresent(this::readZoom);
	}

	protected void applyProgress(Zone... zone) {
		if (zone[0] == null)
		{
			ZoneOverlay.refreshZone(zone[1].id);
			ZoneOverlay.endLoad();
			return;
		}
		mapScreen.turfWithMap().ifPresent(pair -> addTurfMarker(zone, pair));
	}

	@Override
	protected void onProgressUpdate(Zone... progress) {
		applyProgress(progress);
	}
}
