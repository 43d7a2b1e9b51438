package app.dialogs;

import android.widget.ImageView;

import com.daldezo.turf.ZoneType;
import com.squareup.picasso.Picasso;

import org.apache.commons.lang3.a_2;

import se.turfwars.android.R;

/**
 * Avoids several copies of the same loading strategy.
 */
public abstract class ZoneImageLoader {

    /**
     * loading_spinner serves both as the placeholder and as the error image below.
     */
    private static void setZonePlaceholder(ImageView imageView) {
        Picasso.g()
                .i(R.drawable.loading_spinner)
                .d(imageView);
    }

    public static void loadZoneImage(ImageView imageView, ZoneType zoneType) {
        // A null zone type shows the placeholder instead of loading.
        if (zoneType == null) {
            setZonePlaceholder(imageView);
        } else {
            loadZoneUrl(imageView, zoneType.imageUrl);
        }
    }

    public static void loadZoneUrl(ImageView imageView, String url) {
        if (a_2.a(url)) {
            setZonePlaceholder(imageView);
        } else {
            try {
                Picasso.g()
                        .k(url)
                        .f(R.drawable.loading_spinner)
                        .d(imageView);
            } catch (Exception ex) {
                // A failure while starting the load falls back to the placeholder rather than
                // propagating.
                setZonePlaceholder(imageView);
            }
        }
    }
}
