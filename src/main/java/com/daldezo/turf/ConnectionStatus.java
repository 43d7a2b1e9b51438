/*
 * Connection states reported to the listener; ping picks among the three network values.
 */
package com.daldezo.turf;

public enum ConnectionStatus {

    MOCK_LOCATION_ENABLED,
    CONNECTION_ERROR,
    NETWORK_STATUS_OK,
    NETWORK_STATUS_SLOW,
    NETWORK_STATUS_DISCONNECTED;

}
