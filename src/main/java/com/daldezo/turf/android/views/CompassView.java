/*
 * Draws an image and a shadow drawable, both rotated by the azimuth and squashed vertically by the
 * tilt. setOrientation stores the angles, sets opacity, and invalidates the view so draw applies
 * the transforms.
 */
package com.daldezo.turf.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import se.turfwars.android.R;

public class CompassView extends AppCompatImageView {

	private float azimuth = 0;

	private float tilt = 0;

	private final Drawable shadow;

	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);

		shadow = context.getResources().getDrawable(R.drawable.compass_shadow);
	}

	public void setOrientation(final float azimuth, final float tilt) {
		this.azimuth = azimuth;
		this.tilt = tilt;

		// The absolute value peaks at 45 degrees. At azimuth 0 it is 0, so opacity in the
		// near-north range depends only on tilt.
		float sinIn90 = (float) Math.sin((float) Math.toRadians(360 - azimuth) * 2);

		// Between 45 and 315 the image is fully opaque. Near north it fades, and at azimuth 0 with
		// tilt 0 its alpha is 0.
		if((azimuth < 315) && (azimuth > 45)){
			shadow.setAlpha((int) (255 * (0 + tilt/45)));//(0-1)
			setAlpha((int) (255 * 1));
		} else{
			shadow.setAlpha((int) (255 * (0 + tilt/45)));//(0-1)
			setAlpha((int) (255 * Math.min(1, Math.max(0, (sinIn90 < 0 ? -sinIn90 : sinIn90) + (tilt/45)))));
		}

		invalidate();
	}

	@Override
	public void draw(Canvas canvas) {
		final int width = this.getWidth();
		final int height = this.getHeight();

		canvas.save();
		// The shadow is shifted down by tilt/50 of a third of the height; a tilt of 50 shifts it
		// by one third.
		canvas.translate(0, (tilt/50) * ((float)height/3f));
		canvas.scale(1, 1 - (tilt/100), width/2, height/2);
		canvas.rotate(-azimuth, width/2, height/2);
		shadow.setBounds(0, 0, width, height);
		shadow.draw(canvas);
		canvas.restore();

		canvas.save();
		canvas.scale(1, 1 - (tilt/100), width/2, height/2);
		canvas.rotate(-azimuth, width/2, height/2);
		super.draw(canvas);
		canvas.restore();
	}
}
