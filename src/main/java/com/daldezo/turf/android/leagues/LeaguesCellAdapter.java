/*
 * Adapter giving one row per league level, from 0 through the turf's maximum league. Each row
 * shows the level's title and a LeaguesLeaguesCell given that level and its filled-group count
 * from the active turf. The adapter is also the touch listener on every row it inflates. It
 * records where across the row a touch landed, and getItem returns that value.
 */
package com.daldezo.turf.android.leagues;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.TurfMapFragment;

import com.daldezo.turf.Turf;

import se.turfwars.android.R;

class LeaguesCellAdapter extends BaseAdapter implements View.OnTouchListener {
	public LeaguesCellAdapter(TurfMapFragment state) {
		this.state = state;
	}

	final private TurfMapFragment state;
	private static Integer increment(Integer x) { return x + 1; }

	private static Integer countFilledGroups(int leagueLevel, Turf turf) {
		return turf.getNumberOfFilledGroups(leagueLevel);
	}

	@Override
	public int getCount() {
		// Levels start at 0, so a maximum league of 5 yields 6 rows; with no turf there are none.
		Integer count =
			state.activeTurfOptional
				.map(Turf::getMaxLeague)
				.map(LeaguesCellAdapter::increment)
				.orElse(0);
		return count;
	}

	@Override
	public Object getItem(int i) {
		// Returns the last touch fraction, whatever the position.
		return touchFraction;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}
	
	private float touchFraction;

	@Override
	public View getView(final int i, View view, ViewGroup viewGroup) {
		// The listener is attached only on inflation; recycled rows keep it.
		if (view == null) {
			LayoutInflater li = LayoutInflater.from(state.activity);
			view = li.inflate(R.layout.league_view_leagues_page_cell, null);
			view.setOnTouchListener(this);
		}

		TextView tv = (TextView)view.findViewById(R.id.title);
		tv.setText(LeagueLeaguesListView.getLeagueTitle(state.activity, i));

		LeaguesLeaguesCell cli = (LeaguesLeaguesCell)view.findViewById(R.id.league_inner_cell);
		cli.setLeagueLevel(i);

		int filledGroups =
			state.activeTurfOptional
				.map(turf -> countFilledGroups(i, turf))
				.orElse(0);

		cli.setFilledGroups(filledGroups);
		// The cache is turned off so the new level and count are drawn, and draw turns it back on;
		// postInvalidate schedules that redraw.
		cli.setDrawingCacheEnabled(false);
		cli.postInvalidate();

		return view;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// A touch at x 150 on a 300 px row gives 0.5; returning false lets the list still handle
		// the touch.
		touchFraction = motionEvent.getX() / view.getWidth();
		return false;
	}
}
