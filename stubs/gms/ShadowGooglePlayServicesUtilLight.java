package gms;

import android.content.Context;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the Google Play services app in the availability check that GoogleApiAvailability and
 * GooglePlayServicesUtil end in: the stand-in services are as new as this client library, so a request
 * for that version or older is answered SUCCESS and a newer one SERVICE_VERSION_UPDATE_REQUIRED.
 */
@Implements(GooglePlayServicesUtilLight.class)
public class ShadowGooglePlayServicesUtilLight {
    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minVersion) {
        return minVersion <= GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE
                ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
    }
}
