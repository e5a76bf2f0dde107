/*
 * Looks up the device's last known location, posts it to the server's map/activeRegions script and
 * waits on a latch for the answer, because doWork runs on a worker thread and must return its
 * result synchronously. Each returned region becomes a circular geofence whose id comes from
 * GeofencingService.makeGeofenceID. Regions that alreadyVisited matches against the
 * visitedRegions.json file are dropped, and the rest are added in one request whose PendingIntent
 * starts GeofencingService.
 */
package pap.appli.navilium3;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.NonNull;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Run by WorkManager every 24 hours: asks the server for the active regions near the device and
 * registers each one as a DWELL geofence, delivered to GeofencingService. A region already visited
 * is left out until it gets a newer photo.
 */
public class BackgroundFetch extends Worker {

    /** How long the device must stay in a region before it counts as visited. */
    static final int DWELL_DELAY_MS = 5 * 60 * 1000;

    public BackgroundFetch(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        SessionManager.setAppContext(context);
        Location location = lastKnownLocation(context);
        // No known location counts as success, so WorkManager waits for the next periodic run
        // instead of retrying.
        if (location == null) {
            Log.d("Navilium", "[BackgroundFetch] no known location");
            return Result.success();
        }

        // The one-element array and the latch let the callback, delivered on the main thread, hand
        // its answer to this worker thread; countDown before await also makes answer[0] visible
        // here.
        final JSONObject[] answer = new JSONObject[1];
        final CountDownLatch done = new CountDownLatch(1);
        RequestManager.requestServer(context, "map/activeRegions",
                js.make("lat", location.getLatitude(), "lng", location.getLongitude()), response -> {
                    answer[0] = response;
                    done.countDown();
                });
        try {
            // A timeout after 60 s or an interruption asks WorkManager to retry with its backoff;
            // any {"err": ...} answer, a network failure included, is retried the same way.
            if (!done.await(60, TimeUnit.SECONDS)) return Result.retry();
        } catch (InterruptedException e) {
            return Result.retry();
        }
        if (answer[0].has("err")) return Result.retry();

        JSONArray regions = answer[0].optJSONArray("regions");
        JSONObject visitedFile = FileStore.loadJSON(context, CONST.FILES.VISITED_REGIONS);
        JSONArray visited = visitedFile != null ? visitedFile.optJSONArray("regions") : null;
        List<Geofence> geofences = new ArrayList<>();
        // A missing regions array skips the loop, so the run succeeds with nothing registered.
        for (int i = 0; regions != null && i < regions.length(); i++) {
            JSONObject region = regions.optJSONObject(i);
            Geofence geofence = new Geofence.Builder()
                    .setRequestId(GeofencingService.makeGeofenceID(region))
                    .setCircularRegion(region.optDouble("latitude"), region.optDouble("longitude"), (float) region.optDouble("radius"))
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setLoiteringDelay(DWELL_DELAY_MS)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_DWELL)
                    .build();
            // A region is kept when it was not visited at the same centre, or when its idNew is
            // higher than the recorded one: a recorded idNew of 7 keeps the region out until the
            // server sends 8 or more.
            if (!alreadyVisited(GeofencingService.parseGeofence(geofence), visited))
                geofences.add(geofence);
        }
        // GeofencingRequest.Builder refuses to build with no geofences, so an empty list ends the
        // run here.
        if (geofences.isEmpty()) return Result.success();

        // INITIAL_TRIGGER_DWELL lets a device that is already inside a region fire once it has
        // stayed DWELL_DELAY_MS, without having to enter again.
        GeofencingRequest request = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL)
                .addGeofences(geofences)
                .build();
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every run, so
        // geofences from earlier runs keep delivering to GeofencingService.
        PendingIntent intent = PendingIntent.getService(context, 0,
                new Intent(context, GeofencingService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            // Without location permission addGeofences throws SecurityException; it is logged and
            // the run still counts as success.
            new GeofencingClient(context).addGeofences(request, intent);
        } catch (SecurityException e) {
            Log.e("Navilium", "[BackgroundFetch] no location permission", e);
        }
        return Result.success();
    }

    /**
     * Whether the region was visited at the same centre, as GeofencingService records it, with no
     * newer photo since.
     */
    static boolean alreadyVisited(JSONObject region, JSONArray visitedRegions) {
        // A null list (no visited file yet) means nothing was visited. Centres must be equal as
        // doubles to match.
        for (int i = 0; visitedRegions != null && i < visitedRegions.length(); i++) {
            JSONObject v = visitedRegions.optJSONObject(i);
            if (v.optDouble("latitude") == region.optDouble("latitude") && v.optDouble("longitude") == region.optDouble("longitude")
                    && region.optInt("idNew") <= v.optInt("idNew"))
                return true;
        }
        return false;
    }

    /**
     * GPS is tried before network and the first provider holding a cached location wins; no new
     * location is requested.
     */
    static Location lastKnownLocation(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return null;
        try {
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null) return l;
            }
        } catch (SecurityException e) {
            Log.e("Navilium", "[BackgroundFetch] no location permission", e);
        }
        return null;
    }
}
