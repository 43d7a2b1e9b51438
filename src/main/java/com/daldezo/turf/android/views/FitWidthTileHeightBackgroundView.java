package com.daldezo.turf.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Fits the width of an image, but tiles its height. Note that it's quite "basic"
 * so if you need other functionality, like take image padding into account, some tweaks will be needed.
 */
public class FitWidthTileHeightBackgroundView extends AppCompatImageView{
	public FitWidthTileHeightBackgroundView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Needs a BitmapDrawable, or the cast throws.
		BitmapDrawable drawable = (BitmapDrawable) getDrawable();
		Rect bounds = drawable.getBounds();

		int height = getHeight();
		int width = getWidth();

		Matrix matrix = getImageMatrix();


		// The same factor is used on both axes to keep the aspect ratio. A 100 px wide bitmap in a
		// 300 px view scales by 3.
		float scaleFactor = (float)width / (float)bounds.width();

		matrix.setScale(scaleFactor, scaleFactor);

		canvas.save();
		canvas.concat(matrix);
		drawable.draw(canvas);
		while ((bounds.height() * scaleFactor) < height) {
			// The canvas is already scaled, so this step is in bitmap units, while height counts
			// down in view pixels.
			canvas.translate(0, bounds.height());
			drawable.draw(canvas);
			height -= (bounds.height() * scaleFactor);
		}
		canvas.restore();
	}
}
