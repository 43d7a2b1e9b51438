package com.daldezo.turf;

import android.location.LocationListener;
import android.os.Bundle;

/**
 * Lets subclasses implement only onLocationChanged (the others are abstract below API 30).
 */
abstract class BaseLocationListener implements LocationListener {
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
