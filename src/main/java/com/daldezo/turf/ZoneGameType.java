/*
 * Maps integer codes 0 to 3 to game types; fromCode returns Standard for any other code, such as
 * 7.
 */
package com.daldezo.turf;

public enum ZoneGameType {
    Standard(0),
    Event(1),
    League(2),
    Group(3),
    ;

    private final int code;

    ZoneGameType(final int code) {
        this.code = code;
    }

    protected static ZoneGameType fromCode(final int code) {
        for (ZoneGameType value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return Standard;
    }
}
