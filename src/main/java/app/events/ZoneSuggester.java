/*
 * Runs the zone suggestion mode: startSuggestion creates a draft zone through the zone repository
 * and swaps the status view for the suggestion layout, addVertex grows the draft and redraws
 * overlay 0, and validateZone sends its vertices to the active Turf. The suggesting flag and the
 * draft zone are the shared state, and stopSuggesting undoes the view changes and clears both.
 */
package app.events;

import com.daldezo.turf.Turf;

import app.TurfMapFragment;

import app.dialog.ActionDialog;
import app.dialog.SuggestZoneDialog;

import java8.util.function.Function;

import app.dialogs.SuggestZoneListener;
import app.dialogs.ZoneOverlay;

import se.turfwars.android.R;

public class ZoneSuggester {
    private final TurfMapFragment app;
    /**
     * Set only by startSuggestion and cleared only by stopSuggesting; validateZone and
     * stopSuggesting act only while it is true.
     */
    public boolean suggesting = false;
    /**
     * Draft zone; null before a start, after cancelSuggestion and after stopping.
     */
    private Zone zone = null;

    public ZoneSuggester(TurfMapFragment app) {
        this.app = app;
    }

    private SuggestZoneListener runValidation(boolean highlightError, int[][] vertices, Turf activeTurf) {
        // Makes a new listener for each validation, passes highlightError through, and returns it
        // so the caller can read succeeded.
        SuggestZoneListener listener = new SuggestZoneListener(app, highlightError);
        activeTurf.suggestZoneValidate(vertices, listener);
        return listener;
    }

    private static Boolean getValidationResult(SuggestZoneListener listener) {
        return listener.succeeded;
    }

    /**
     * Empties the draft's polygon, redraws overlay 0 and forgets the draft, leaving the suggesting
     * flag as it is.
     */
    public void cancelSuggestion() {
        if (zone != null) {
            zone.clearVertices();
        }
        ZoneOverlay.refreshZone(0);
        zone = null;
        app.getActivity().getString(R.string.suggest_err_place_zone);
    }

    public void stopSuggesting() {
        if (suggesting) {
            // The overlay goes first: cancelSuggestion drops the zone.
            if (zone != null) {
                ZoneOverlay.removeZone(0);
            }
            cancelSuggestion();
            zone = null;
            app.zoneRepository.refreshZoneOverlays(false);
            app.showViewAnimated(R.id.statusView, R.anim.push_top_in);
            app.hideViewAnimated(R.id.suggest_layout, R.anim.fade_out);
            suggesting = false;
        }
    }

    public void addVertex(int[] point) {
        // Creates a draft when none exists, so vertices can still be added after cancelSuggestion
        // without restarting.
        if (zone == null) {
            zone = app.zoneRepository.createSuggestion();
        }
        zone.addVertex(point);
        ZoneOverlay.ensureZone(app, 0);
        app.updateTurfDeferred(0);
    }

    public void startSuggestion() {
        // Clears any earlier draft first, so each start begins with an empty polygon.
        cancelSuggestion();
        zone = app.zoneRepository.createSuggestion();
        app.zoneRepository.refreshZoneOverlays(true);
        app.hideViewAnimated(R.id.statusView, R.anim.push_top_out);
        app.showViewAnimated(R.id.suggest_layout, R.anim.fade_in);
        new ActionDialog(app, app.getActivity().getString(R.string.suggest_zone_title), app.getActivity().getString(R.string.suggest_zone_text), app.getActivity().getString(R.string.ok)).showDialog();
        suggesting = true;
    }

    public Zone getZone() {
        return zone;
    }

    public void showHelp() {
        new SuggestZoneDialog(app).showDialog();
    }

    public void setZoneName(String name) {
        // Does nothing when there is no draft.
        if (zone != null) {
            zone.name = name;
        }
    }

    public boolean validateZone(boolean highlightError) {
        // False outside suggestion mode or when there is no draft.
        if (!suggesting || zone == null) {
            return false;
        }
        int[][] vertices = zone.getVertices();
        if (vertices == null) {
            // With no vertices yet, a single point at (0,0) is sent in place of null.
            vertices = new int[1][2];
            vertices[0][0] = 0;
            vertices[0][1] = 0;
        }
        // The lambda below cannot capture vertices because it is reassigned, so it gets this
        // effectively final copy.
        int[][] checkedVertices = vertices;
        // False with no active Turf; otherwise the listener's succeeded value as it stands when
        // suggestZoneValidate returns.
        return (Boolean) app.activeTurfOptional.map((Function<Turf, SuggestZoneListener>) activeTurf -> runValidation(highlightError, checkedVertices, activeTurf)).map((Function<SuggestZoneListener, Boolean>) listener -> getValidationResult(listener)).orElse(Boolean.FALSE);
    }
}
