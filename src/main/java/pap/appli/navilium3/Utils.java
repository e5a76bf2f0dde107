/*
 * Static helpers shared across the app's screens, grouped in regions: fonts applied to view trees
 * and menu titles, one app-wide loading dialog, the keyboard and confirm dialogs, number-picker
 * setup, image URLs and dates read from the server's image objects, the camera's temporary file,
 * map maths (bounds, the logarithmic radius slider, polyline decoding, reverse geocoding on a
 * worker thread), string and random helpers, and a blocking JSON download. The only shared state
 * is the cached font, the current loading dialog and one Random.
 */
package pap.appli.navilium3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class Utils {

    /**
     * Shared by randInt and randIndex; generateRandomString uses its own SecureRandom instead.
     */
    private static final Random random = new Random();

    //region Fonts
    private static Typeface fontNavilium;

    /**
     * Loaded from assets on the first call that has a non-null context, then cached; before that,
     * a null context returns null.
     */
    static Typeface getFontNavilium(Context context) {
        if (fontNavilium == null && context != null)
            fontNavilium = Typeface.createFromAsset(context.getAssets(), "fonts/main.ttf");
        return fontNavilium;
    }

    static void applyFontToAll(View view, Typeface font) {
        applyFontToAll(view, font, Collections.emptyList());
    }

    /**
     * Sets the font of view and of every TextView inside it, except the ids in excludedIds.
     */
    static void applyFontToAll(View view, Typeface font, List<Integer> excludedIds) {
        // An excluded id stops the walk at that view, so the children of an excluded ViewGroup
        // also keep their fonts.
        if (view == null || excludedIds.contains(view.getId())) return;
        // TextView subclasses such as Button and EditText take the font; views that are neither a
        // TextView nor a ViewGroup are left alone.
        if (view instanceof TextView)
            ((TextView) view).setTypeface(font);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                applyFontToAll(((ViewGroup) view).getChildAt(i), font, excludedIds);
    }

    static void applyFontToMenuItem(MenuItem item, final Typeface font) {
        if (item == null || item.getTitle() == null) return;
        // MenuItem has no typeface setter, so the title is rebuilt with a span over its whole
        // text; toString drops any spans the title already had.
        SpannableString title = new SpannableString(item.getTitle().toString());
        title.setSpan(new MetricAffectingSpan() {
            @Override public void updateMeasureState(TextPaint p) { p.setTypeface(font); }
            // The span sets the typeface both for measuring and for drawing, so the width and the
            // glyphs agree.
            @Override public void updateDrawState(TextPaint p) { p.setTypeface(font); p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG); }
        }, 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        item.setTitle(title);
    }

    static void applyTextAppearance(TextView view, int style) {
        TextViewCompat.setTextAppearance(view, style);
    }
    //endregion

    //region Dialogs and keyboard
    private static ProgressDialog loadingDialog;

    /**
     * Shows the loading spinner over an activity; a second call replaces the first spinner.
     */
    static void startLoading(Context context) {
        // Any earlier dialog is dismissed before the field is overwritten, so no spinner is left
        // without a reference. A context that is not an Activity, or is finishing, shows nothing
        // and leaves the field null.
        stopLoading();
        if (context instanceof Activity && !((Activity) context).isFinishing())
            loadingDialog = ProgressDialog.show(context, "", context.getString(R.string.dialog_loading), true, false);
    }

    static void stopLoading() {
        if (loadingDialog != null) {
            // dismiss can throw IllegalArgumentException once the dialog's window is no longer
            // attached, for example after its activity has gone; the field is cleared either way.
            if (loadingDialog.isShowing())
                try { loadingDialog.dismiss(); } catch (IllegalArgumentException ignored) { }
            loadingDialog = null;
        }
    }

    static void hideKeyboard(View view) {
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so the view must be attached for the keyboard to hide.
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    interface ConfirmCallback {
        void onConfirm();
    }

    static void confirmDialog(Context context, String message, ConfirmCallback callback) {
        if (context == null) return;
        // Only the positive button calls callback; cancel just closes the dialog. A null context
        // shows nothing.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.btn_confirm, (d, w) -> callback.onConfirm())
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }
    //endregion

    //region Pickers
    /**
     * Years from CONST.YEAR_START to now; with allowUnset, one more entry before them means no year.
     */
    static void setupPicker_year(NumberPicker picker, int value, boolean allowUnset) {
        // With allowUnset the range starts one year early, and that extra value means no year: min
        // 1849 shows "?" and 1850 shows "1850".
        int min = allowUnset ? CONST.YEAR_START - 1 : CONST.YEAR_START, max = CONST.CURRENT_DATE.year;
        picker.setMinValue(min);
        picker.setMaxValue(max);
        if (allowUnset) {
            String[] labels = new String[max - min + 1];
            labels[0] = "?";
            for (int i = 1; i < labels.length; i++) labels[i] = String.valueOf(min + i);
            // Displayed values are set after min and max, because NumberPicker needs at least max
            // - min + 1 labels for its range.
            picker.setDisplayedValues(labels);
        }
        picker.setWrapSelectorWheel(false);
        // Out-of-range values are clamped: 0 becomes min (the "?" entry with allowUnset), and a
        // year later than the current one becomes max.
        picker.setValue(Math.max(min, Math.min(max, value)));
    }

    static void setupPicker_month(NumberPicker picker, int value) {
        // All 13 labels are used, so index 12 ("mois inconnu") can be picked.
        setupPicker_labels(picker, CONST.MONTHS, value);
    }

    static void setupPicker_category(NumberPicker picker, int value) {
        setupPicker_labels(picker, CONST.CATEGORIES, value);
    }

    /** The indexes of labels, shown as the labels. */
    static void setupPicker_labels(NumberPicker picker, String[] labels, int value) {
        // Picker values are the label indexes 0 to labels.length - 1, so callers read the chosen
        // index back with getValue.
        picker.setMinValue(0);
        picker.setMaxValue(labels.length - 1);
        picker.setDisplayedValues(labels);
        picker.setWrapSelectorWheel(false);
        picker.setValue(value);
    }
    //endregion

    //region Images
    static String getThumbSRC(JSONObject image) {
        // A missing refUser or id becomes 0 through optInt. Thumbnails are always .jpg, whereas
        // full photos use the image's extension.
        return CONST.URL.SERVER + "/thumbs/" + image.optInt("refUser") + "/" + image.optInt("id") + ".jpg";
    }

    static String getPhotoSRC(JSONObject image) {
        return CONST.URL.SERVER + "/images/" + image.optInt("refUser") + "/" + image.optInt("id") + "." + image.optString("extension", "jpg");
    }

    static void loadProfilePicInto(CustomNetworkImageView view, int userId, int profilePicId) {
        // An id of 0 or less gives a null URL, so the view shows the default app icon and loads
        // nothing.
        loadPictureInto(view, profilePicId > 0 ? CONST.URL.SERVER + "/profile/" + userId + "/" + profilePicId + ".jpg" : null);
    }

    static void loadCoverImageInto(CustomNetworkImageView view, int userId, int coverImageId) {
        loadPictureInto(view, coverImageId > 0 ? CONST.URL.SERVER + "/cover/" + userId + "/" + coverImageId + ".jpg" : null);
    }

    private static void loadPictureInto(CustomNetworkImageView view, String url) {
        // The default and error images are set before setImageUrl, so both the placeholder and a
        // failed load show the app icon; CustomNetworkImageView.setImageUrl also drops any local
        // bitmap.
        view.setDefaultImageResId(R.drawable.appicon);
        view.setErrorImageResId(R.drawable.appicon);
        view.setImageUrl(url, RequestManager.getImageLoader(view.getContext()));
    }

    /**
     * An image's "date" is "yyyy-MM" or "yyyy" (month unknown); an undated image has none.
     */
    static int getImageYear(JSONObject image) {
        String date = image.optString("date", "");
        // "1950-07" or "1950" gives 1950; a shorter or non-numeric start such as "19xx" gives 0,
        // which means undated.
        try { return date.length() >= 4 ? Integer.parseInt(date.substring(0, 4)) : 0; }
        catch (NumberFormatException e) { return 0; }
    }

    /**
     * 0-based month, 12 when unknown.
     */
    static int getImageMonth(JSONObject image) {
        String date = image.optString("date", "");
        // "1950-07" gives 6 (July); "1950", "1950-7" or a non-numeric month gives 12.
        try { return date.length() >= 7 ? Integer.parseInt(date.substring(5, 7)) - 1 : 12; }
        catch (NumberFormatException e) { return 12; }
    }

    /**
     * "<short month> <year>" (with withMonth and a known month) or "<year>"; "?" when undated.
     */
    static String getImageDate(JSONObject image, boolean withMonth) {
        int year = getImageYear(image), month = getImageMonth(image);
        if (year == 0) return "?";
        // The month < 12 test keeps the index inside MONTHS_REDUCED: "1950-07" with withMonth
        // gives "juil. 1950", while a "1950-13" date falls back to "1950".
        if (withMonth && month >= 0 && month < 12) return CONST.MONTHS_REDUCED[month] + " " + year;
        return String.valueOf(year);
    }

    /**
     * Index in CONST.CATEGORIES; an unknown category counts as the last one.
     */
    static int getImageCategoryIndex(JSONObject image) {
        // Exact match, accents included; a missing category gives "" and so index -1, which maps
        // to the last entry.
        int i = Arrays.asList(CONST.CATEGORIES).indexOf(image.optString("category"));
        return i >= 0 ? i : CONST.CATEGORIES.length - 1;
    }

    /**
     * A copy of array with its objects sorted by their "date" strings, newest first.
     */
    static JSONArray orderByDescDate(JSONArray array) {
        ArrayList<JSONObject> list = new ArrayList<>();
        // A null array and non-object entries are skipped, so the result can be shorter than the
        // input.
        for (int i = 0; array != null && i < array.length(); i++)
            if (array.optJSONObject(i) != null) list.add(array.optJSONObject(i));
        // Plain string order: "1950-07" comes before "1950" because a prefix compares smaller, and
        // an empty date sorts last.
        Collections.sort(list, (a, b) -> b.optString("date").compareTo(a.optString("date")));
        return new JSONArray(list);
    }

    /**
     * The file the camera writes into and a picked image is copied to; create replaces it by an
     * empty one.
     */
    static File getCameraTmpFile(Context context, boolean create) throws IOException {
        // Uses the external cache when it is available and the internal cache otherwise; with a
        // fixed name, each capture overwrites the previous one.
        File file = new File(context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir(), "camera_tmp.jpg");
        if (create) {
            // Deleting and then creating gives an empty file; if either step fails, IOException is
            // thrown rather than reusing old content.
            if (file.exists() && !file.delete()) throw new IOException("cannot delete " + file);
            if (!file.createNewFile()) throw new IOException("cannot create " + file);
        }
        return file;
    }

    static Uri getCameraTmpUri(Context context) throws IOException {
        // The authority must match a FileProvider declared by the app, and each call empties the
        // file through create = true.
        return FileProvider.getUriForFile(context, "pap.appli.navilium3.provider", getCameraTmpFile(context, true));
    }

    static void copyInputStreamToFile(InputStream in, File file) throws IOException {
        // Closes both streams, the caller's input included. The loop stops when read returns 0 or
        // -1.
        try (InputStream input = in; FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) out.write(buffer, 0, n);
        }
    }
    //endregion

    //region Places and distances
    /**
     * "lat,lng;": values appended back to back keep their bounds.
     */
    static String latLngToHttpParam(double lat, double lng) {
        // Locale.US keeps a dot as the decimal separator whatever the device language: (1.5,
        // -2.25) gives "1.500000,-2.250000;".
        return String.format(Locale.US, "%.6f,%.6f;", lat, lng);
    }

    static String latLngToHttpParam(LatLng latLng) {
        return latLngToHttpParam(latLng.latitude, latLng.longitude);
    }

    /**
     * The box holding the circle of radius metres around center.
     */
    static LatLngBounds radiusBounds(LatLng center, int radius) {
        // Latitude half-span in degrees: 1000 m is 1000 / 6371009 rad, about 0.008993°.
        double dLat = Math.toDegrees(radius / SphericalUtil.EARTH_RADIUS);
        // A degree of longitude shrinks by cos(latitude), so at 60° the half-span doubles to about
        // 0.017986°; the 1e-6 floor avoids dividing by zero at the poles.
        double dLng = dLat / Math.max(Math.cos(Math.toRadians(center.latitude)), 1e-6);
        return new LatLngBounds(new LatLng(center.latitude - dLat, center.longitude - dLng),
                new LatLng(center.latitude + dLat, center.longitude + dLng));
    }

    /**
     * The radius slider goes from 50 m (0) to 50 km (100), each step the same ratio.
     */
    static int radiusSliderValue(int progress) {
        // Exponential scale: 0 gives 50, 50 gives 50 × √1000 ≈ 1581, and 100 gives 50000.
        return (int) Math.round(50 * Math.pow(1000, progress / 100.0));
    }

    static int progressFromRadius(int radius) {
        // Inverse of radiusSliderValue: 1581 gives 50. max(radius, 1) avoids log(0), and the clamp
        // maps a radius such as 10 m, whose result is negative, to 0.
        int p = (int) Math.round(100 * Math.log(Math.max(radius, 1) / 50.0) / Math.log(1000));
        return Math.max(0, Math.min(100, p));
    }

    static String formatRadius(int radius) {
        if (radius < 1000) return radius + " m";
        // Locale.FRANCE uses a comma: 1500 gives "1,5 km", while 999 stays "999 m".
        return String.format(Locale.FRANCE, "%.1f km", radius / 1000.0);
    }

    /**
     * Decodes an encoded polyline (5 decimals, zig-zag varints of 5-bit chunks offset by 63).
     */
    static ArrayList<LatLng> decodePoly(String encoded) {
        ArrayList<LatLng> poly = new ArrayList<>();
        int index = 0, lat = 0, lng = 0;
        // Each point is two varints, latitude then longitude, each added to its running total as a
        // delta from the previous point.
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int shift = 0, result = 0, b;
                do {
                    // Characters are offset by 63; each one gives 5 data bits, and a value of 0x20
                    // or more means another chunk follows.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // Odd results are negative: "A" (65) gives 2 and so +1, while "@" (64) gives 1 and
                // so -1, in units of 1e-5 degrees.
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            // The string "AA" decodes to one point, (0.00001, 0.00001).
            poly.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return poly;
    }

    /**
     * Finds the address of a position off the main thread, then runs callback on it with result
     * set (defaultResult when nothing is found). geocoder may be null.
     */
    static void reverseGeocode(Context context, Geocoder geocoder, double lat, double lng, String defaultResult, GeocoderCallback callback) {
        // With a null context the callback never runs.
        if (context == null) return;
        final Geocoder g = geocoder != null ? geocoder : new Geocoder(context);
        Handler main = new Handler(Looper.getMainLooper());
        // A new thread is started per call because getFromLocation blocks; the callback is posted
        // to the main looper after result is set.
        new Thread(() -> {
            String result = defaultResult;
            // An IOException (no service or network) or an IllegalArgumentException (coordinates
            // out of range) keeps defaultResult.
            try {
                // Asks for a single address and joins all of its lines with ", ".
                List<Address> found = g.getFromLocation(lat, lng, 1);
                if (found != null && !found.isEmpty()) {
                    Address a = found.get(0);
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i <= a.getMaxAddressLineIndex(); i++)
                        sb.append(i > 0 ? ", " : "").append(a.getAddressLine(i));
                    if (sb.length() > 0) result = sb.toString();
                }
            } catch (IOException | IllegalArgumentException ignored) { }
            callback.result = result;
            main.post(callback);
        }).start();
    }
    //endregion

    //region Strings and numbers
    static <T> T fallback(T value, T def) {
        return value != null ? value : def;
    }

    static boolean stringNullOrEmpty(String s) {
        // Strings of only whitespace count as empty.
        return s == null || s.trim().isEmpty();
    }

    static String strLeft(String s, int n) {
        // s must not be null: strLeft("abcdef", 3) gives "abc".
        return s.length() <= n ? s : s.substring(0, n);
    }

    /** Between min and max, both included. */
    static int randInt(int min, int max) {
        // randInt(1, 6) calls nextInt(6) and adds 1, giving 1 to 6; a max below min makes nextInt
        // throw IllegalArgumentException.
        return min + random.nextInt(max - min + 1);
    }

    static int randIndex(int length) {
        // Returns 0 to length - 1; length must be positive.
        return random.nextInt(length);
    }

    static String generateRandomString(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom r = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        // Each character is drawn independently from the 36 lowercase letters and digits.
        for (int i = 0; i < length; i++) sb.append(chars.charAt(r.nextInt(chars.length())));
        return sb.toString();
    }
    //endregion

    /**
     * Blocking GET of a JSON object; null on any failure. Not for the main thread.
     */
    static JSONObject downloadJSON(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            // Ten seconds each for connecting and for reading.
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                // An HTTP error status makes getInputStream throw and a body that is not JSON
                // makes the constructor throw; both land in the catch and return null.
                return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            return null;
        } finally {
            // The connection is closed on success and on failure alike.
            if (c != null) c.disconnect();
        }
    }
}
