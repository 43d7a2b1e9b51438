/*
 * Map display types with integer codes, turned back into constants by fromValue.
 */
package com.daldezo.turf;

public enum MapType {

    Normal(0),
    Hybrid(1),
    Satellite(2);

    private final int value;

    MapType(int value) {
        this.value = value;
    }

    /**
     * Searches the constants in order; an unknown code such as 7 falls back to Normal.
     */
    static protected MapType fromValue(int value) {
        for (MapType e : MapType.values())
            if (e.value == value)
                return e;
        return Normal;
    }
}
