package pap.appli.navilium3;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Short forms for building and reading JSON without checked exceptions.
 */
abstract class js {

    /**
     * Builds an object from key, value pairs: make("a", 1, "b", "x").
     */
    static JSONObject make(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2)
            set(o, String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        return o;
    }

    static void set(JSONObject o, String key, Object value) {
        try { o.put(key, value); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
    }

    static void set(JSONArray a, int index, Object value) {
        try { a.put(index, value); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
    }

    /**
     * true, "true", and any non-zero number count as true; a missing or null key gives def.
     */
    static boolean parseBool(JSONObject o, String key, boolean def) {
        Object v = o.opt(key);
        if (v == null || v == JSONObject.NULL) return def;
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        String s = v.toString().trim();
        if (s.equalsIgnoreCase("true")) return true;
        if (s.equalsIgnoreCase("false")) return false;
        try { return Double.parseDouble(s) != 0; }
        catch (NumberFormatException e) { return def; }
    }
}
