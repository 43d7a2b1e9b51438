/*
 * Wraps the map view of a SupportMapFragment in a FrameLayout that reports touch gestures to an
 * optional listener, while still passing every event on to the map. getView returns the inner map
 * view rather than the wrapper.
 */
package com.daldezo.turf.android.tools;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

public class TurfTouchableSupportMapFragment extends SupportMapFragment {

    private TurfTouchableSupportMapFragmentListener touchListener;
    private View mapView;
    private TouchInterceptLayout touchLayout;

    public void setTouchListener(TurfTouchableSupportMapFragmentListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public View getView() {
        return mapView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        mapView = super.onCreateView(inflater,container,bundle);
        // Wrap the map view so touch events can be observed
        touchLayout = new TouchInterceptLayout(getActivity());
        touchLayout.addView(mapView);
        return touchLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fragment library hides the root view it made and shows again the one getView() returns, the inner
        // map view: the wrapper takes that alpha too.
        touchLayout.setAlpha(mapView.getAlpha());
    }

    class TouchInterceptLayout extends FrameLayout {
        public TouchInterceptLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Events are observed, not consumed: the super call below runs whether or not a
            // listener is set.
            if (touchListener != null) {
                float x = ev.getX();
                float y = ev.getY();
                // getAction() keeps the pointer index bits, so down or up events of a secondary
                // pointer match no case; a cancel ends the drag like an up.
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchListener.onStartDrag(x, y);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        touchListener.onEndDrag(x, y);
                        break;
                    case MotionEvent.ACTION_UP:
                        touchListener.onEndDrag(x, y);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        touchListener.onMoved();
                }
            }
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Drag start and end get the touch position in the wrapper's coordinates, while moves carry no
     * position.
     */
    public interface TurfTouchableSupportMapFragmentListener {

        void onStartDrag(float x, float y);

        void onEndDrag(float x,float y);

        void onMoved();
    }
}
