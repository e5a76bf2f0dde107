/*
 * Checks the region alerts: the background fetch asks the server for active regions near the
 * device and registers them as geofences, GeofencingService handles a dwell by notifying, removing
 * that geofence and recording the region as visited, and a visited region is left out of later
 * fetches until it gets a newer photo. Geofencing calls go to ShadowGeofencingClient, whose static
 * lists record the requests added, their intents and the ids removed; the lists outlive a test, so
 * they are emptied before each. Geofence events are built by event in the form Play services
 * delivers and passed straight to onHandleIntent.
 */
package pap.appli.navilium3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * instrumentedPackages lets the shadow apply to classes in the Play services location package.
 */
@Config(shadows = ShadowGeofencingClient.class, instrumentedPackages = "com.google.android.gms.location")
public class RegionAlertTest extends AppTest {

    @Before
    public void forget() {
        // The static lists would otherwise carry geofences from an earlier test.
        ShadowGeofencingClient.added.clear();
        ShadowGeofencingClient.intents.clear();
        ShadowGeofencingClient.removed.clear();
    }

    @Test
    public void theDailyFetchRegistersTheRegionsNearTheDeviceAsDwellGeofences() throws Exception {
        String ana = signUp("Ana", "Dupont", "ana@example.org", "secret1").getString("MSID");
        // The first two photos are close together and form one region with a count of 2; the third
        // is elsewhere and is not registered.
        upload(ana, "Le port", "1950", "45.188500,5.724500;");
        upload(ana, "La gare", "1950", "45.189000,5.724500;");
        upload(ana, "Lyon", "1950", "45.764000,4.835700;");
        deviceNearGrenobleAndOnline();
        launch();
        // Launching starts the fetch, which adds one geofencing request.
        Host.idleUntil(() -> !ShadowGeofencingClient.added.isEmpty());
        GeofencingRequest request = ShadowGeofencingClient.added.get(0);
        assertEquals(1, request.getGeofences().size());
        JSONObject region = post("map/activeRegions", "lat", 45.19, "lng", 5.72).getJSONArray("regions").getJSONObject(0);
        assertEquals(2, region.getInt("count"));
        // The geofence's request id is built from the region the server returns for the device's
        // position.
        assertEquals(GeofencingService.makeGeofenceID(region), request.getGeofences().get(0).getRequestId());
        // The pending intent of the request targets GeofencingService.
        assertEquals(GeofencingService.class.getName(),
                shadowOf(ShadowGeofencingClient.intents.get(0)).getSavedIntent().getComponent().getClassName());
        // done, the periodic work waits for its next day
        Host.idleUntil(() -> fetchState() == WorkInfo.State.ENQUEUED);
    }

    /** Located near Grenoble, with the permission, and online: its active network is validated. */
    static void deviceNearGrenobleAndOnline() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        deviceAt(45.19, 5.72);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Marks the active network as having a validated internet connection.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** The regions registered by the run of the daily fetch that a start of the app makes. */
    static List<String> nextRun() {
        // Index the request of this run will take in the list.
        int runs = ShadowGeofencingClient.added.size();
        // Each app start runs the fetch once more.
        Host.launch(null);
        Host.idleUntil(() -> ShadowGeofencingClient.added.size() > runs);
        List<String> ids = new ArrayList<>();
        for (Geofence g : ShadowGeofencingClient.added.get(runs).getGeofences()) ids.add(g.getRequestId());
        return ids;
    }

    @Test
    public void aVisitedRegionIsLeftOutUntilItGetsANewerPhoto() throws Exception {
        String ana = signUp("Ana", "Dupont", "ana@example.org", "secret1").getString("MSID");
        upload(ana, "Le port", "1950", "45.188500,5.724500;");
        upload(ana, "Voiron", "1950", "45.364000,5.589000;");
        deviceNearGrenobleAndOnline();
        List<String> both = nextRun();
        assertEquals(2, both.size());
        // Ids begin with the region's latitude, and the two ids come in no fixed order, so the
        // port is picked by its prefix.
        String port = both.get(0).startsWith("45.1885:") ? both.get(0) : both.get(1);

        Robolectric.buildService(GeofencingService.class).create().get()
                .onHandleIntent(event(Geofence.GEOFENCE_TRANSITION_DWELL, 0, port));
        List<String> others = new ArrayList<>(both);
        others.remove(port);
        // After a dwell there, only the other region is registered.
        assertEquals(others, nextRun());

        // A newer photo in the visited region brings it back.
        upload(ana, "Le quai", "1951", "45.188500,5.724500;");
        List<String> again = nextRun();
        assertEquals(2, again.size());
        assertTrue(again.get(0).startsWith("45.1885:") || again.get(1).startsWith("45.1885:"));
    }

