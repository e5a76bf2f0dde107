/* Stand-in for the Google Maps Android API (needs Google Play services and a map renderer, not available here): only the members the app calls. */
package com.google.android.gms.maps;

public final class UiSettings {
    boolean zoomControls = true, mapToolbar = true, myLocationButton = true;

    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
    public void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
}
