/*
 * Static helpers that turn the active turf's tracker distance, session time and revisit count into
 * display strings; the class holds no state.
 */
package app.dialogs;

import com.daldezo.turf.Turf;

import se.turfwars.android.R;

import app.TurfMapFragment;

public abstract class TurfFormatter {

	/**
	 * format session distance
	 */
	public static String[] formatDistance(Turf turf) {
		// The tracker distance is multiplied by 1000, and the tiers below treat the result as
		// metres: 500 shows "500" m, 2345 shows "2.35" km and 23456 shows "23.5" km. String.format
		// uses the default locale, so the decimal mark can be a comma.
		double length = turf.getTrackerDistance()*1000;
		String[] arr = new String[2];
		if (length <= 0)
		{
			arr[0] = "0";
			arr[1] = "m";
		}
		else if (length < 1000)
		{
			arr[0] = String.format("%.0f", length);
			arr[1] = "m";
		}
		else if (length < 10000)
		{
			arr[0] = String.format("%.2f", length/1000);
			arr[1] = "km";
		}
		else if (length < 100000)
		{
			arr[0] = String.format("%.1f", length/1000);
			arr[1] = "km";
		}
		else
		{
			arr[0] = String.format("%.0f", length/1000);
			arr[1] = "km";
		}
		return arr;
	}

	/**
	 * format session duration
	 */
	public static String formatDuration(Turf turf) {
		long time = turf.getTrackerSessionTime();
		String timeStr = "00:00:00";
		// Takes milliseconds. For 3,725,000, hours is 1 and minutes is 2; after one hour and one
		// minute are subtracted, 65,000 gives seconds (65 % 60) = 5, so the result is "01:02:05".
		// Zero or negative time stays "00:00:00".
		if (time > 0)
		{
			String prefix = "";
			long days = (time / (1000*60*60*24));
			if (days > 0)
			{
				prefix = "Days: "+days+" ";
				time = time-((long)1000*60*60*24);
			}
			long hours = (time / (1000*60*60))%24;
			timeStr = prefix+String.format("%02d:", hours);
			if (hours > 0)
				time = time-((long)1000*60*60);
			long minutes = (time / (1000*60))%60;
			timeStr += String.format("%02d:", minutes);
			if (minutes > 0)
				time = time-((long)1000*60);
			long seconds = (time / (1000))%60;
			timeStr += String.format("%02d", seconds);
		}
		return timeStr;
	}

	/**
	 * @return revisit text
	 */
	static String revisitText(TurfMapFragment mapScreen) {
		// Empty string when there is no active turf or the revisit count is not positive.
		return mapScreen.activeTurfOptional.map(Turf::getTrackerRevisits)
				.filter(TurfFormatter::isPositive)
				.map(v -> revisitMessage(mapScreen, v))
				.orElse("");
	}

	private static boolean isPositive(Integer v) {
		return v > 0;
	}

	private static String revisitMessage(TurfMapFragment mapScreen, Integer v) {
		return mapScreen.resources.getString(R.string.tracker_revisits, v);
	}
}
