/*
 * Assigns each map layer a draw z-index: the dark tile layer sits lowest at -100, and markers,
 * tags and non-flat items share 5.
 */
package app.dialogs;

public enum MapLayerType {
    DARK_LAYER_TILE_LAYER(-100),
    EVENT_AREA_POLYGON(0),
    ZONE_POLYGON_OVERLAY_IMAGE(1),
    NATIVE_TILE_WITH_MARKERS(3),
    MAP_ITEM_FLAT(4),
    USER_MARKER(5),
    USER_TAG(5),
    MAP_ITEM_NOT_FLAT(5);

    private final float zIndex;

    MapLayerType(float zIndex) {
        this.zIndex = zIndex;
    }

    public float getZIndex() {
        return zIndex;
    }
}
