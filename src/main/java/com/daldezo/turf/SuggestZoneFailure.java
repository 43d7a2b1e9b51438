/*
 * Maps numeric failure codes 1 to 7 to named reasons for a rejected zone suggestion. fromCode
 * scans the values in order and returns SuggestZoneError for any code it does not know, for
 * example 0 or 9.
 */
package com.daldezo.turf;

public enum SuggestZoneFailure {
    SuggestZoneNameTooShort(1),
    SuggestZoneNameTooLong(2),
    SuggestZoneTooManyPoints(3),
    SuggestZoneTooFewPoints(4),
    SuggestZoneTooBig(5),
    SuggestZoneCollidesWithZone(6),
    SuggestZoneError(7),
    ;

    private int code;

    SuggestZoneFailure(int code) {
        this.code = code;
    }

    public static SuggestZoneFailure fromCode(int code) {
        for (SuggestZoneFailure result : SuggestZoneFailure.values()) {
            if (result.code == code) {
                return result;
            }
        }
        return SuggestZoneError;
    }
}
