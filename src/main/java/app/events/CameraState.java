/*
 * Keeps the last map camera position in shared static fields so any code can read it; storeCamera
 * copies bearing, tilt, zoom and the target's latitude and longitude out of a CameraPosition.
 */
package app.events;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Camera state
 */
public abstract class CameraState {
    public static float tilt;
    public static float bearing;

    public static float zoom;
    public static double latitude;
    public static double longitude;

    /**
     * Stores camera position in the state.
     */
    public static void storeCamera(CameraPosition position){
        // All five fields read 0 until the first call, and each call overwrites all of them.
        CameraState.bearing = position.bearing;
        CameraState.tilt = position.tilt;
        CameraState.zoom = position.zoom;
        CameraState.longitude = position.target.longitude;
        CameraState.latitude = position.target.latitude;
    }
}
