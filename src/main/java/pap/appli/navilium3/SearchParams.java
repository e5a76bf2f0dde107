package pap.appli.navilium3;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What a map search looks for. global is the search the map runs; bFromSearch and bFromPhoto
 * tell the map that global was just set by the search form or by a photo.
 */
class SearchParams {

    static SearchParams global = new SearchParams();
    static boolean bFromSearch = false;
    static boolean bFromPhoto = false;

    String addr1, addr2;
    ArrayList<String> waypoints = new ArrayList<>();
    LatLng coords;
    String interests;
    int year1 = CONST.YEAR_START;
    int year2 = CONST.CURRENT_DATE.year;
    boolean[] categories = new boolean[CONST.CATEGORIES.length];
    String routeMode;

    SearchParams() {
        Arrays.fill(categories, true);
    }

    /**
     * Copies everything but routeMode.
     */
    void copyFrom(SearchParams other) {
        addr1 = other.addr1;
        addr2 = other.addr2;
        waypoints = new ArrayList<>(other.waypoints);
        coords = other.coords;
        interests = other.interests;
        year1 = other.year1;
        year2 = other.year2;
        categories = other.categories.clone();
    }

    /**
     * The route search of a saved trajet (a year2 of -1 means up to now).
     */
    static SearchParams makeFromTrajet(JSONObject trajet) {
        SearchParams sp = new SearchParams();
        sp.addr1 = trajet.optString("start");
        sp.addr2 = trajet.optString("dest");
        JSONArray wps = trajet.optJSONArray("waypoints");
        for (int i = 0; wps != null && i < wps.length(); i++)
            sp.waypoints.add(wps.optString(i));
        sp.routeMode = trajet.optString("routemode", "DRIVING");
        sp.interests = trajet.optString("interests", "");
        sp.year1 = trajet.optInt("year1", CONST.YEAR_START);
        int year2 = trajet.optInt("year2", -1);
        sp.year2 = year2 < 0 ? CONST.CURRENT_DATE.year : year2;
        return sp;
    }
}
