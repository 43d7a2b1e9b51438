package app.animation;

import android.view.animation.Animation;

/**
 * Lets the animation run out and leaves the view's visibility as it is.
 */
public class AnimationEndListener extends ViewAnimationListener {
    @Override
    public void onAnimationEnd(Animation animation) {
    }
}
