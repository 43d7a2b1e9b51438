/*
 * List of league levels that hands its rows to a LeaguesCellAdapter built from the fragment, and
 * names levels for display.
 */
package com.daldezo.turf.android.leagues;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import app.TurfMapFragment;

import se.turfwars.android.R;

public class LeagueLeaguesListView extends ListView {

	public LeagueLeaguesListView(final Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	/**
	 * Level 0 and level 1 have their own strings; any other level fills its number into league_x,
	 * so 4 gives that text with 4.
	 */
	public static String getLeagueTitle(Context context, int x) {
		if (x == 0) {
			return context.getString(R.string.league_elite);
		}
		if (x == 1) {
			return context.getString(R.string.league_one);
		}
		return context.getString(R.string.league_x, x);
	}

	private TurfMapFragment main;

	public void setMain(TurfMapFragment main) {
		this.main = main;
		// Each call replaces the adapter with a new one for the given fragment.
		setAdapter(new LeaguesCellAdapter(main));
	}
}
