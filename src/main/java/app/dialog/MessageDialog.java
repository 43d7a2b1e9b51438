/*
 * Shows an informational dialog with a title, message and single confirm button, plus one image
 * taken from a medal, a zone type or a drawable resource id. Each constructor fills one image
 * source and sets the others to null or 0. fill uses the first one present, then centres the title
 * and message text.
 */
package app.dialog;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldezo.turf.Medal;
import com.daldezo.turf.ZoneType;

import app.TurfMapFragment;

import app.dialogs.MedalImageLoader;
import app.dialogs.ZoneImageLoader;

import se.turfwars.android.R;

public class MessageDialog extends BaseDialog {

    private final String title;
    private final String message;
    private final String confirmLabel;
    private final int iconResId;
    private final ZoneType icon;
    private final Medal medal;

    public MessageDialog(TurfMapFragment activity, String title, String message, String confirmLabel, int iconResId) {
        super(activity, R.layout.dialog_normal);
        this.title = title;
        this.message = message;
        this.confirmLabel = confirmLabel;
        this.iconResId = iconResId;
        this.icon = null;
        this.medal = null;
    }

    public MessageDialog(TurfMapFragment activity, String title, String message, String confirmLabel, ZoneType icon) {
        super(activity, R.layout.dialog_normal);
        this.title = title;
        this.message = message;
        this.confirmLabel = confirmLabel;
        this.iconResId = 0;
        this.icon = icon;
        this.medal = null;
    }

    public MessageDialog(TurfMapFragment activity, String title, String message, String confirmLabel, Medal medal) {
        super(activity, R.layout.dialog_normal);
        this.title = title;
        this.message = message;
        this.confirmLabel = confirmLabel;
        this.iconResId = 0;
        this.medal = medal;
        this.icon = null;
    }

    @Override void setup() {
        show(null, true);
    }

    @Override
    void fill() {
        // No cancel label and no callbacks are passed; the only extra content is the image set
        // below.
        configureViews(title, message, confirmLabel, null, null, null, null);

        ImageView imageView = (ImageView) view.findViewById(R.id.image);

        // A medal wins over a zone type, and the resource id is tried only when both are null, so
        // the Medal and ZoneType constructors leave iconResId at 0.
        if (medal != null) {
            MedalImageLoader.loadMedalImage(imageView, medal);
            imageView.setVisibility(View.VISIBLE);
        }
        else if (icon != null) {
            ZoneImageLoader.loadZoneImage(imageView, icon);
            imageView.setVisibility(View.VISIBLE);
        }
        else {
            // If setImageResource throws for the given id, the exception is swallowed and the
            // image keeps the visibility its layout gives it; the title and message are still
            // centred.
            try {
                imageView.setImageResource(iconResId);
                imageView.setVisibility(View.VISIBLE);
            } catch (Exception e) {}
        }

        ((TextView) view.findViewById(R.id.title)).setGravity(Gravity.CENTER_HORIZONTAL);
        ((TextView) view.findViewById(R.id.message)).setGravity(Gravity.CENTER_HORIZONTAL);
    }
}
