package com.daldezo.turf;

import android.graphics.Bitmap;

/**
 * A rendered zone and the corners it covers, {latE6, lngE6} each.
 */
public class ZoneImage {
    public final Bitmap bitmap;
    public final int[] southWest;
    public final int[] northEast;

    /**
     * position is the south-west corner, size the extent in latE6 and lngE6.
     */
    public ZoneImage(Bitmap bitmap, int[] position, int[] size) {
        this.bitmap = bitmap;
        this.southWest = position;
        this.northEast = new int[]{position[0] + size[0], position[1] + size[1]};
    }
}
