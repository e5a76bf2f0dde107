/* Stand-in for the Google Maps Android API (needs Google Play services and a map renderer, not available here): only the members the app calls. */
package com.google.android.gms.maps;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what is put on the map. The gestures a renderer would report are the methods click
 * (a tap on the map), clickMarker and clickInfoWindow.
 */
public final class GoogleMap implements Marker.Host {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    private final FrameLayout container;
    private final UiSettings uiSettings = new UiSettings();
    public final List<Marker> markers = new ArrayList<>();
    public final List<Circle> circles = new ArrayList<>();
    public final List<Polyline> polylines = new ArrayList<>();
    private OnMapClickListener mapClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker shownMarker;
    private View infoWindow;
    private int mapType = MAP_TYPE_NORMAL;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2;
    private boolean myLocationEnabled;

    GoogleMap(FrameLayout container) { this.container = container; }

    public UiSettings getUiSettings() { return uiSettings; }
    public void setMapType(int type) { mapType = type; }
    public int getMapType() { return mapType; }
    public void setPadding(int left, int top, int right, int bottom) { container.setPadding(left, top, right, bottom); }
    /**
     * This stub only stores the flag. The real map throws SecurityException when location
     * permission is missing, and this one never checks.
     */
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }

    public void moveCamera(CameraUpdate update) { cameraTarget = update.target; cameraZoom = update.zoom; }
    /**
     * The camera moves at once, whereas the real map animates over time.
     */
    public void animateCamera(CameraUpdate update) { moveCamera(update); }
    public LatLng getCameraTarget() { return cameraTarget; }
    public float getCameraZoom() { return cameraZoom; }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(this, options);
        markers.add(m);
        return m;
    }

    public Circle addCircle(CircleOptions options) {
        Circle c = new Circle(options);
        circles.add(c);
        return c;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(options);
        polylines.add(p);
        return p;
    }

    public void clear() {
        hideInfoWindow(shownMarker);
        markers.clear();
        circles.clear();
        polylines.clear();
    }

    public void setOnMapClickListener(OnMapClickListener l) { mapClickListener = l; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { infoWindowClickListener = l; }
    public void setInfoWindowAdapter(InfoWindowAdapter a) { infoWindowAdapter = a; }

    /** The marker whose info window is open, or null. */
    public Marker getShownMarker() { return shownMarker; }
    public View getInfoWindow() { return infoWindow; }

    @Override
    public void showInfoWindow(Marker marker) {
        if (!markers.contains(marker)) return;
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) window = infoWindowAdapter.getInfoContents(marker);
        }
        // When the adapter returns null for both views, nothing opens here, while the real map
        // falls back to its default window. With no adapter at all, the marker counts as shown but
        // no view is added.
        if (window == null && infoWindowAdapter != null) return;
        if (infoWindow != null) container.removeView(infoWindow);
        shownMarker = marker;
        infoWindow = window;
        if (window != null) {
            ViewGroup.LayoutParams lp = window.getLayoutParams();
            container.addView(window, new FrameLayout.LayoutParams(lp != null ? lp.width : ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }

    @Override
    public void hideInfoWindow(Marker marker) {
        if (marker == null || marker != shownMarker) return;
        if (infoWindow != null) container.removeView(infoWindow);
        shownMarker = null;
        infoWindow = null;
    }

    @Override
    public void remove(Marker marker) {
        hideInfoWindow(marker);
        markers.remove(marker);
    }

    /** A tap on the map, outside any marker. */
    public void click(LatLng point) {
        if (mapClickListener != null) mapClickListener.onMapClick(point);
    }

    /** A tap on a marker opens its info window. */
    public void clickMarker(Marker marker) {
        // This stub only opens the info window; a real default marker tap also moves the camera to
        // the marker.
        marker.showInfoWindow();
    }

    /** A tap on the open info window. */
    public void clickInfoWindow() {
        if (shownMarker != null && infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(shownMarker);
    }
}
