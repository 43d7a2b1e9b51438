/*
 * Holds one activity's game state: sponsor items and their downloaded images, known regions, a
 * rank table read from resources, settings stored in SharedPreferences, and a GPS bonus flag.
 * cacheItem records a sponsor once and copies its two image URLs into private files named by the
 * sponsor code. loadImage and loadSmallImage then serve bitmaps from in-memory maps and fall back
 * to those files. Settings are addressed by a byte index into two parallel arrays, and the
 * default's type picks the preference accessor. clearCaches empties the in-memory maps but leaves
 * the files on disk.
 */
package app.game;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.daldezo.turf.Turf;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.events.BusProvider;
import app.events.Rank;
import app.events.Badge;
import app.events.Sponsor;
import app.events.Notification;
import app.events.Team;

import app.dialogs.TurfMarkerManager;
import app.dialogs.AppUtils;
import app.dialogs.HttpUtil;

import se.turfwars.android.R;

public class ImageCache {

	public static final Locale defaultLocale = Locale.getDefault();
	public static final Badge unknownRegion = new Badge(0, 0, "Unknown");

	public static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
	public Badge region = unknownRegion, lastRegion = unknownRegion;
	public Locale locale;
	public Locale systemLocale;

	// Default values, indexed like settingKeys
	private static final Object settingDefaults[] = {
			58905699, 15450415,
			7, "", false,
			false, true,
			false, true,
			0, 0, 0,
			false, false, false, false, true, false
	};

	/**
	 * Parallel to settingDefaults, so the same index gives a key and its default. Both arrays must
	 * be reordered and extended together, and an index past either one throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String settingKeys[] = {
			"sla", "slo", "sz", "ws", "gps", "snb", "vib", "ev", "snd", "st_zt",
			"st_dt", "st_regions", "optt", "scr_on", "cht_ts", "ori_ch", "first", "autoclosetod"
	};

	/**
	 * These two are plain HashMaps keyed by id, unlike cachedItems and regions, which are wrapped
	 * as synchronized maps.
	 */
	private final Map smallImages, images;
	public final Map cachedItems, regions;
	private boolean gpsBonusActive;
	private final Activity activity;
	private final List ranks;
	private SharedPreferences prefs;

	public ImageCache(final Activity activity) {
		ranks = new ArrayList();
		smallImages = new HashMap();
		images = new HashMap();
		cachedItems = Collections.synchronizedMap(new HashMap());
		regions = Collections.synchronizedMap(new HashMap());
		gpsBonusActive = false;

		this.activity = activity;
		regions.put(unknownRegion.id, unknownRegion);
		prefs = activity.getSharedPreferences("prfs", Context.MODE_PRIVATE);

		// Each entry is split on semicolons as id, name and points. A non-numeric field throws
		// NumberFormatException, and fewer than three fields throws
		// ArrayIndexOutOfBoundsException. getRank reads the list in this resource order.
		String ranks[] = activity.getResources().getStringArray(R.array.ranks);
		for (int j = 0; j < ranks.length; j++) {
			String arr[] = ranks[j].split(";");
			Rank rank = new Rank();
			rank.id = Integer.parseInt(arr[0]);
			rank.name = arr[1];
			rank.points = Integer.parseInt(arr[2]);
			this.ranks.add(rank);
		}

	}

	private void saveImage(final int id, final String url) {
		// Skips the download when the bitmap is already in memory or its file decodes.
		if (loadImage(id) != null) {
			return;
		}

		InputStream is = null;
		FileOutputStream fos = null;
		try {
			is = HttpUtil.openUrlStream(url);
			// The id becomes the file name, so id 42 is written to "42.si"; failures while
			// downloading or writing are swallowed.
			fos = activity.openFileOutput(Integer.toString(id) + ".si", Context.MODE_PRIVATE);
			final byte buffer[] = new byte[4096];
			int count;
			while ((count = is.read(buffer, 0, buffer.length)) != -1) {
				fos.write(buffer, 0, count);
			}
		} catch (Exception ex) {
		} finally {
			AppUtils.closeQuietly(is, fos);
		}
	}

	private void saveSmallImage(final int id, final String url) {
		if (loadSmallImage(id) != null) {
			return;
		}

		InputStream is = null;
		FileOutputStream fos = null;
		try {
			is = HttpUtil.openUrlStream(url);
			fos = activity.openFileOutput(Integer.toString(id) + ".szi", Context.MODE_PRIVATE);
			final byte buffer[] = new byte[4096];
			int count;
			while ((count = is.read(buffer, 0, buffer.length)) != -1) {
				fos.write(buffer, 0, count);
			}
		} catch (Exception ex) {
		} finally {
			AppUtils.closeQuietly(is, fos);
		}
	}

