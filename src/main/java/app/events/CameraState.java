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
        // Overwrites all five static fields, so only the most recently stored camera position
        // survives.
        CameraState.bearing = position.c;
        CameraState.tilt = position.g;
        CameraState.zoom = position.b;
        CameraState.longitude = position.a.b;
        CameraState.latitude = position.a.a;
    }
}
