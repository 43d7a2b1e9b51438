package com.daldezo.turf;

/**
 * Callback for a start attempt: started, failed, or location permission denied.
 */
public interface TurfingStartResult {

    void onStarted();
    void onError();
    void userDeniedLocationRequest(boolean wontAskAgain);
}
