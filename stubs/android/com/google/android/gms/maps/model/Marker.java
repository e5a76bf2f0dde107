/* Stand-in for the Google Maps Android API (needs Google Play services and a map renderer, not available here): only the members the app calls. */
package com.google.android.gms.maps.model;

/** A marker on a map; its info window is drawn by the map's InfoWindowAdapter. */
public final class Marker {
    /** What the map does when a marker's info window opens or closes. */
    public interface Host {
        void showInfoWindow(Marker marker);
        void hideInfoWindow(Marker marker);
        void remove(Marker marker);
    }

    private final Host host;
    private LatLng position;
    private boolean visible;
    public final String title;
    public final BitmapDescriptor icon;
    public final float zIndex;

    public Marker(Host host, MarkerOptions o) {
        this.host = host;
        position = o.position;
        visible = o.visible;
        title = o.title;
        icon = o.icon;
        zIndex = o.zIndex;
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng p) { position = p; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean v) { visible = v; if (!v) host.hideInfoWindow(this); }
    public void showInfoWindow() { if (visible) host.showInfoWindow(this); }
    public void hideInfoWindow() { host.hideInfoWindow(this); }
    public void remove() { host.remove(this); }
}
