/*
 * Robolectric tests of FragmentMap and the screens around it: the search form, the filters, the
 * result gallery and saved routes ("trajets"). Photos are seeded on the fake server at chosen
 * distances north of Grenoble, each with a year and a category, so a radius or a filter decides
 * exactly which ones come back. Searches start from a map tap, the my-location button, the search
 * form, a view intent, or SearchParams.global set before the map opens. Each test then waits until
 * filteredImages, the route objects or server.calls show the answer. SearchParams.global carries
 * the query between fragments, and Host.launch resets it.
 */
package pap.appli.navilium3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class MapTest extends AppTest {

    /**
     * Shared point for map taps and seeded photos; MapLocatorTest taps it too.
     */
    static final LatLng GRENOBLE = new LatLng(45.1885, 5.7245);

    String ana;

    void seed() throws Exception {
        ana = signUp("Ana", "Dupont", "ana@example.org", "secret1").getString("MSID");
    }

    /** A valid photo about d metres north of Grenoble. */
    JSONObject photo(String caption, String year, String category, double d) throws Exception {
        // d / 111195 turns metres into degrees of latitude, one degree being about 111.195 km: d =
        // 1200 adds about 0.0108°.
        JSONObject img = upload(ana, caption, year, Utils.latLngToHttpParam(GRENOBLE.latitude + d / 111195, GRENOBLE.longitude));
        // The category is assigned by a separate server call after the upload, keyed by the new
        // image id.
        post("session/changeCategory", "MSID", ana, "imgId", img.getInt("id"), "category", category);
        return img;
    }

    FragmentMap openMap() {
        select(R.id.nav_map);
        FragmentMap map = current(FragmentMap.class);
        Host.idleUntil(() -> map.map != null);
        return map;
    }

    GoogleMap map(FragmentMap f) {
        return f.map;
    }

    @Test
    public void searchFormSendsItsValuesToTheMapWhichSearchesAlongTheRoute() throws Exception {
        seed();
        photo("Le tram", "1930", "transport", 50);
        photo("Le tram neuf", "1990", "transport", 60);
        launch();
        select(R.id.nav_search);
        FragmentSearch search = current(FragmentSearch.class);
        click(search.btn_search);
        // Searching with an empty form is refused with this toast.
        assertEquals("Remplir au moins un champ de recherche !", toast());

        search.gtv_start.setText("Grenoble");
        click(search.btn_addwp);
        search.gtv_waypoints.get(0).setText("Chambéry");
        search.gtv_destination.setText("Lyon");
        search.tv_interests.setText("tram");
        click(search.btn_category);
        ((NumberPicker) dialog().findViewById(R.id.pick_category)).setValue(4); // "transport"
        confirm();
        assertEquals("transport", search.btn_category.getText().toString());
        // Years entered in reverse (1950, then 1900) must come out of SearchParams in order, with
        // year1 = 1900 and year2 = 1950.
        search.pick_year1.setValue(1950);
        search.pick_year2.setValue(1900);
        click(search.btn_search);

        SearchParams p = SearchParams.global;
        assertEquals("Grenoble", p.addr1);
        assertEquals("Lyon", p.addr2);
        assertEquals(Arrays.asList("Chambéry"), p.waypoints);
        assertEquals(1900, p.year1);
        assertEquals(1950, p.year2);
        // The picker's value 4 is expected to set categories[3] and leave categories[0] clear.
        assertTrue(p.categories[3] && !p.categories[0]);
        FragmentMap map = current(FragmentMap.class);
        // Of the two tram photos, only the 1930 one lies within 1900–1950, so one result remains
        // once the route search answers.
        Host.idleUntil(() -> map.routePolyline != null && map.filteredImages.size() == 1);
        assertEquals("Le tram", map.filteredImages.get(0).optString("caption"));
        assertEquals(2, map.routeMarkers.size());
        assertEquals(GRENOBLE.latitude, map.routePolyline.getPoints().get(0).latitude, 1e-4);
        assertFalse(map.s_radius.isEnabled());
        assertTrue(map.radius > 50);
        assertTrue(server.calls.contains("search"));
        assertEquals(android.view.View.VISIBLE, map.btn_saveTrajet.getVisibility());
    }

    @Test
    public void aTapSearchesAroundAndResultsAreFilteredShownAndOpened() throws Exception {
        seed();
        photo("Le port", "1950", "paysage", 50);
        photo("La gare", "1950", "paysage", 100);
        photo("La tour", "1990", "monument", 150);
        photo("Le pont", "1950", "paysage", 1200);
        launch();
        FragmentMap map = openMap();
        // The default radius is 200 m, so of the photos 50, 100, 150 and 1200 m north, the tap
        // finds only the first three.
        assertEquals("Rayon : 200 m", map.lbl_radius.getText().toString());
        map(map).click(GRENOBLE);
        Host.idleUntil(() -> map.filteredImages.size() == 3);
        assertEquals("3 images trouvées!", toast());
        assertEquals("Voir les 3 photos", map.btn_showResults.getText().toString());
        assertNotNull(map.pointCircle);

        // the slider: 60 % is about 3.2 km, which reaches the bridge
        SeekBar.OnSeekBarChangeListener slider = shadowOf(map.s_radius).getOnSeekBarChangeListener();
        map.s_radius.setProgress(60);
        slider.onStopTrackingTouch(map.s_radius);
        // The bridge, 1200 m away, now falls inside, which gives all four.
        Host.idleUntil(() -> map.filteredImages.size() == 4);
        assertEquals("Rayon : 3,2 km", map.lbl_radius.getText().toString());

        click(map.btn_filters);
        FragmentFilters filters = current(FragmentFilters.class);
        filters.cb_categories[1].setChecked(false);
        filters.pick_year2.setValue(1960);
        // Reset re-checks category 1, which is then unchecked again before the filters are
        // applied.
        click(filters.btn_reset);
        assertTrue(filters.cb_categories[1].isChecked());
        filters.cb_categories[1].setChecked(false);
        click(filters.btn_apply);
        assertTrue(current(MainFragmentBase.class) == map);
        // Back on the same map fragment, the filtered list and its markers both drop from four to
        // three.
        assertEquals(3, map.filteredImages.size());
        assertEquals(3, map.imageMarkers.size());

        Marker first = map.imageMarkers.get(0);
        map(map).clickMarker(first);
        // The info window appears after the marker click; clicking it opens FragmentPhoto on the
        // first filtered image's id.
        Host.idleUntil(() -> map(map).getInfoWindow() != null);
        assertEquals(first, map(map).getShownMarker());
        map(map).clickInfoWindow();
        FragmentPhoto photo = current(FragmentPhoto.class);
        assertEquals(map.filteredImages.get(0).optInt("id"), photo.imgId);
        main.popFragment();

        // The results gallery receives the same three filtered images.
        click(map.btn_showResults);
        FragmentResultGallery results = current(FragmentResultGallery.class);
        assertEquals(3, results.gallery.images.size());
        main.popFragment();

        click(map.btn_mapMode);
        // List item 1 switches the map to satellite, as on the locator screen.
        dialog().getListView().performItemClick(null, 1, 1);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(map).getMapType());
    }

    @Test
    public void myLocationAsksThePermissionThenSearchesThere() throws Exception {
        launch();
        FragmentMap map = openMap();
        deviceAt(45.2, 5.7);
        click(map.btn_myLoc);
        // The permission request goes through the activity, so the grant result is delivered to
        // main rather than to the fragment.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        main.onRequestPermissionsResult(CONST.REQUEST_CODE_LOCATION_PERMISSION, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Once the permission is granted, the position set by deviceAt becomes the search point in
        // SearchParams.global, and a search is sent.
        Host.idleUntil(() -> SearchParams.global.coords != null);
        assertEquals(45.2, SearchParams.global.coords.latitude, 1e-9);
        assertTrue(map(map).isMyLocationEnabled());
        Host.idleUntil(() -> server.calls.contains("search"));
    }

    @Test
    public void anInterestsOnlySearchLooksEverywhere() throws Exception {
        seed();
        photo("Le tram", "1930", "transport", 50);
        photo("Le port", "1930", "paysage", 20000);
        launch();
        select(R.id.nav_search);
        FragmentSearch search = current(FragmentSearch.class);
        search.tv_interests.setText("tram");
        click(search.btn_search);
        FragmentMap map = current(FragmentMap.class);
        Host.idleUntil(() -> map.images != null);
        // With only interests filled in, just the caption matching "tram" is kept, and there is no
        // search point, so no circle is drawn.
        assertEquals(1, map.filteredImages.size());
        assertEquals(null, map.pointCircle);
    }

    @Test
    public void savedTrajetsAreNamedReplacedListedRenamedShownAndDeleted() throws Exception {
        seed();
        launch();
        logIn("ana@example.org", "secret1");
        // Start and destination are set directly, and bFromSearch makes the map run the route
        // search as it opens.
        SearchParams.global.addr1 = "Grenoble";
        SearchParams.global.addr2 = "Lyon";
        SearchParams.bFromSearch = true;
        FragmentMap map = openMap();
        Host.idleUntil(() -> map.routePolyline != null && map.images != null);

        // Each pair is a name typed into the save dialog and the toast expected for it: an empty
        // name and "Nouveau trajet" are refused, and "Alpes" is saved.
        String[][] names = {{"", "ERREUR: Veuillez spécifier un nom"}, {"Nouveau trajet", "ERREUR: Ce nom est déjà utilisé !"},
                {"Alpes", "Trajet enregistré !"}};
        for (String[] n : names) {
            click(map.btn_saveTrajet);
            // The wait makes sure the naming dialog, and not an earlier one, is showing before
            // anything is typed.
            Host.idleUntil(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.tv_name) != null);
            type(dialog().getWindow().getDecorView(), R.id.tv_name, n[0]);
            assertEquals(n[1], toastAfter(AppTest::confirm));
        }
        // saving again over "Alpes" replaces it
        click(map.btn_saveTrajet);
        // The second save offers a spinner with two entries; choosing position 1 saves over
        // "Alpes", so the server then lists a single trajet.
        Host.idleUntil(() -> dialog() != null && dialog().findViewById(R.id.sel_trajet) != null && ((android.widget.Spinner) dialog().findViewById(R.id.sel_trajet)).getCount() == 2);
        ((android.widget.Spinner) dialog().findViewById(R.id.sel_trajet)).setSelection(1);
        assertEquals("Trajet enregistré !", toastAfter(AppTest::confirm));
        assertEquals(1, post("user/trajets", "MSID", SessionManager.instance.MSID).getJSONArray("trajets").length());

        // a tap leaves the route after confirmation; the trajet's marker, near Grenoble, runs it again
        map(map).click(GRENOBLE);
        confirm();
        Host.idleUntil(() -> map.trajetMarkers.size() == 1);
        map(map).clickMarker(map.trajetMarkers.get(0));
        // The trajet marker's info window shows this footer, not the saved name.
        assertEquals("Mon trajet", text(map(map).getInfoWindow(), R.id.lbl_footer));
        map(map).clickInfoWindow();
        Host.idleUntil(() -> map.routePolyline != null);

        select(R.id.nav_trajets);
        FragmentTrajets trajets = current(FragmentTrajets.class);
        Host.idleUntil(() -> trajets.cont_trajets.getChildCount() == 1);
        trajets.cont_trajets.performItemClick(trajets.cont_trajets.getChildAt(0), 0, 0);
        idle();
        android.view.View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The call count is read before the blank name is typed, so neither the blank save, which
        // puts "Alpes" back, nor the unchanged second save may reach the server.
        int before = server.calls.size();
        type(d, R.id.tv_name, " ");
        click(d.findViewById(R.id.btn_save));
        assertEquals("Alpes", text(d, R.id.tv_name));
        click(d.findViewById(R.id.btn_save));
        assertEquals(before, server.calls.size());
        type(d, R.id.tv_name, "Vercors");
        // Only a new, non-blank name is sent, and the list row shows it.
        assertEquals("Trajet renommé !", toastAfter(d.findViewById(R.id.btn_save)::performClick));
        assertEquals("Vercors", text(trajets.cont_trajets.getChildAt(0), R.id.lbl_name));

        // Counting "search" calls before going to the map lets the wait below see the trajet's own
        // route search.
        int searches = java.util.Collections.frequency(server.calls, "search");
        click(d.findViewById(R.id.btn_gotoMap));
        assertTrue(current(MainFragmentBase.class) instanceof FragmentMap);
        assertEquals("Lyon", SearchParams.global.addr2);
        // Opening the trajet on the map loads its destination and the DRIVING mode into
        // SearchParams.global.
        assertEquals("DRIVING", SearchParams.global.routeMode);
        // its route search ends before the list is opened again
        Host.idleUntil(() -> java.util.Collections.frequency(server.calls, "search") > searches && !ShadowDialog.getLatestDialog().isShowing());

        org.json.JSONArray shown = trajets.trajets;
        select(R.id.nav_trajets);
        // Comparing references detects the fresh JSONArray loaded when the list page reappears.
        Host.idleUntil(() -> trajets.trajets != shown); // the list is reloaded as it appears
        trajets.cont_trajets.performItemClick(trajets.cont_trajets.getChildAt(0), 0, 0);
        idle();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.btn_delete));
        assertEquals("Trajet supprimé !", toastAfter(AppTest::confirm));
        // After the deletion is confirmed, the list adapter is empty.
        assertEquals(0, trajets.trajetsAdapter.getCount());
    }

    @Test
    public void anAddressTheGeocoderDoesNotKnowIsReported() throws Exception {
        launch();
        SearchParams.global.addr1 = "Nulle part";
        SearchParams.bFromSearch = true;
        openMap();
        // An address the geocoder cannot resolve produces this toast, and no search request
        // reaches the server.
        Host.idleUntil(() -> "Adresse introuvable !".equals(toast()));
        assertFalse(server.calls.contains("search"));
    }

    @Test
    public void aLocationLinkOpensTheMapThere() throws Exception {
        // The view intent's path holds latitude, longitude and radius; the map opens there with a
        // 500 m circle centred at 45.1885 and runs a search.
        main = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("navilium://loc/45.1885/5.7245/500"))).get();
        FragmentMap map = current(FragmentMap.class);
        Host.idleUntil(() -> map.pointCircle != null);
        assertEquals(500, map.radius);
        assertEquals("Rayon : 500 m", map.lbl_radius.getText().toString());
        assertEquals(45.1885, map.pointCircle.getCenter().latitude, 1e-9);
        Host.idleUntil(() -> server.calls.contains("search"));
    }
}