	void cacheItem(Sponsor sponsor) {
		if (cachedItems.containsKey(sponsor.code)) {
			return;
		} else {
			// The code is stored before the downloads, so a later call with the same code returns
			// early even if a download failed.
			cachedItems.put(sponsor.code, sponsor);
			saveSmallImage(sponsor.code, sponsor.smallImageUrl);
			saveImage(sponsor.code, sponsor.imageUrl);
			return;
		}
	}

	public Object getSetting(final byte index) {
		// The default's runtime type picks the accessor: index 2 reads getInt("sz", 7), and index
		// 3 reads getString("ws", "").
		final Object def = settingDefaults[index];
		final String key = settingKeys[index];
		if (def instanceof Boolean) {
			return prefs.getBoolean(key, ((Boolean) def).booleanValue());
		}
		if (def instanceof String) {
			return prefs.getString(key, (String) def);
		}
		if (def instanceof Integer) {
			return prefs.getInt(key, ((Integer) def).intValue());
		}
		if (def instanceof Long) {
			return prefs.getLong(key, ((Long) def).longValue());
		}
		return Boolean.valueOf(false);
	}

	// Returns the last rank whose threshold the given points reach
	public final synchronized Rank getRank(final int points) {
		// Starting from the first rank means points below every threshold still get ranks.get(0);
		// an empty rank list throws here.
		Rank rank = (Rank) ranks.get(0);
		Object previous = rank;
		for (Iterator iterator = ranks.iterator(); iterator.hasNext(); ) {
			Object next = iterator.next();
			rank = (Rank) next;
			// With thresholds 0, 100 and 250 and 120 points, the loop stops at 250 and returns the
			// rank with threshold 100.
			if (rank.points > points) {
				break;
			}
			previous = rank;
		}
		return (Rank) previous;
	}

	public Badge getRegion(final int id) {
		return (Badge) regions.get(id);
	}

	public Bitmap loadImage(final int id) {
		Bitmap bitmap = (Bitmap) images.get(id);
		if (bitmap != null) {
			return bitmap;
		}
		try {
			// A missing file throws FileNotFoundException, which is caught, so the method returns
			// null.
			FileInputStream fis = activity.openFileInput(Integer.toString(id) + ".si");
			bitmap = BitmapFactory.decodeStream(fis);
			AppUtils.closeQuietly(new Object[]{
					fis
			});
			// decodeStream can yield null for undecodable data. That null is stored, but the
			// lookup above treats it as a miss, so the file is read again next time.
			images.put(id, bitmap);
		} catch (Exception e) {
		}
		return bitmap;
	}

	public Bitmap loadSmallImage(final int id) {
		Bitmap bitmap = (Bitmap) smallImages.get(id);
		if (bitmap != null) {
			return bitmap;
		}
		FileInputStream fis = null;
		try {
			fis = activity.openFileInput(Integer.toString(id) + ".szi");
			bitmap = BitmapFactory.decodeStream(fis);
			smallImages.put(id, bitmap);
		} catch (Exception ex) {
		} finally {
			AppUtils.closeQuietly(fis);
		}
		return bitmap;
	}

	public boolean isTurfOwned(TurfMarkerManager markerManager, Turf turf) {
		final Team entry = markerManager.getEntry(turf.getUserId());
		// The turf counts as owned only when the marker manager has an active Team entry for the
		// turf's user id.
		return entry != null && entry.isActive();
	}

	public void clearCaches() {
		images.clear();
		smallImages.clear();
		cachedItems.clear();
		regions.clear();
	}

	public boolean addRegion(Badge region) {
		// Only inserts ids not yet present and returns whether it did; updateRegion does the
		// reverse and only replaces existing ids.
		if (regions.get(region.id) == null) {
			regions.put(region.id, region);
			return true;
		}
		return false;
	}

	public void setSetting(final byte index, final Object value) {
		// Unlike getSetting, the type comes from the value passed in, and a value of any other
		// type is ignored. commit writes synchronously.
		final String key = settingKeys[index];
		if (value instanceof Boolean) {
			prefs.edit().putBoolean(key, ((Boolean) value).booleanValue()).commit();
		} else if (value instanceof String) {
			prefs.edit().putString(key, (String) value).commit();
		} else if (value instanceof Integer) {
			prefs.edit().putInt(key, ((Integer) value).intValue()).commit();
		} else if (value instanceof Long) {
			prefs.edit().putLong(key, ((Long) value).longValue()).commit();
		}
	}

	public boolean setGpsBonus(final boolean status) {
		if (!status) {
			gpsBonusActive = false;
		} else {
			// The notification is posted only when the flag turns from false to true, so repeated
			// true calls post it once.
			if (!gpsBonusActive) {
				final Notification notification = new Notification(R.string.gps_bonus, 1, (byte) 7);
				BusProvider.getBus().post(notification);
			}
			gpsBonusActive = true;
		}
		return gpsBonusActive;
	}

	public void updateRegion(Badge region) {
		if (regions.get(region.id) != null) {
			regions.put(region.id, region);
		}
	}
}
