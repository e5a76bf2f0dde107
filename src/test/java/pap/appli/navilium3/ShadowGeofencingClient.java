/*
 * Robolectric shadow for the Play services GeofencingClient that records every geofence request
 * with its PendingIntent, and every list of removed ids, in static lists. Each call is answered
 * with an already successful task.
 */
package pap.appli.navilium3;

import android.app.PendingIntent;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Google Play services can't run here: this shadow records what the app registers with the
 * geofencing service and what it removes.
 */
@Implements(GeofencingClient.class)
public class ShadowGeofencingClient {
    /**
     * These lists are static and shared by every instance, and nothing in this class empties them.
     */
    static final List<GeofencingRequest> added = new ArrayList<>();
    static final List<PendingIntent> intents = new ArrayList<>();
    static final List<String> removed = new ArrayList<>();

    @Implementation
    protected Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
        // Requests and intents are added in pairs, so added.get(i) was registered with
        // intents.get(i).
        added.add(request);
        intents.add(intent);
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeGeofences(List<String> ids) {
        removed.addAll(ids);
        return Tasks.forResult(null);
    }
}
