/*
 * Wraps Volley for the app's HTTP calls. One lazily built RequestQueue and one ImageLoader are
 * shared by all callers, and requestServer and googleRequest_route both go through send. Failures
 * become {"err": ...} objects, so each callback handles success and error in one method. showError
 * and translateServerError turn those codes into French toasts, and createUploadRequest builds
 * multipart uploads that carry the same session fields.
 */
package pap.appli.navilium3;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import net.gotev.uploadservice.MultipartUploadRequest;

import org.json.JSONObject;

/**
 * Talks to the app's server (CONST.URL.SERVER): every request is a JSON POST carrying the session
 * (MSID, mobileId), and every answer a JSON object, {"err": code} on failure.
 */
abstract class RequestManager {

    /**
     * Gets either the server's JSON answer or an {"err": ...} object; there is no separate error
     * call.
     */
    interface RequestCallback {
        void onResponse(JSONObject response);
    }

    private static RequestQueue queue;
    private static ImageLoader imageLoader;

    /**
     * Built on the first call and kept for the process, so context arguments on later calls are
     * ignored. Only the cache directory is taken from the context, through its application
     * context.
     */
    static synchronized RequestQueue getQueue(Context context) {
        if (queue == null) {
            queue = new RequestQueue(new DiskBasedCache(new File(context.getApplicationContext().getCacheDir(), "volley")),
                    new BasicNetwork(new HurlStack()));
            queue.start();
        }
        return queue;
    }

    static synchronized ImageLoader getImageLoader(Context context) {
        if (imageLoader == null) {
            // Android's LruCache counts each entry as 1 unless sizeOf is overridden, so this holds
            // up to 40 bitmaps whatever their size.
            final LruCache<String, Bitmap> cache = new LruCache<>(40);
            imageLoader = new ImageLoader(getQueue(context), new ImageLoader.ImageCache() {
                @Override public Bitmap getBitmap(String url) { return cache.get(url); }
                @Override public void putBitmap(String url, Bitmap bitmap) { cache.put(url, bitmap); }
            });
        }
        return imageLoader;
    }

    /**
     * Posts params (may be null) to CONST.URL.SERVER/script; callback (may be null) gets the answer
     * on the main thread, or {"err": "network"} when the server can't be reached.
     */
    static void requestServer(Context context, String script, JSONObject params, final RequestCallback callback) {
        // Params are copied into a new object, so adding the session fields leaves the caller's
        // object unchanged; any exception during the copy is rethrown as IllegalArgumentException.
        JSONObject body = new JSONObject();
        try {
            if (params != null)
                for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                    String k = keys.next();
                    body.put(k, params.get(k));
                }
        } catch (Exception e) { throw new IllegalArgumentException(e); }
        // A null MSID is sent as an empty string.
        js.set(body, "MSID", Utils.fallback(SessionManager.instance.MSID, ""));
        js.set(body, "mobileId", SessionManager.instance.mobileId);
        send(context, CONST.URL.SERVER + "/" + script, Request.Method.POST, body, callback);
    }

    /**
     * Asks the directions service for a route; params values must already be URL-encoded.
     */
    static void googleRequest_route(Context context, Map<String, String> params, RequestCallback callback) {
        // The key comes first, so every param is appended after '&': {origin: a, destination: b}
        // gives ?key=K&origin=a&destination=b, in the map's iteration order.
        StringBuilder url = new StringBuilder(CONST.URL.DIRECTIONS).append("?key=")
                .append(context.getString(R.string.GOOGLE_HTTP_KEY));
        for (Map.Entry<String, String> p : params.entrySet())
            url.append('&').append(p.getKey()).append('=').append(p.getValue());
        send(context, url.toString(), Request.Method.GET, null, callback);
    }

    private static void send(Context context, String url, int method, JSONObject body, final RequestCallback callback) {
        JsonObjectRequest request = new JsonObjectRequest(method, url, body,
                response -> { if (callback != null) callback.onResponse(response); },
                error -> { if (callback != null) callback.onResponse(errorResponse(error)); });
        // No response caching: each call reaches the network, even though the queue has a disk
        // cache.
        request.setShouldCache(false);
        // 20-second timeout, zero retries and backoff multiplier 1: a slow request fails once, and
        // the callback gets the error object.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1f));
        getQueue(context).add(request);
    }

    private static JSONObject errorResponse(VolleyError error) {
        // An error status with a JSON body holding err passes that code through, for example a 403
        // with {"err": "forbidden"}. Timeouts, no connection or a body that is not JSON all become
        // {"err": "network"}.
        if (error.networkResponse != null && error.networkResponse.data != null) {
            try {
                JSONObject o = new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8));
                if (o.has("err")) return o;
            } catch (Exception ignored) { }
        }
        return js.make("err", "network");
    }

    /**
     * Shows the error of a server answer; true when there was one.
     */
    static boolean showError(Context context, JSONObject result) {
        // A null result counts as a network error, so callers can pass a callback's argument
        // straight in.
        if (result != null && !result.has("err")) return false;
        String err = result == null ? "network" : result.optString("err");
        Toast.makeText(context, "Erreur: " + translateServerError(err), Toast.LENGTH_LONG).show();
        return true;
    }

    static String translateServerError(String code) {
        // Unknown codes are shown raw: "abc" gives "erreur inconnue (abc)".
        switch (code) {
            case "network": return "le serveur est injoignable";
            case "not_logged": return "vous devez être connecté";
            case "bad_login": return "identifiant ou mot de passe incorrect";
            case "bad_pass": return "mot de passe actuel incorrect";
            case "email_used": return "cette adresse email est déjà utilisée";
            case "unknown_email": return "aucun compte n'utilise cette adresse";
            case "bad_facebook": return "connexion Facebook refusée";
            case "not_found": return "élément introuvable";
            case "forbidden": return "action non autorisée";
            case "bad_params": return "paramètres invalides";
            default: return "erreur inconnue (" + code + ")";
        }
    }

    /**
     * A multipart upload to CONST.URL.SERVER/script carrying the session.
     */
    static MultipartUploadRequest createUploadRequest(Context context, String script) throws MalformedURLException {
        MultipartUploadRequest request = new MultipartUploadRequest(context, CONST.URL.SERVER + "/" + script);
        request.addParameter("MSID", Utils.fallback(SessionManager.instance.MSID, ""));
        request.addParameter("mobileId", SessionManager.instance.mobileId);
        // No automatic retries, the same as send's retry policy.
        request.setMaxRetries(0);
        request.setUtf8Charset();
        return request;
    }
}
