/*
 * Builds two pools of fifty hidden ImageViews, one for thumbnails and one for markers, inside a
 * container. Pools and container are static, so all instances share them and each new instance
 * replaces the container.
 */
package app.dialogs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class ImageViewPool {

    private static List markerViews = new ArrayList();
    private static OverlayCache helper = new OverlayCache();
    private static List thumbViews = new ArrayList();
    private static ViewGroup container;
    private static boolean ready = false;

    public ImageViewPool(ViewGroup view) {
        container = view;
        fillPools();
    }

    private static void fillPools() {
        // A pool is filled only when the ready flag is set and that pool is still empty, so
        // repeated calls add no duplicates.
        if ((ready) && (thumbViews.size() == 0)) {
            for (int i = 0; i < 50; i++) {
                ImageView view = new ImageView(container.getContext());
                view.setVisibility(View.GONE);
                // Zero-size layout params plus GONE keep pooled views out of layout until they are
                // used.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0,
                        0);

                container.addView(view, lp);
                thumbViews.add(view);
            }
        }

        if ((ready) && (markerViews.size() == 0)) {
            for (int i = 0; i < 50; i++) {
                ImageView view = new ImageView(container.getContext());
                view.setVisibility(View.GONE);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0,
                        0);

                container.addView(view, lp);
                markerViews.add(view);

            }
        }
    }
}
