package pap.appli.navilium3;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * IntentService pour réceptionner les notifications de geofencing
 */
public class GeofencingService extends IntentService{
    private static final String TAG = "GeofencingService";


    public GeofencingService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // récupération du GeofencingEvent depuis l'intent reçu
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);

        Log.d("Navilium", "[Geofencing] Received event");
        // The debug file is written before the null check, so every delivery is recorded,
        // including null events.
        FileStore.save(this, "debug.txt", "Geofencing onHandleIntent triggered !!!\n"+((event != null) ? event.toString() : "NULL"));

        if (event == null) {
            Log.e("Navilium", "[Geofencing] event is null");
            return;
        }

        // en cas d'erreur, on s'arrête ici
        if (event.hasError()) {
            String errorMessage = GeofenceStatusCodes.getStatusCodeString(event.getErrorCode());
            Log.e("Navilium", "[Geofencing] event error: "+errorMessage);
            return;
        }

        // on ne traite que les notifications de type DWELL.
        int geofenceTransition = event.getGeofenceTransition();
        // Only DWELL is handled. Enter and exit transitions return here, and the geofence stays
        // registered.
        if (geofenceTransition != Geofence.GEOFENCE_TRANSITION_DWELL) {
            Log.d("Navilium", "[Geofencing] transition not dwell ("+geofenceTransition+")");
            return;
        }

        // récupération du géofence concerné
        List<Geofence> triggeringGeofences = event.getTriggeringGeofences();
        Geofence triggeringGeofence = null;
        // When several geofences fire together, only the last one in the list is handled. The
        // others stay registered. An empty list ends here with an error log.
        if (triggeringGeofences.size() > 0)
            triggeringGeofence = triggeringGeofences.get(triggeringGeofences.size()-1);
        if (triggeringGeofence == null) {
            Log.e("Navilium", "[Geofencing] triggeringGeofence[0] is null");
            return;
        }

        // suppression du géofence
        List<String> ids = new ArrayList<>(1);
        ids.add(triggeringGeofence.getRequestId());
        GeofencingClient geofencingClient = new GeofencingClient(getApplicationContext());
        // The geofence is removed so the same region is reported only once. The removal result is
        // not checked.
        geofencingClient.removeGeofences(ids);

        // récupération des infos du geofence
        JSONObject regionVisited = parseGeofence(triggeringGeofence);

        // envoi d'une notification
        Log.d("Navilium", "[Geofencing] Sending notification");
        // If no notification could be posted, the region is not added to the visited-regions file.
        if (!sendNotification(regionVisited))
            return;

        // mise à jour du fichier visitedRegions
        Log.d("Navilium", "[Geofencing] Saving visited region");
        JSONObject visitedRegions = FileStore.loadJSON(this, CONST.FILES.VISITED_REGIONS);
        // A missing file, or one without a "regions" key, starts from an empty regions array.
        if (visitedRegions == null) visitedRegions = new JSONObject();
        if (!visitedRegions.has("regions")) {
            js.set(visitedRegions, "regions", new JSONArray());
        }

        addVisitedRegion(regionVisited, visitedRegions.optJSONArray("regions"));
        FileStore.save(this, CONST.FILES.VISITED_REGIONS, visitedRegions);
    }

    /**
     * Envoi d'une notification après la visite d'une région
     * @return true si la notification a bien été envoyée
     */
    boolean sendNotification(JSONObject regionVisited) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            Log.e("Navilium", "[Geofencing] notification manager is null");
            return false;
        }

        // envoie de l'utilisateur vers l'application si il l'ouvre
        Intent intent = new Intent(this, ActivityMain.class);
        intent.setFlags(Intent.FLAG_FROM_BACKGROUND);
        String loc = regionVisited.optString("latitude")+"/"+regionVisited.optString("longitude")+"/"+regionVisited.optString("radius");
        intent.setData(Uri.parse("navilium://loc/"+loc));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        Notification notification = new NotificationCompat.Builder(this, CONST.NOTIF_CHANNEL.GEOFENCING)
                .setContentTitle("Navilium")
                .setContentText(CONST.REGION_NOTIF_TEXT[Utils.randIndex(CONST.REGION_NOTIF_TEXT.length)])
                .setSmallIcon(R.drawable.appicon)
                .setStyle(new NotificationCompat.BigTextStyle())
                .setContentIntent(pendingIntent)
                .setCategory(Notification.CATEGORY_SOCIAL)
                .setAutoCancel(true)
                .build();

        // The notification id is always 0, so each new region notification replaces the previous
        // one.
        notificationManager.notify(0, notification);
        return true;
    }

    /**
     * Ajoute (ou remplace) la région regionVisited dans l'array regionsFile, si une région existe
     * déjà aux mêmes coordonnées, elle est juste remplacée.
     */
    static void addVisitedRegion(JSONObject regionVisited, JSONArray regionsFile) {
        if (regionsFile.length() > 0) {
            // si la distance entre les centres (en mètres, comme les rayons) est inférieure au quart de la somme des rayons,
            // alors la nouvelle région remplace l'ancienne.
            LatLng latLng = new LatLng(regionVisited.optDouble("latitude"), regionVisited.optDouble("longitude"));
            double radius = regionVisited.optDouble("radius");

            for (int i = 0; i < regionsFile.length(); i++) {
                JSONObject region = regionsFile.optJSONObject(i);

                LatLng latLng2 = new LatLng(region.optDouble("latitude"), region.optDouble("longitude"));
                double distance = SphericalUtil.computeDistanceBetween(latLng, latLng2);
                double radius2 = region.optDouble("radius");

                // Example: radii 500 and 500 give a threshold of (500+500)*0.25 = 250 m. Centres 200 m
                // apart replace the old region; 300 m apart do not.
                if (distance < (radius + radius2) * 0.25) {
                    // les régions se superposent, remplacement.
                    js.set(regionsFile, i, regionVisited);
                    return;
                }
            }
            // pas d'intersection trouvée, ajout
        }

        regionsFile.put(regionVisited);
    }

    /**
     * Construit l'identifiant d'une région (utilisé lors de la création des géofences et
     * pour décoder les ids reçus par les notifications de géofence).
     */
    static String makeGeofenceID(JSONObject region) {
        // results:
        // <latitude>:<longitude>:<radius>:<count>:<idNew>:<idOld>
        return Utils.strLeft(region.optString("latitude"), 10) +":"+ Utils.strLeft(region.optString("longitude"), 10) +":"+ region.optString("radius") +":"+ region.optString("count")+ ":" + region.optString("idNew") + ":" + region.optString("idOld");
    }

    /**
     * Décode un identifiant de géofence et en retourne les infos
     */
    static JSONObject parseGeofence(Geofence geofence) {
        // Expects at least 6 ':'-separated fields. Fewer throws ArrayIndexOutOfBoundsException,
        // and a non-numeric field throws NumberFormatException. idNew, idOld and count must be
        // integers.
        String[] fields = geofence.getRequestId().split(":");

        JSONObject geofenceInfos = new JSONObject();
        js.set(geofenceInfos, "latitude", Double.valueOf(fields[0]));
        js.set(geofenceInfos, "longitude", Double.valueOf(fields[1]));
        js.set(geofenceInfos, "radius", Double.valueOf(fields[2]));
        js.set(geofenceInfos, "idNew", Integer.valueOf(fields[4]));
        js.set(geofenceInfos, "idOld", Integer.valueOf(fields[5]));
        js.set(geofenceInfos, "count", Integer.valueOf(fields[3]));
        return geofenceInfos;
    }
}
