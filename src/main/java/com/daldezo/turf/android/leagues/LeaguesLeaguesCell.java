/*
 * Draws one league level as a horizontal bar of group segments, coloring filled groups, empty
 * groups and the player's own group. Level and filled count are set by the adapter, while the turf
 * is read at draw time from the Splash activity's main fragment. When segments would be 2dp or
 * narrower, it draws three overlapping rounded bars instead of one segment per group.
 */
package com.daldezo.turf.android.leagues;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import app.TurfMapFragment;

import com.daldezo.turf.Turf;
import com.daldezo.turf.android.activity.Splash;

import se.turfwars.android.R;

public class LeaguesLeaguesCell extends View {
	/**
	 * Both default to 0 until the adapter sets them before a redraw.
	 */
	private int leagueLevel, filledGroups;
	private Paint paint = new Paint();
	private RectF rect = new RectF();

	/**
	 * Alpha is capped: 0xff becomes 0xa1, a lower alpha such as 0x4c stays, and the color bits are
	 * kept.
	 */
	private final int emptyColor = capAlpha(ResourcesCompat.getColor(getResources(), R.color.turfDarkBlueAlpha4C, null));
	private final int filledColor = capAlpha(ResourcesCompat.getColor(getResources(), R.color.turfBlue, null));
	private final int highlightColor = capAlpha(ResourcesCompat.getColor(getResources(), R.color.turfYellow, null));

	private static int capAlpha(int color) {
		// The unsigned shift keeps alpha from 0 to 255 so the comparison works for 0xff.
		return Math.min(color >>> 24, 0xa1) << 24 | color & 0xffffff;
	}

	public LeaguesLeaguesCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();

		// The cast requires the view to live inside a Splash activity.
		TurfMapFragment main = ((Splash)getContext()).getMainFragment();

		Turf turf = main.activeTurfOptional.orElse(null);
		if(turf == null)
			return;

		int maxGroups = turf.getTotalGroupsInLeague(leagueLevel);

		// The gap between segments is 3dp up to level 3, then shrinks: level 5 gives 3dp / 3 =
		// 1dp.
		float emptyWidthCell = main.dpToPixels(3) / Math.max(leagueLevel - 2, 1);
		// Segment width as a fraction. For example, 100 px over 3
		// groups gives 33.3; with no groups nothing is drawn.
		float r = width / (float) maxGroups;
		float rr = emptyWidthCell / 2; // rounded corner radius
		int myGroup = turf.getMyGroup();
		int myLeague = turf.getMyLeague();

		// Narrow segments would lose their gaps, so whole bars are drawn instead.
		if (r<=main.dpToPixels(2)) {
			paint.setColor(emptyColor);
			rect.set(0,0, maxGroups*r, height);
			canvas.drawRoundRect(rect, rr, rr, paint);

			paint.setColor(filledColor);
			// The filled bar spans filledGroups segments, less one gap.
			rect.set(0,0, filledGroups*r-emptyWidthCell, height);
			canvas.drawRoundRect(rect, rr, rr, paint);

			if (leagueLevel==myLeague) {
				paint.setColor(highlightColor);
				// The highlight is widened by 1dp on each side so a thin segment stays visible;
				// with r 1.5 and group 3, it spans 3 - 1dp to 4.5 + 1dp - gap.
				rect.set((myGroup-1)*r-main.dpToPixels(2)/2f, 0, myGroup*r+main.dpToPixels(2)/2f-emptyWidthCell, height);
				canvas.drawRoundRect(rect, rr, rr, paint);
			}

			// Caching is turned on after drawing, and the adapter turns it off before each update.
			setDrawingCacheEnabled(true);
			return;
		}

		for(int group = 0; group < maxGroups; ++group) {

			float x_start = group * r;
			// Each segment is r wide less the gap; r 33.3 with a 6 px gap draws group 0 from 0 to
			// 27.3.
			float x_end   = group * r + r - emptyWidthCell;

			// getMyGroup is one-based, while group is zero-based.
			if (leagueLevel==myLeague && myGroup-1==group) {
				paint.setColor(highlightColor);
			} else {

				// Groups with an index below filledGroups are filled; the rest are empty.
				if (group < filledGroups)
					paint.setColor(filledColor);
				else
					paint.setColor(emptyColor);
			}

			rect.set(x_start, 0, x_end, height);
			canvas.drawRoundRect(rect, rr, rr, paint);
		}

		setDrawingCacheEnabled(true);
	}

	public void setFilledGroups(int filledGroups) {
		this.filledGroups = filledGroups;
	}


	public void setLeagueLevel(int leagueLevel) {
		this.leagueLevel = leagueLevel;
	}
}
