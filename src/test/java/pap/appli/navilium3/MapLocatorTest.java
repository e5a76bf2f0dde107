/*
 * Robolectric tests of ActivityMapLocator, the map screen that returns a chosen place to its
 * caller. Each test launches ActivityMain first, builds the locator from an intent whose EXTRA_REQ
 * says whether a marker is mandatory, and waits for its map. Taps on the map, the address field's
 * clear icon, the validate button and the my-location button are then checked against the marker,
 * the geocoded address and the activity's result code and intent.
 */
package pap.appli.navilium3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMap;

import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MapLocatorTest extends AppTest {

    /**
     * Main is launched first so the locator's intent can be built from it; the wait covers the
     * map, which arrives asynchronously after setup.
     */
    ActivityMapLocator open(boolean required) {
        launch();
        Intent i = new Intent(main, ActivityMapLocator.class).putExtra(ActivityMapLocator.EXTRA_REQ, required);
        ActivityMapLocator locator = Robolectric.buildActivity(ActivityMapLocator.class, i).setup().get();
        Host.idleUntil(() -> locator.map != null);
        return locator;
    }

    @Test
    public void aTapPlacesTheMarkerAndValidateAnswersWithIt() {
        ActivityMapLocator locator = open(true);
        click(locator.btn_validate);
        // With a marker required, validating before any tap only shows this toast and keeps the
        // screen open.
        assertEquals("Veuillez placer un marqueur sur la carte", toast());
        assertFalse(locator.isFinishing());

        Address grenette = new Address(Locale.FRANCE);
        grenette.setAddressLine(0, "Place Grenette, Grenoble");
        // The shadow geocoder answers reverse lookups with this single address, whose first line
        // becomes the field's text.
        shadowOf(locator.geocoder).setFromLocation(Collections.singletonList(grenette));
        locator.map.click(MapTest.GRENOBLE);
        Host.idleUntil(() -> locator.gtv_address.getText().toString().equals("Place Grenette, Grenoble"));
        assertTrue(locator.marker.isVisible());

        // the clear icon at the field's end empties it and hides the marker
        clearTheAddress(locator);
        assertFalse(locator.marker.isVisible());

        locator.map.click(MapTest.GRENOBLE);
        click(locator.btn_validate);
        assertTrue(locator.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(locator).getResultCode());
        // The result carries the tapped latitude, 45.1885 from MapTest.GRENOBLE, within 1e-9.
        assertEquals(45.1885, shadowOf(locator).getResultIntent().getDoubleExtra(ActivityMapLocator.EXTRA_LAT, 0), 1e-9);
    }

    @Test
    public void clearingTheAddressBeforeTheMapIsReadyLeavesNoMarker() {
        launch();
        // Only create() runs, so the map is still null when the field is cleared; the marker must
        // stay hidden once the map arrives later.
        ActivityMapLocator locator = Robolectric.buildActivity(ActivityMapLocator.class,
                new Intent(main, ActivityMapLocator.class)).create().get();
        assertNull(locator.map);
        locator.gtv_address.setText("Grenoble");
        clearTheAddress(locator);
        Host.idleUntil(() -> locator.map != null);
        assertFalse(locator.marker.isVisible());
    }

    /** Taps the clear icon at the field's end. */
    static void clearTheAddress(ActivityMapLocator locator) {
        // Centre of the clear icon: for a field 300 px wide with 10 px of right padding and a 48
        // px icon, x = 300 - 10 - 24 = 266; y = 5 stays near the top edge.
        float x = locator.gtv_address.getWidth() - locator.gtv_address.getPaddingRight() - locator.gtv_address.img_clear.getIntrinsicWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        // A lone ACTION_UP at that point is enough for the field to clear itself, as the assertion
        // that follows checks.
        locator.gtv_address.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 5, 0));
        assertEquals("", locator.gtv_address.getText().toString());
    }

    @Test
    public void withoutMarkerItAnswersNoPlaceUnlessOneIsRequired() {
        ActivityMapLocator locator = open(false);
        click(locator.btn_mapMode);
        // Item 1 of the map-mode list selects the satellite type.
        dialog().getListView().performItemClick(null, 1, 1);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, locator.map.getMapType());
        click(locator.btn_validate);
        assertTrue(locator.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(locator).getResultCode());
        // When no marker is required and none is placed, validating still answers RESULT_OK, but
        // with no result intent.
        assertNull(shadowOf(locator).getResultIntent());
    }

    @Test
    public void myLocationPlacesTheMarkerOnceThePermissionIsGranted() {
        ActivityMapLocator locator = open(true);
        deviceAt(45.17, 5.73);
        click(locator.btn_myLoc);
        String[] asked = shadowOf(locator).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // The shadow application grants the permissions first, then the result, with both entries
        // granted, is delivered by hand to the locator itself.
        locator.onRequestPermissionsResult(CONST.REQUEST_CODE_LOCATION_PERMISSION, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Host.idleUntil(() -> locator.marker.isVisible());
        assertEquals(45.17, locator.marker.getPosition().latitude, 1e-9);
        assertTrue(locator.map.isMyLocationEnabled());
        // the toolbar's up arrow closes it
        click(find(locator.toolbar, android.widget.ImageButton.class));
        assertTrue(locator.isFinishing());
    }
}
