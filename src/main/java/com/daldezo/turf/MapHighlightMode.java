package com.daldezo.turf;

/**
 * Map highlight modes, each carrying a fixed integer code read through getValue.
 */
public enum MapHighlightMode {
    Default(0),
    HighlightZones(1),
    ShowEventLocation(2);

    private final int value;

    MapHighlightMode(int value) {
        this.value = value;
    }

    protected int getValue() {
        return value;
    }
}
