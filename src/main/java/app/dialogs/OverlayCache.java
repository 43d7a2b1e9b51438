/*
 * Declares three private sparse-array caches, keyed by int, for zones, markers and polygons.
 */
package app.dialogs;

import android.util.SparseArray;

public class OverlayCache
{
	private SparseArray zoneCache = new SparseArray();
	private SparseArray markerCache = new SparseArray();
	private SparseArray polygonCache = new SparseArray();
}
