/*
 * Computes the great-circle distance between two LatLng points on a sphere of EARTH_RADIUS metres.
 */
package pap.appli.navilium3;

import com.google.android.gms.maps.model.LatLng;

/**
 * Distances on the Earth's sphere.
 */
abstract class SphericalUtil {

    static final double EARTH_RADIUS = 6371009;

    /**
     * Great-circle distance in metres (haversine).
     */
    static double computeDistanceBetween(LatLng from, LatLng to) {
        double lat1 = Math.toRadians(from.latitude), lat2 = Math.toRadians(to.latitude);
        double dLat = lat2 - lat1, dLng = Math.toRadians(to.longitude - from.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Clamping sqrt(h) to 1 stops rounding from handing asin a value above 1, which would give
        // NaN. Two points one degree of latitude apart come out at about 111195 m.
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
