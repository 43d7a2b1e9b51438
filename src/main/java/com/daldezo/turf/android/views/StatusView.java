/*
 * Shows a status bar with a swappable background, a points counter, and pph and zone counts.
 * flashMessage briefly puts text in the counter and later restores the points through the
 * fragment's timers. setUserPoints animates from the old count to the new one over 500.
 */
package com.daldezo.turf.android.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.MainThread;

import com.daldezo.turf.android.activity.Splash;

import se.turfwars.android.R;

public class StatusView extends RelativeLayout {

	/**
	 * Caches the applied resource id, starting at 0, so repeat calls skip setImageResource.
	 */
	private int statusBarResource;
	private int userPoints;

	public StatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@MainThread
	private void setStatusBarResourceIfNeeded(int resource) {
		if (this.statusBarResource == resource) {
			// Already set.
			return;
		}

		final ImageView backgroundImage = findViewById(R.id.statusBarBackgroundImage);
		// The cache is updated only after a successful set, so a later call retries if the image
		// was missing.
		if (backgroundImage == null) {
			return;
		}
		backgroundImage.setImageResource(resource);
		this.statusBarResource = resource;
	}

	public void showDefaultStatusBar() {
		setStatusBarResourceIfNeeded(R.drawable.statusbar);
	}

	public void showTeamStatusBar() {
		setStatusBarResourceIfNeeded(R.drawable.statusbar_teams);
	}

	public void flashMessage(String text, long delay) {
		// Null text just restores the current points.
		if (text == null) {
			setUserPoints(userPoints);
			return;
		}

		StatusViewTextFlicker flicker = (StatusViewTextFlicker) findViewById(R.id.flickerView);
		flicker.setText(text);

		// A delay of -1 leaves the text until something else overwrites it.
		if (delay == -1) {
			return;
		}

		((Splash)getContext()).getMainFragment().timers.scheduleOnce((Splash)getContext(), delay, new Runnable() {
			@Override
			public void run() {
				setUserPoints(userPoints);
			}
		});
	}

	/**
	 * Posted to the UI thread so other threads can call it; the context must be an Activity.
	 */
	public void setUserPPH(final int pph) {
		((Activity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView) findViewById(R.id.status_pph)).setText("" + pph);
			}
		});
	}

	public void setUserPoints(final int points) {
		final StatusViewTextFlicker flicker = (StatusViewTextFlicker) findViewById(R.id.flickerView);
		if(flicker == null){
			return;
		}
		// Only a nonzero, changed value is animated. userPoints is updated first, so a flash
		// restore during the animation shows the new total.
		if(points != 0 && points != this.userPoints){
			final long interval = 500;
			final int previousPoints = this.userPoints;
			this.userPoints = points;
			((Splash)getContext()).getMainFragment().timers.schedule((Splash)getContext(), -1, interval, new Runnable() {
				@Override
				public void run() {
					flicker.setTextPoints(points);
				}
			}, new Runnable() {
				long endTime = System.currentTimeMillis() + interval;

				@Override
				public void run() {
					long remainingTime = endTime - System.currentTimeMillis();
					// The value is interpolated by elapsed time: from 100 to 200 with 250
					// remaining gives 100 + 100*250/500 = 150.
					long newPoints = previousPoints + ((points - previousPoints) * (interval - remainingTime) / interval);
					flicker.setTextPoints(newPoints);
				}
			});
		} else {
			this.userPoints = points;
			flicker.setTextPoints(points);
		}
	}

	public void setUserZones(final int zones) {
		((Activity)getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView)
						findViewById(R.id.status_zones)).setText("" + zones);
			}
		});
	}
}
