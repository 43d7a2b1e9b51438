/*
 * Zone presence states, looked up by exact constant name from native status strings.
 */
package com.daldezo.turf;

public enum InsideZoneStatus {

    TAKING,
    LEFT,
    BLOCKED,
    REVISIT
}
