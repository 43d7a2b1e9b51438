/*
 * Computes the point reached by travelling a given distance in meters from an origin along a fixed
 * compass bearing on a spherical Earth, using great-circle trigonometry on radian values.
 */
package app.geo;

import com.google.android.gms.maps.model.LatLng;

public abstract class GeoUtils {

    public static LatLng destinationPoint(LatLng origin, double distance, double bearing) {
        double EARTH_RADIUS = 6371009.0f; //= Meters
        // The distance becomes an angle at Earth's center. For example, 1000 m gives 1000 /
        // 6371009 ≈ 1.57e-4 radians.
        double angularDistance = distance / EARTH_RADIUS;
        double bearingR = Math.toRadians(bearing);

        double originLatR = Math.toRadians(origin.latitude);
        double originLonR = Math.toRadians(origin.longitude);

        double sinOriginLatR = Math.sin(originLatR);
        double cosOriginLatR = Math.cos(originLatR);

        // Destination point along a great circle from origin, distance and bearing
        double sinDestinationLat = sinOriginLatR * Math.cos(angularDistance) + Math.sin(angularDistance) * cosOriginLatR * Math.cos(bearingR);
        double destinationLat = Math.asin(sinDestinationLat);
        // With bearing 0, sin(bearing) is 0, so the longitude stays put and only the latitude
        // grows. The raw longitude can pass ±π, and LatLng wraps it back into [-180, 180).
        double destinationLon = originLonR + Math.atan2(Math.sin(angularDistance) * cosOriginLatR * Math.sin(bearingR), Math.cos(angularDistance) - sinOriginLatR * sinDestinationLat);

        double lat = Math.toDegrees(destinationLat);
        double lon = Math.toDegrees(destinationLon);

        return new LatLng(lat, lon);
    }
}
