package com.daldezo.turf;

public enum SuggestZoneResult2 {
    SuggestZoneNameTooShort(1),
    SuggestZoneNameTooLong(2),
    SuggestZoneTooManyPoints(3),
    SuggestZoneTooFewPoints(4),
    SuggestZoneTooBig(5),
    SuggestZoneCollidesWithZone(6),
    SuggestZoneError(7),
    ;

    private int code;

    SuggestZoneResult2(int code) {
        this.code = code;
    }

    /**
     * Maps a numeric result code to its constant. Any unknown code, including zero, yields
     * SuggestZoneError, never null.
     */
    public static SuggestZoneResult2 fromCode(int code) {
        for (SuggestZoneResult2 result : SuggestZoneResult2.values()) {
            if (result.code == code) {
                return result;
            }
        }
        return SuggestZoneError;
    }
}
