/*
 * Pairs a map position and an index with one callback for when the target is selected and another
 * for when it is dismissed.
 */
package app.events;

import com.google.android.gms.maps.model.LatLng;

public class MapTarget {
    public LatLng position;
    public int index;
    public Runnable onSelect;
    public Runnable onDismiss;

    public MapTarget(LatLng position, int index, Runnable onSelect, Runnable onDismiss) {
        this.position = position;
        this.index = index;
        this.onSelect = onSelect;
        this.onDismiss = onDismiss;
    }
}
