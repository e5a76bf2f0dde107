/*
 * Lets the user pick one map position by address search, map tap or device location, and returns
 * it as latitude and longitude extras. The caller may pass a starting position and whether a
 * position is required. The map loads asynchronously, so setMarkerAt keeps a pending position
 * until onMapReady creates the hidden marker and applies it. From then on, marker visibility alone
 * tells validate whether a position was chosen.
 */
package pap.appli.navilium3;

import android.content.Intent;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class ActivityMapLocator extends PushedActivity implements OnMapReadyCallback
{
    /**
     * These keys serve both the starting intent and the result intent.
     */
    public static final String
            EXTRA_LAT = "locator_extra_lat",
            EXTRA_LNG = "locator_extra_lng",
            EXTRA_REQ = "locator_extra_req";

    GoogleMap map = null;
    /**
     * Created hidden at (0, 0) in onMapReady; it is visible only once a position has been chosen.
     */
    Marker marker;
    /**
     * Created in onMapReady, so a reverse geocode started before then receives null.
     */
    Geocoder geocoder = null;
    GoogleAutocompleteTextView gtv_address;
    ImageButton btn_myLoc,
                btn_mapMode;
    Button btn_validate;
    /**
     * Index into CONST.MAP.MODES. Index 0 selects the normal map type and 1 satellite; other
     * indexes are stored without changing the type.
     */
    int mapMode = 0;
    static final int locatedZoomLevel = 12;
    /**
     * Set by setMarkerAt while map is null; onMapReady applies it.
     */
    LatLng pendingPos = null;
    boolean locationRequired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_locator);
        setupToolbar();
        // Set to this activity, which the my-location button's requestLocation call uses.
        GPSManager.setAppContext(this);

        gtv_address = findViewById(R.id.gtv_address);
        btn_myLoc = findViewById(R.id.btn_myLoc);
        btn_mapMode = findViewById(R.id.btn_mapMode);
        btn_validate = findViewById(R.id.btn_validate);

        Utils.applyFontToAll(gtv_address, Utils.getFontNavilium(this));
        Utils.applyFontToAll(btn_validate, Utils.getFontNavilium(this));

        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            double lat = extras.getDouble(EXTRA_LAT, -1001), lng = extras.getDouble(EXTRA_LNG, -1001);
            // -1001 default marks a missing coordinate
            if(lat > -1000 && lng > -1000)
                setMarkerAt(new LatLng(lat, lng), true, true);
            locationRequired = extras.getBoolean(EXTRA_REQ, false);
        }

        // A chosen suggestion is resolved to coordinates. The result moves marker and camera
        // without reverse geocoding, since the field already holds the address.
        gtv_address.addOnAddressSelectedListener((addr) -> gtv_address.resolvePlace(addr));
        gtv_address.addOnPlaceResolvedListener((loc) -> {
            if(loc != null) setMarkerAt(loc, true, false);
            else Toast.makeText(this, "Echec de localisation", Toast.LENGTH_SHORT).show();
        });
        // A hidden marker means no position, which is what validate checks. Before the map is
        // ready, the pending position is dropped instead.
        gtv_address.addOnClearListener(() -> {
            if(marker != null) marker.setVisible(false);
            else pendingPos = null;
        });

        ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        map = googleMap;
        geocoder = new Geocoder(this);

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.title("POSITION");
        markerOptions.position(new LatLng(0, 0));
        markerOptions.visible(false);
        marker = map.addMarker(markerOptions);

        // Uses revGeo false, because setMarkerAt already geocoded this position when it stored it.
        if(pendingPos != null) // position requested before the map was ready, already geocoded
             setMarkerAt(pendingPos, true, false);
        else map.moveCamera(CameraUpdateFactory.newLatLngZoom(CONST.MAP.INITIAL_LATLNG, CONST.MAP.INITIAL_ZOOM));

        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);

        // keep the map content above the validate button
        int buttonHeight = btn_validate.getMeasuredHeight();
        if(buttonHeight == 0) // not measured yet: wait for layout
        {
            btn_validate.getViewTreeObserver().addOnGlobalLayoutListener(() ->
                    map.setPadding(0, 0, 0,
                    btn_validate.getMeasuredHeight() + (int)(4 * getResources().getDisplayMetrics().density)));
        }
        else map.setPadding(0, 0, 0, buttonHeight + (int)(4 * getResources().getDisplayMetrics().density));

        // A tap places the marker without moving the camera and writes the reverse-geocoded
        // address into the field.
        map.setOnMapClickListener((position) -> setMarkerAt(position, false, true));
        btn_myLoc.setOnClickListener((v) -> GPSManager.instance.requestLocation(this, (lat, lng) -> {
            // Without location permission, setMyLocationEnabled throws SecurityException; it is
            // caught, and the marker is still placed.
            try { map.setMyLocationEnabled(true);
            } catch(SecurityException e) { e.printStackTrace(); }
            setMarkerAt(new LatLng(lat, lng), true, true);
        }));
        // The current mode is preselected. Picking it again only closes the dialog.
        btn_mapMode.setOnClickListener((v) -> new AlertDialog.Builder(this)
                .setTitle("Type de carte")
                .setSingleChoiceItems(CONST.MAP.MODES, mapMode, (d, w) ->
            {   if(w != mapMode)
                    if((mapMode = w) == 0)
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    else if(mapMode == 1)
                        map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                d.dismiss();
            })
                .setCancelable(true)
                .create().show());

        btn_validate.setOnClickListener((v) -> {
            // A hidden marker means no position. If one is not required, RESULT_OK is returned
            // with no data intent.
            if(!marker.isVisible())
            {
                if(locationRequired)
                {
                    Toast.makeText(this, "Veuillez placer un marqueur sur la carte", Toast.LENGTH_LONG).show();
                    return;
                } else setResult(RESULT_OK, null);
            }
            else
            {
                Intent res = new Intent();
                res.putExtra(EXTRA_LAT, marker.getPosition().latitude);
                res.putExtra(EXTRA_LNG, marker.getPosition().longitude);
                setResult(RESULT_OK, res);
            }
            finish();
        });
    }

    /**
     * setCam centers at locatedZoomLevel; revGeo writes the address for the position into the
     * field.
     */
    public void setMarkerAt(LatLng position, boolean setCam, boolean revGeo)
    {
        Utils.hideKeyboard(gtv_address);
        // Geocoding starts before the map check, so a pending position is geocoded too.
        if(revGeo) Utils.reverseGeocode(this, geocoder, position.latitude, position.longitude,
                getString(R.string.btn_loc_unknown), new GeocoderCallback() {
                    @Override
                    public void run()
                    {
                        // The text is written with silentChanges raised, and it is lowered again
                        // right after.
                        gtv_address.silentChanges = true;
                        gtv_address.setText(result);
                        gtv_address.silentChanges = false;
                    }
                });
        if(map == null) // map not ready yet: applied in onMapReady
        {
            pendingPos = position;
            return;
        }
        marker.setPosition(position);
        marker.setVisible(true);
        if(setCam)
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), locatedZoomLevel));
    }
}
