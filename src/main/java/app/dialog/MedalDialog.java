/*
 * Announces a newly earned medal in the new-medal layout: it loads the medal's image and title,
 * wires the close button to dismiss, and pulses a glow behind the image. The medal is looked up
 * once in the constructor, and fill relies on it.
 */
package app.dialog;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldezo.turf.Medal;

import app.TurfMapFragment;

import app.dialogs.MedalImageLoader;

import se.turfwars.android.R;

public class MedalDialog extends BaseDialog {

    private final Medal medal;

    public MedalDialog(TurfMapFragment activity, int medalId) {
        super(activity, R.layout.dialog_newmedal);
        // fill reads medal.title without a null check, so medalId must resolve to a medal.
        medal = activity.cameraTracker.findMedal(medalId);
    }

    /**
     * Uses createDialog rather than the show call the other dialogs use.
     */
    @Override void setup() {
        createDialog(null, true, true);
    }

    @Override
    void fill() {
        ImageView img = (ImageView) view.findViewById(R.id.image);
        MedalImageLoader.loadMedalImage(img, medal);
        ((TextView)view.findViewById(R.id.medalname)).setText(medal.title);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissIfShowing();
            }
        };
        view.findViewById(R.id.button_close).setOnClickListener(onClickListener);

        View imageGlow = view.findViewById(R.id.image_glow);
        imageGlow.setVisibility(View.VISIBLE);

        // With only end values given, the glow scales from its current size to 1.2 on both axes
        // over 1000 ms. REVERSE with INFINITE repeats makes it swell and shrink back without end,
        // one second each way.
        ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(imageGlow,
                PropertyValuesHolder.ofFloat("scaleX", 1.2f),
                PropertyValuesHolder.ofFloat("scaleY", 1.2f));

        scaleDown.setDuration(1000);
        scaleDown.setRepeatCount(ObjectAnimator.INFINITE);
        scaleDown.setRepeatMode(ObjectAnimator.REVERSE);
        scaleDown.start();
    }

}