    WorkInfo.State fetchState() {
        try {
            // Reads the first WorkInfo of the unique work; get blocks on the future.
            return WorkManager.getInstance(main).getWorkInfosForUniqueWork("BACKGROUND_FETCH").get().get(0).getState();
        } catch (Exception e) {
            // Checked exceptions become an AssertionError so a lambda can call this.
            throw new AssertionError(e);
        }
    }

    /** The intent Play services delivers for a geofence event. */
    static Intent event(int transition, int error, String... ids) {
        ArrayList<byte[]> list = new ArrayList<>();
        for (String id : ids) {
            // Every geofence gets the same circle; only its id and transition vary.
            Geofence g = new Geofence.Builder().setRequestId(id).setCircularRegion(45, 5, 500)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).setLoiteringDelay(1).setTransitionTypes(transition).build();
            Parcel p = Parcel.obtain();
            ((Parcelable) g).writeToParcel(p, 0);
            list.add(p.marshall());
            p.recycle();
        }
        Intent i = new Intent().putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list);
        // The error code is added only when non-zero, so 0 gives an event without error.
        if (error != 0) i.putExtra("gms_error_code", error);
        return i;
    }

    /**
     * A geofence id in the service's format: the notification's link carries its first three
     * fields, and the visited entry stored for it expects idNew 9.
     */
    static final String REGION = "45.1885:5.7245:500:3:9:4";

    @Test
    public void aDwellNotifiesOpensTheMapThereAndRemembersTheRegion() throws Exception {
        launch();
        GeofencingService service = Robolectric.buildService(GeofencingService.class).create().get();
        service.onHandleIntent(event(Geofence.GEOFENCE_TRANSITION_DWELL, 0, REGION));

        // Handling the dwell removes exactly that geofence.
        assertEquals(Collections.singletonList(REGION), ShadowGeofencingClient.removed);
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals(CONST.NOTIF_CHANNEL.GEOFENCING, n.getChannelId());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // The link opens the map at the region's latitude and longitude with its radius.
        assertEquals("navilium://loc/45.1885/5.7245/500.0", tap.getData().toString());
        JSONArray regions = FileStore.loadJSON(service, CONST.FILES.VISITED_REGIONS).getJSONArray("regions");
        assertEquals(1, regions.length());
        assertEquals(9, regions.getJSONObject(0).getInt("idNew"));

        main = Host.launch(tap).get();
        FragmentMap map = current(FragmentMap.class);
        Host.idleUntil(() -> map.pointCircle != null);
        // The map shows a circle with the region's radius.
        assertEquals(500, map.radius);
    }

    @Test
    public void otherTransitionsAndErrorsChangeNothing() throws Exception {
        launch();
        GeofencingService service = Robolectric.buildService(GeofencingService.class).create().get();
        // An enter transition is ignored, and so is a dwell that carries an error code.
        service.onHandleIntent(event(Geofence.GEOFENCE_TRANSITION_ENTER, 0, REGION));
        service.onHandleIntent(event(Geofence.GEOFENCE_TRANSITION_DWELL, 1000, REGION));
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertTrue(ShadowGeofencingClient.removed.isEmpty());
        // No visited-regions file was written at all.
        assertEquals(null, FileStore.loadJSON(service, CONST.FILES.VISITED_REGIONS));
    }

    @Test
    public void aRegionOverlappingAVisitedOneReplacesIt() throws Exception {
        JSONArray file = new JSONArray();
        // A static helper, tested on a plain array without a service; the same point again lies 0
        // m away, under the 250 m limit, so it replaces the entry.
        GeofencingService.addVisitedRegion(js.make("latitude", 45.0, "longitude", 5.0, "radius", 500, "idNew", 1), file);
        GeofencingService.addVisitedRegion(js.make("latitude", 45.0, "longitude", 5.0, "radius", 500, "idNew", 2), file);
        assertEquals(1, file.length()); // the same region visited again
        assertEquals(2, file.getJSONObject(0).getInt("idNew"));
        // 22 m from it: under (500 + 500) / 4 m, it replaces it
        GeofencingService.addVisitedRegion(js.make("latitude", 45.0002, "longitude", 5.0, "radius", 500, "idNew", 99), file);
        assertEquals(1, file.length());
        assertEquals(99, file.getJSONObject(0).getInt("idNew"));
        // 33 km away: added
        GeofencingService.addVisitedRegion(js.make("latitude", 45.3, "longitude", 5.0, "radius", 500, "idNew", 100), file);
        // 33 km is far beyond 250 m, so the region is added as a second entry.
        assertEquals(2, file.length());
    }
}
