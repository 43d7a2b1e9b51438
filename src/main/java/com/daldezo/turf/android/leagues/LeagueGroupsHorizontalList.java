/*
 * Horizontal list with one page per filled group of a league level, each page holding a league
 * toplist for that group. bindGroups installs an adapter that reads the fragment's active turf on
 * every call. It also links a SeekBar both ways: binding a page sets the bar's progress, and
 * dragging the bar scrolls the list. Each created cell gets a TurfTimer, stored in its view tag
 * and in timers. On bind, a cell shows a placeholder until its timer finishes and the toplist
 * refresh completes. onDetachedFromWindow cancels every recorded timer.
 */
package com.daldezo.turf.android.leagues;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.TurfMapFragment;
import app.events.RankedItem;

import com.daldezo.turf.Turf;
import com.daldezo.turf.ZoneGameType;
import com.daldezo.turf.android.tools.TurfTimer;
import com.daldezo.turf.android.views.TopListView;

import java.util.ArrayList;
import java.util.List;

import se.turfwars.android.R;

public class LeagueGroupsHorizontalList extends RecyclerView {
	/**
	 * Holds every timer made in onCreateViewHolder, so detaching can cancel them all.
	 */
	private final List timers = new ArrayList<>();

	public LeagueGroupsHorizontalList(final Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutManager(new LinearLayoutManager(context, HORIZONTAL, false));
		setHasFixedSize(true);
	}
	
	private static boolean isLeagueLevel(int leagueLevel, Turf turf) {
		return turf.getMyLeague() == leagueLevel;
	}
	
	private void scrollToGroup(Turf turf) {
		// getMyGroup is one-based and adapter positions are zero-based, so group 3 scrolls to
		// position 2.
		scrollToPosition(turf.getMyGroup() - 1);
	}
	
	/**
	 * Lists the groups of one league level.
	 */
	public void bindGroups(final TurfMapFragment fragment, final SeekBar seekBar, float nextThresh, final int leagueLevel)
	{
		setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public int getItemCount() {
				// With no active turf the list has zero pages.
				Integer count =
					fragment.activeTurfOptional
						.map(turf -> turf.getNumberOfFilledGroups(leagueLevel))
						.orElse(0);
				return count;
			}
			
			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
				Turf turf = fragment.activeTurfOptional.orElse(null);
				if (turf == null) {
					return;
				}
				
				View root = holder.itemView;
				int maxUnlocked = turf.getTotalGroupsInLeague(leagueLevel);
				
				// With at most one group the bar is hidden; otherwise progress is the bound
				// position plus one, so the bar follows whichever cell was bound last.
				if (maxUnlocked <= 1) {
					seekBar.setVisibility(INVISIBLE);
				}
				else {
					seekBar.setProgress(position + 1);
				}
				
				TextView title = (TextView)root.findViewById(R.id.league_group_title);
				title.setText(getContext().getString(R.string.league_group_x, position + 1));
				
				// The placeholder stays visible and the toplist hidden until the refresh callback
				// swaps them.
				final View tempView = root.findViewById(R.id.temp_toplist);
				tempView.setVisibility(VISIBLE);
				final TopListView topList = (TopListView)root.findViewById(R.id.toplist_list);
				topList.init(fragment, turf);
				topList.setType(ZoneGameType.League);
				topList.setToplist(new RankedItem(turf.idByLeagueAndGroup(leagueLevel, position + 1)));
				topList.setVisibility(INVISIBLE);
				
				// each cell has its own holder's timer
				TurfTimer timer = (TurfTimer)root.getTag();
				// Cancel first so a countdown left by what this cell showed before cannot fire
				// into it.
				timer.cancel();
				timer.setListener(new TurfTimer.TurfTimerListener() {
					@Override
					public void onUpdate(long millisRemaining) {}

					@Override
					public void onDone() {
						// The swap runs only after the refreshed data arrives, so the list never
						// shows empty.
						topList.refresh(new Runnable() {
							@Override
							public void run() {
								topList.setVisibility(VISIBLE);
								tempView.setVisibility(INVISIBLE);
							}
						});
					}

					@Override
					public boolean needUpdates() {
						// Only onDone matters here, so the timer is told no periodic updates are
						// needed.
						return false;
					}
				});
				timer.start();
			}
			
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				// Each created holder adds a timer, kept on its view for the cell's binds.
				TurfTimer timer = new TurfTimer(fragment.activity, 400L, null);
				timers.add(timer);
				View view = inflater.inflate(R.layout.league_group_horizontal_cell, parent, false);
				// onBindViewHolder reads this tag back and casts it to TurfTimer.
				view.setTag(timer);
				
				return new RecyclerView.ViewHolder(view) {};
			}
		});
		
		// The max equals the page count, so progress 1..count maps to positions 0..count-1; it is
		// computed once here and is 0 without a turf.
		seekBar.setMax(getAdapter().getItemCount());
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Ignoring programmatic changes keeps setProgress in onBindViewHolder from
				// scrolling the list again.
				if (!fromUser) {
					return;
				}
				scrollToPosition(progress - 1);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		
		// Jumps to the player's own group only when this list shows the player's league.
		fragment.activeTurfOptional
			.filter(turf -> isLeagueLevel(leagueLevel, turf))
			.ifPresent(turf -> this.scrollToGroup(turf));
	}


	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cancel every timer so none fires after the view has left the window.
		for (Object timer : timers) {
			((TurfTimer)timer).cancel();
		}
	}
}
