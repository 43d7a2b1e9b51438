/*
 * Checks GeoUtils.destinationPoint on the equator, where 111195 m is about one degree of arc:
 * heading north lands at latitude 1, and heading east from 179.5 wraps across the date line to
 * -179.5.
 */
package app.geo;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

public class GeoUtilsTest {

    @Test
    public void oneDegreeOfArcNorthAndAcrossTheDateLine() {
        LatLng north = GeoUtils.destinationPoint(new LatLng(0, 0), 111195, 0);
        assertEquals(1.0, north.latitude, 1e-4);
        assertEquals(0.0, north.longitude, 1e-9);

        LatLng east = GeoUtils.destinationPoint(new LatLng(0, 179.5), 111195, 90);
        assertEquals(0.0, east.latitude, 1e-6);
        assertEquals(-179.5, east.longitude, 1e-4);
    }
}
