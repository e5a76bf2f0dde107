/*
 * App-wide constants kept in nested static holders: server and directions URLs, the initial map
 * view, a notification channel id, private file names, request codes, categories with their icons,
 * French month names, the year range and region notification texts.
 */
package pap.appli.navilium3;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

/**
 * Constants of the app. URL.SERVER and URL.DIRECTIONS are settings, read from the system
 * properties of the same name (a run or a test points them at its own server).
 */
abstract class CONST {

    static abstract class URL {
        /**
         * Read once, when URL is first loaded. DIRECTIONS defaults to the SERVER value plus
         * /directions, so setting only server.url moves both.
         */
        static String SERVER = System.getProperty("server.url", "http://localhost:8080");
        static String DIRECTIONS = System.getProperty("directions.url", SERVER + "/directions");
    }

    static abstract class MAP {
        static final String[] MODES = {"Plan", "Satellite"};
        static final LatLng INITIAL_LATLNG = new LatLng(46.6, 2.4);
        static final float INITIAL_ZOOM = 5f;
    }

    static abstract class NOTIF_CHANNEL {
        static final String GEOFENCING = "geofencing";
    }

    static abstract class FILES {
        static final String VISITED_REGIONS = "visitedRegions.json";
    }

    /**
     * Distinct codes let result callbacks tell requests apart; SuperActivity routes
     * REQUEST_CODE_LOCATION_PERMISSION to GPSManager.
     */
    static final int REQUEST_CODE_FILE_PERMISSION = 1;
    static final int REQUEST_CODE_LOCATION_PERMISSION = 2;
    static final int REQUEST_CODE_CAPTURE_PHOTO = 3;
    static final int REQUEST_CODE_PICK_PHOTO = 4;
    static final int REQUEST_CODE_MAP_LOCATOR = 5;

    /** The last one is the default category. */
    static final String[] CATEGORIES = {"paysage", "monument", "personnes", "transport", "événement", "divers"};

    /**
     * Keys must match the CATEGORIES strings exactly, accents included, or a lookup returns null.
     */
    static final Map<String, Integer> CATEGORY_ICON = new HashMap<>();
    static {
        CATEGORY_ICON.put("paysage", R.drawable.cat_paysage);
        CATEGORY_ICON.put("monument", R.drawable.cat_monument);
        CATEGORY_ICON.put("personnes", R.drawable.cat_personnes);
        CATEGORY_ICON.put("transport", R.drawable.cat_transport);
        CATEGORY_ICON.put("événement", R.drawable.cat_evenement);
        CATEGORY_ICON.put("divers", R.drawable.cat_divers);
    }

    /** Index 12 stands for an unknown month. */
    static final String[] MONTHS = {"janvier", "février", "mars", "avril", "mai", "juin", "juillet",
            "août", "septembre", "octobre", "novembre", "décembre", "mois inconnu"};
    /**
     * Has only twelve entries, without the unknown-month label, so callers must keep the index
     * below 12, as Utils.getImageDate does.
     */
    static final String[] MONTHS_REDUCED = {"janv.", "févr.", "mars", "avr.", "mai", "juin", "juil.",
            "août", "sept.", "oct.", "nov.", "déc."};

    static final int YEAR_START = 1850;
    /**
     * Captured once when CONST is loaded; the year pickers' maximum and the default end year of a
     * search read it.
     */
    static final DateTime CURRENT_DATE = DateTime.now();

    static final String[] REGION_NOTIF_TEXT = {
            "Des photos anciennes ont été prises près d'ici : venez les découvrir !",
            "Vous passez dans un lieu chargé d'histoire : regardez ses photos !",
            "Savez-vous à quoi ressemblait cet endroit autrefois ? Ouvrez la carte !"
    };
}
