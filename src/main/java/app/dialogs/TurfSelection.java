/*
 * Holds the id of one selected team, with 0 meaning none, and drives the map screen around it.
 * select and reselect post a MapTarget on the event bus to move to the team's route. select and
 * deselect follow or unfollow the team, and swap the own status panel for the enemy panel when the
 * id is not the user's own. setHighlighted shows or hides each visible team's secondary icon, and
 * createMarker draws a team name plate as a marker bitmap.
 */
package app.dialogs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.view.View;

import com.daldezo.turf.Turf;
import com.daldezo.turf.TurfText;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import app.TurfMapFragment;
import app.events.BusProvider;
import app.events.MapTarget;
import app.events.Team;
import app.game.ImageCache;

import se.turfwars.android.R;

/**
 * This class manages the work for selecting enemy users.
 *
 */
public class TurfSelection {

	public static final CornerPathEffect ROUND_EFFECT = new CornerPathEffect(5);
	private final TurfMapFragment host;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int selectedId = 0;
    public boolean marked = false;

	/**
	 * Create a enemy selection object
	 * @param host the TurfMapFragment this object belongs to
	 */
	public TurfSelection(TurfMapFragment host) {
		this.host = host;
	}

	/**
	 * Find the team owning the given marker
	 * @param marker
	 * @return the team, or null if none matches
	 */
	public Team findTeam(Marker marker) {
		// Matches the marker id against both icons of each visible team and returns the first hit.
		for(Team team : host.mapStateManager.getVisibleEntries()) {
            if(team.primaryIcon != null && team.primaryIcon.getId().equals(marker.getId()))
                return team;
            if(team.secondaryIcon != null && team.secondaryIcon.getId().equals(marker.getId()))
                return team;
		}
		return null;
	}

	/**
	 * 
	 * @return the temp userid
	 */
	public Integer getSelectedId() {
		return selectedId;
	}

	/**
	 * Select a user
	 * @param userid the userid of the user
	 */
	public void select(int userid) {
		// selectedId is stored before the route and turf checks, so it stays selected even when
		// those return early.
		this.selectedId = userid;
		final Team team = host.mapStateManager.getEntry(selectedId);
		int[] route = team.getRoute();
		if (route == null)
			return;
		
		final Turf turf = host.activeTurfOptional.orElse(null);
		if (turf == null)
			return;
		
		// if enemy, display enemy status view
		if (userid != turf.getUserId()) {
			turf.followUser(selectedId);
			host.setViewVisibilityById(R.id.statusViewEnemy, View.INVISIBLE);
			host.setViewVisibilityById(R.id.enemybuttons, View.INVISIBLE);

			host.hideViewAnimated(R.id.statusView, R.anim.push_top_out);
			host.showViewAnimated(R.id.statusViewEnemy, R.anim.fade_in);
			host.showViewAnimated(R.id.enemybuttons, R.anim.push_left_in_100);
			host.enemyStatusView.setUserPoints(team.score);
			host.enemyStatusView.setUserPPH(team.points);
			host.enemyStatusView.setUserZones(team.turnsLeft);
		}
		
		MapTarget target = new MapTarget(AppUtils.toLatLng(route), 500, null, null);
		BusProvider.getBus().post(target);
	}

	/**
	 * Check if a user is selected
	 */
	public boolean hasSelection() {
		return selectedId > 0;
	}

	/**
	 * Check if user tempId is selected
	 */
	public boolean isSelected(int tempId) {
		return selectedId == tempId;
	}

	/**
	 * Re-select the currently selected user (zoom to user)
	 */
	public void reselect() {
		if (selectedId <= 0)
			return;
		final Team team = host.mapStateManager.getEntry(selectedId);
		if (team == null || team.getRoute() == null)
			return;
		
		MapTarget target = new MapTarget(AppUtils.toLatLng(team.getRoute()), 500, null, null);
		BusProvider.getBus().post(target);
	}


	/**
	 * Mark all enemy users
	 */
	public void setHighlighted(boolean toHighlight) {
		// A call with the current state does nothing; marked is updated right after the change is
		// handed to runIfVisible.
		if (marked == toHighlight)
			return;
		final Iterable<Team> teams = host.mapStateManager.getVisibleEntries();
		host.runIfVisible(() -> setMarkersVisible(teams, toHighlight));
        marked = toHighlight;
	}

	/**
	 * Teams without a secondary icon are skipped.
	 */
	private static void setMarkersVisible(Iterable<Team> teams, boolean visible) {
		for(Team t : teams)
			if(t.secondaryIcon != null)
				t.secondaryIcon.setVisible(visible);
	}

	/**
	 * Deselect a temp user
	 */
	public void deselect() {
		Turf turf = host.activeTurfOptional.orElse(null);
		if (turf == null)
			return;
		// Unfollows the team and, for another user's team, restores the own status panel. followX
		// and followY are reset to -1 and the id to 0. Without an active turf nothing changes,
		// including selectedId.
		if (selectedId > 0) {
			turf.unfollowUser(selectedId);
			if (selectedId != turf.getUserId())
			{
				host.hideViewAnimated(R.id.statusViewEnemy, R.anim.fade_out);
				host.hideViewAnimated(R.id.enemybuttons, R.anim.push_right_out_100);
				// show user status view
				host.showViewAnimated(R.id.statusView, R.anim.fade_in);
			}
			host.cameraTracker.followX = -1;
			host.cameraTracker.followY = -1;
			selectedId = 0;
		}
	}

	/**
	 * Draws the team name on a plate whose width is the text width plus 7 dp of padding and whose
	 * height is twice the padding plus the 10 dp text size. At one pixel per dp the bitmap is 24
	 * px tall; the rounded background fills only the top 17 px, and the text baseline sits at
	 * 11.25 px, centred horizontally.
	 */
	public MarkerOptions createMarker(Team team, LatLng position)
	{
		textPaint.setTypeface(TurfText.loadTypeface(host.activity, TurfText.FontStyle.FOOTNOTE));
		textPaint.setPathEffect(ROUND_EFFECT);
		float padding = host.dpToPixels(7);
		float textsize = host.dpToPixels(10);

		textPaint.setTextSize(textsize);
		float textwidth = textPaint.measureText(team.name);

		float width = textwidth+padding;
		int height = (int) (padding*2+textsize);

		Bitmap bitmap = Bitmap.createBitmap((int) width,height, ImageCache.bitmapConfig);
		Canvas canvas = new Canvas(bitmap);
		// paint background
		textPaint.setColor(host.resources.getColor(R.color.turfPlateBackgoundColor));
		textPaint.setStyle(Paint.Style.FILL);
		// ROUND_EFFECT rounds the corners of this background path and is cleared before the text
		// is drawn.
		canvas.drawRoundRect(0,0,width,textsize+padding, 20, 20, textPaint);

		// paint text
		textPaint.setColor(host.resources.getColor(R.color.turfRed));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setPathEffect(null);
		canvas.drawText(team.name, width / 2f, textsize + textsize / 8f, textPaint);

		MarkerOptions opts = new MarkerOptions();
		// Anchor (0.5, 0) pins the top centre of the plate to position, so the plate hangs below
		// the point.
		opts.anchor(0.5f, 0.0f)
			.position(position)
			.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
		bitmap.recycle();
		return opts;
	}
}
