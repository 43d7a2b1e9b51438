package com.daldezo.turf;

/**
 * Zone drawing states, each with a fixed integer code equal to its declaration position, from Own
 * at 0 to SuggestionError at 12.
 */
public enum ZoneDisplayState {
    Own(0),
    OwnBlocked(1),
    OwnRevisitable(2),
    EnemyOwner(3),
    EnemyOwnerBlocked(4),
    EnemyOwnerRevisitable(5),
    Neutral(6),
    Selected(7),
    SelectedBlocked(8),
    SelectedRevisitable(9),
    Unique(10),
    Suggestion(11),
    SuggestionError(12);

    private final int value;

    ZoneDisplayState(int value) {
        this.value = value;
    }

    protected int getValue() {
        return value;
    }
}
