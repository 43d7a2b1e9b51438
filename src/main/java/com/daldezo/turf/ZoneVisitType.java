/*
 * Maps integer codes 0 to 2 to visit types; fromCode returns Normal for any other code, such as 5.
 */
package com.daldezo.turf;

public enum ZoneVisitType {
    Normal(0),
    Revisit(1),
    Assist(2),
    ;

    private final int code;

    ZoneVisitType(final int code) {
        this.code = code;
    }

    protected static ZoneVisitType fromCode(final int code) {
        for (ZoneVisitType value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return Normal;
    }
}
