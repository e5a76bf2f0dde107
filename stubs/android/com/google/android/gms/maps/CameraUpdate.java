/* Stand-in for the Google Maps Android API (needs Google Play services and a map renderer, not available here): only the members the app calls. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /** The zoom at which the bounds' longitude span fills a 256 dp wide view. */
    static CameraUpdate of(LatLngBounds b) {
        double span = Math.max(b.northeast.longitude - b.southwest.longitude, b.northeast.latitude - b.southwest.latitude);
        return new CameraUpdate(b.getCenter(), (float) Math.max(2, Math.min(21, Math.log(360 / Math.max(span, 1e-6)) / Math.log(2))));
    }
}
