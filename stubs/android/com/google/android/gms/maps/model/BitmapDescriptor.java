/* Stand-in for the Google Maps Android API (needs Google Play services and a map renderer, not available here): only the members the app calls. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) { this.resourceId = resourceId; }
}
