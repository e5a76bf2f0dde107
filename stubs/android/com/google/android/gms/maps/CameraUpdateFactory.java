/* Stand-in for the Google Maps Android API (needs Google Play services and a map renderer, not available here): only the members the app calls. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() { }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) { return new CameraUpdate(target, zoom); }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) { return CameraUpdate.of(bounds); }
}
