package app.animation;

import android.view.View;
import android.view.animation.Animation;

/**
 * Bound to the view being shown or hidden; at the end of a hide the view becomes GONE.
 * onAnimationEnd also takes null, when no animation ran.
 */
public class ViewAnimationListener implements Animation.AnimationListener {
    private View view;
    private boolean hideOnEnd;

    public void bind(View view, boolean hideOnEnd) {
        this.view = view;
        this.hideOnEnd = hideOnEnd;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (hideOnEnd && view != null)
            view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
