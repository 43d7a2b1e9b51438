/*
 * Loads a medal image into an ImageView with Picasso. It falls back to the unknown-medal drawable
 * whenever there is nothing to load or loading fails.
 */
package app.dialogs;

import android.widget.ImageView;

import com.daldezo.turf.Medal;
import com.squareup.picasso.Picasso;

import org.apache.commons.lang3.StringUtils;

import se.turfwars.android.R;

/**
 * Avoids several copies of the same loading strategy.
 */
public abstract class MedalImageLoader {

    private static void setMedalPlaceholder(ImageView imageView) {
        Picasso.get()
                .load(R.drawable.medal_unknown)
                .into(imageView);
    }

    public static void loadMedalImage(ImageView imageView, Medal medal) {
        // A null medal or an empty URL goes straight to the placeholder, with no request made.
        if (medal == null) {
            setMedalPlaceholder(imageView);
        } else {
            loadMedalUrl(imageView, medal.imageUrl);
        }
    }

    public static void loadMedalUrl(ImageView imageView, String url) {
        if (StringUtils.isEmpty(url)) {
            setMedalPlaceholder(imageView);
        } else {
            try {
                // The error drawable covers a failed load; the catch covers exceptions thrown
                // while building the request.
                Picasso.get()
                        .load(url)
                        .error(R.drawable.medal_unknown)
                        .into(imageView);
            } catch (Exception ex) {
                setMedalPlaceholder(imageView);
            }
        }
    }
}
