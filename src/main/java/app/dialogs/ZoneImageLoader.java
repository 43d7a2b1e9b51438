/*
 * Loads a zone type's image into an ImageView with Picasso, showing the loading spinner when there
 * is nothing to load or loading fails.
 */
package app.dialogs;

import android.widget.ImageView;

import com.daldezo.turf.ZoneType;
import com.squareup.picasso.Picasso;

import org.apache.commons.lang3.StringUtils;

import se.turfwars.android.R;

/**
 * Avoids several copies of the same loading strategy.
 */
public abstract class ZoneImageLoader {

    private static void setZonePlaceholder(ImageView imageView) {
        Picasso.get()
                .load(R.drawable.loading_spinner)
                .into(imageView);
    }

    public static void loadZoneImage(ImageView imageView, ZoneType zoneType) {
        // A null zone type or an empty URL shows the spinner, with no request made.
        if (zoneType == null) {
            setZonePlaceholder(imageView);
        } else {
            loadZoneUrl(imageView, zoneType.imageUrl);
        }
    }

    public static void loadZoneUrl(ImageView imageView, String url) {
        if (StringUtils.isEmpty(url)) {
            setZonePlaceholder(imageView);
        } else {
            // The error drawable covers a failed load; the catch covers exceptions thrown while
            // setting up the request.
            try {
                Picasso.get()
                        .load(url)
                        .error(R.drawable.loading_spinner)
                        .into(imageView);
            } catch (Exception ex) {
                setZonePlaceholder(imageView);
            }
        }
    }
}
