package app.dialogs;

import android.graphics.Matrix;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldezo.turf.android.activity.Splash;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import se.turfwars.android.R;

/**
 * This class shows a directional arrow for tracking users towards the nearest flag
 *
 */
public class NearestZoneArrow {
	private ImageView arrowView;
	private TextView tutorialView;
	private boolean visible;
	private final ViewGroup container;
	private LatLng target;
	private Matrix rotationMatrix = new Matrix();

	/**
	 *
	 * @param container
	 *            The view holding the arrow
	 */
	public NearestZoneArrow(ViewGroup container) {
		this.container = container;
		arrowView = (ImageView) container.findViewById(R.id.nearestZoneArrow);
		tutorialView = (TextView) container.findViewById(R.id.tutorialText);
	}

	/**
	 *
	 * @return true if the arrow is visible
	 */
	public synchronized boolean isVisible() {
		return visible;
	}

	/**
	 * set the location where the arrow points to
	 *
	 * @param target
	 */
	public void setTarget(LatLng target) {
		this.target = target;
	}

	/**
	 * show or hide arrow
	 *
	 * @param visible
	 */
	public synchronized void setVisible(final boolean visible) {
		if (visible == this.visible)
			return;
		// The flag changes at once under the lock, while the fade is posted to the UI thread
		// whichever thread calls this; the container's context must be a Splash or the cast fails.
		this.visible = visible;

		((Splash)container.getContext()).runOnUiThread(new Runnable() {
			public void run() {
				if (visible)
					((Splash)container.getContext()).getMainFragment().showViewAnimated(container.getId(), R.anim.fade_in_long);
				else
					((Splash)container.getContext()).getMainFragment().hideViewAnimated(container.getId(), R.anim.fade_out_long);
			}
		});
	}

	/**
     * Update arrow rotation according to the camera rotation
     *
	 * @param cameraPosition
	 * @param projection
	 */
	public void updateArrow(CameraPosition cameraPosition, Projection projection) {
		if (!visible)
			return;
		if (container.getVisibility() == View.GONE)
			return;
		// A target whose two coordinates are both zero is treated as unset.
		if (target == null || (target.latitude == 0 && target.longitude == 0))
			return;

		final int width = container.getWidth();
		final int height = container.getHeight();

		// Get map camera position
		final LatLng camCenter = cameraPosition.target;
		// Calculate the rotation angle (between north and this location's position)
		float arrowRotation = (float) ( (float) Math.toRadians(360 - cameraPosition.bearing) + Math.atan2(target.longitude - camCenter.longitude, target.latitude - camCenter.latitude) );

		// arrowRotation combines 360 minus cameraPosition.bearing, in radians, with the atan2 angle from
		// the camera centre to the target.
		Point screenCamPos, screenCenter, screenMarker;
		screenCamPos = projection.toScreenLocation(camCenter);
		screenMarker = projection.toScreenLocation(target);
		screenCenter = new Point(width / 2, height / 2);

		// The marker's pixel offset from the camera is applied to the container's centre, giving a
		// point in view coordinates rather than map coordinates.
		float dx = screenCenter.x + (screenMarker.x - screenCamPos.x); // find correct X on view rectangle
		float dy = screenCenter.y + (screenMarker.y - screenCamPos.y); // find correct Y on view rectangle

		float arrowSize = arrowView.getHeight();
		float halfRadius = arrowSize/2;

		// to know where to place the arrow, calculate a point at a distance of halfRadius
		// from the target's screen point, at the same angle as the arrow's rotation
		float halfSize = arrowSize/2;
		// Step back halfRadius along the arrow direction, then subtract halfRadius to get the
		// top-left corner; with arrowSize 40 and rotation 0, x = dx - 20 and y = dy.
		float x = (float) (dx - (Math.sin(arrowRotation) * halfRadius)) - halfRadius;
		float y = (float) (dy + (Math.cos(arrowRotation) * halfRadius)) - halfRadius;

		// If the point is off the view, clip it to the view
		if (x < 0) x = 0;
		// Clamping keeps the whole arrow inside the view, and its top is never placed above the
		// tutorial text's height.
		if (x > width - (arrowSize)) x = width - (arrowSize);
		if (y < tutorialView.getHeight()) y = tutorialView.getHeight();
		if (y > height - (arrowSize)) y = height - (arrowSize);

		// prepare rotation
	    rotationMatrix.reset();
		// The image matrix only takes effect with the MATRIX scale type.
		arrowView.setScaleType(ImageView.ScaleType.MATRIX);
	    // The pivot uses half the view height on both axes, so the arrow image is expected to be
	    // square.
	    rotationMatrix.postRotate( (float) Math.toDegrees(arrowRotation), halfSize, halfSize);

		// apply rotation
		arrowView.setImageMatrix(rotationMatrix);
		// The cast requires the arrow's parent to be a RelativeLayout.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) arrowView.getLayoutParams();

		// position the arrow through its margins
		params.topMargin = (int) y;
		params.leftMargin = (int) x;
		arrowView.setLayoutParams(params);
		arrowView.setVisibility(View.VISIBLE);

	}

}
