/*
 * Stand-in for the directions service that RequestManager.googleRequest_route calls (out of reach
 * here): it knows the places of a small table and joins the asked ones (origin, waypoints,
 * destination) with straight legs, answering in the directions format the app reads:
 * routes[0].overview_polyline.points, routes[0].bounds, routes[0].legs[].distance.value.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers directions only for places in its fixed table, matched by substring, and joins them with
 * straight legs; unlike the real service, it reads only origin, waypoints and destination and
 * ignores the key, travel mode and all other parameters.
 */
final class Directions {
    private Directions() { }

    static final Map<String, double[]> PLACES = new LinkedHashMap<>();
    static {
        PLACES.put("paris", new double[] {48.8566, 2.3522});
        PLACES.put("lyon", new double[] {45.7640, 4.8357});
        PLACES.put("grenoble", new double[] {45.1885, 5.7245});
        PLACES.put("marseille", new double[] {43.2965, 5.3698});
        PLACES.put("lille", new double[] {50.6292, 3.0573});
        PLACES.put("bordeaux", new double[] {44.8378, -0.5792});
        PLACES.put("toulouse", new double[] {43.6047, 1.4442});
        PLACES.put("nantes", new double[] {47.2184, -1.5536});
        PLACES.put("strasbourg", new double[] {48.5734, 7.7521});
        PLACES.put("chambéry", new double[] {45.5646, 5.9178});
        PLACES.put("annecy", new double[] {45.8992, 6.1294});
        PLACES.put("valence", new double[] {44.9334, 4.8924});
    }

    /** The first known place named in text ("Grenoble, France" is Grenoble). */
    static double[] find(String text) {
        String t = text.toLowerCase(Locale.FRANCE);
        for (Map.Entry<String, double[]> p : PLACES.entrySet()) if (t.contains(p.getKey())) return p.getValue();
        return null;
    }

    static JSONObject route(Map<String, String> q) throws JSONException {
        List<String> names = new ArrayList<>();
        names.add(q.getOrDefault("origin", ""));
        for (String w : q.getOrDefault("waypoints", "").split("\\|")) if (!w.isEmpty()) names.add(w);
        names.add(q.getOrDefault("destination", ""));
        List<double[]> stops = new ArrayList<>();
        for (String n : names) {
            double[] p = find(n);
            // Any unmatched name gives NOT_FOUND plus an err field that the real service does not
            // send.
            if (p == null) return new JSONObject().put("status", "NOT_FOUND").put("routes", new JSONArray()).put("err", "not_found");
            stops.add(p);
        }
        List<double[]> points = new ArrayList<>();
        JSONArray legs = new JSONArray();
        double s = 90, w = 180, n = -90, e = -180;
        for (int i = 0; i + 1 < stops.size(); i++) {
            double[] a = stops.get(i), b = stops.get(i + 1);
            // Leg length is the straight-line distance, not road distance, and legs carry no
            // duration, unlike the real service.
            int meters = (int) AppServer.distance(a[0], a[1], b[0], b[1]);
            legs.put(new JSONObject().put("distance", new JSONObject().put("value", meters)));
            int steps = Math.max(1, meters / 1000);
            for (int k = (i == 0 ? 0 : 1); k <= steps; k++)
                points.add(new double[] {a[0] + (b[0] - a[0]) * k / steps, a[1] + (b[1] - a[1]) * k / steps});
        }
        for (double[] p : points) { s = Math.min(s, p[0]); n = Math.max(n, p[0]); w = Math.min(w, p[1]); e = Math.max(e, p[1]); }
        JSONObject route = new JSONObject()
                .put("overview_polyline", new JSONObject().put("points", encode(points)))
                .put("bounds", new JSONObject().put("southwest", new JSONObject().put("lat", s).put("lng", w))
                        .put("northeast", new JSONObject().put("lat", n).put("lng", e)))
                .put("legs", legs);
        return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(route));
    }

    /** Encoded polyline: deltas of 1e-5 degrees, zig-zag, in 5-bit chunks offset by 63. */
    static String encode(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long d : new long[] {lat - lastLat, lng - lastLng}) {
                long v = d < 0 ? ~(d << 1) : d << 1;
                while (v >= 0x20) { sb.append((char) ((0x20 | (v & 0x1f)) + 63)); v >>= 5; }
                sb.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }
}
