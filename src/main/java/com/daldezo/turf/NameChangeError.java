package com.daldezo.turf;

/**
 * Name change failures; reply status 1 becomes NameTaken and other non-zero values UnkownReason.
 */
public enum NameChangeError {
    NameTaken,
    UnkownReason
}
