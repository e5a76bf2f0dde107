/*
 * Singleton around the system LocationManager that fetches one position for a screen.
 * requestLocation calls getLocation, which checks providers and permissions, registers this object
 * for updates and seeds the coordinates from the last GPS fix. When no provider is enabled it
 * offers the location settings. When permission is missing it asks for it and stores a retry that
 * requestPermissionsResult runs once access is granted. Otherwise a cancellable progress dialog is
 * shown while a background thread polls for a fix, then delivers it on the UI thread and
 * unregisters the listener. setAppContext must run before instance is used.
 */
package pap.appli.navilium3;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

class GPSManager implements LocationListener {

    /**
     * Null until setAppContext; the polling thread also unregisters through it.
     */
    public static GPSManager instance;

    private LocationManager locationManager = null;

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 30; // 30 meters

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 3000; // 3 seconds

    private Location location;
    /**
     * Sentinel outside the valid range of -90..90, so the poll reads latitude > -1000 as "a fix
     * has arrived".
     */
    double latitude = -1001;
    double longitude = -1001;

    /**
     * Retry stored when permissions are requested; it runs only from requestPermissionsResult.
     */
    private PermissionsGrantedCallback permissionsCallback = null;
    /**
     * Also the polling loop's stop flag: cancelling the dialog nulls it, which ends the wait and
     * suppresses the callback.
     */
    private ProgressDialog waitingDialog = null;

    private GPSManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Only the first call creates the instance; later contexts are ignored.
     */
    static void setAppContext(Context context) {
        if (instance == null)
            instance = new GPSManager(context);
    }

    private void showSettingsAlert(final Activity requester) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(requester);
        alertDialog.setTitle("Localisation");
        alertDialog.setMessage("La localisation doit être activée pour accéder à cette fonctionnalité.");
        // Opens the system location settings; the request is not retried from here.
        alertDialog.setPositiveButton("Paramètres", (dialog, which) -> {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            requester.startActivity(intent);
        });
        alertDialog.setNegativeButton("Annuler", (dialog, which) -> dialog.cancel());
        alertDialog.show();
    }

    void requestLocation(final Activity requester, final LocationReadyListener callback) {

        try {
            getLocation(requester);
        } catch (LocationNotEnabled e) {
            showSettingsAlert(requester);
            return;
        } catch (NoPermissions e) {
            // Re-runs the whole request, including these checks, once a permission is granted.
            permissionsCallback = () -> requestLocation(requester, callback);
            ActivityCompat.requestPermissions(requester, new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    CONST.REQUEST_CODE_LOCATION_PERMISSION);
            return;
        }

        // Cancelable with a cancel listener that clears the field, so a back press aborts the
        // wait.
        waitingDialog = ProgressDialog.show(requester, "", requester.getString(R.string.dialog_gps),
                true, true, dialog -> {
                    if (waitingDialog != null) {
                        waitingDialog.dismiss();
                    }
                    waitingDialog = null;
                });

        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("Navilium", "Waiting for GPS location...");
                try {
                    // A short initial delay, then polling every 100 ms below.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                // Poll until a location is known or the dialog has been cancelled
                while (waitingDialog != null) {
                    // getLatitude refreshes from the latest Location, which onLocationChanged
                    // updates from the provider callbacks.
                    if (getLatitude() > -1000)
                        break;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }

                // A local copy, since a cancel on the UI thread may null the field meanwhile.
                ProgressDialog shown = waitingDialog;
                if (shown != null) {
                    Log.d("Navilium", "GPS location found!");
                    shown.dismiss();
                    waitingDialog = null;
                    // The loop runs on a worker thread, so the callback is posted to the UI
                    // thread.
                    requester.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onLocationReady(getLatitude(), getLongitude());
                        }
                    });
                }

                try {
                    // Runs whether a fix arrived or the dialog was cancelled; a SecurityException
                    // from revoked permission is ignored.
                    locationManager.removeUpdates(GPSManager.instance);
                } catch (SecurityException e) {
                }
            }
        }).start();
    }

    /**
     * Throws LocationNotEnabled when neither provider is on and NoPermissions when neither
     * location permission is granted; otherwise it registers for updates from each enabled
     * provider (3 s, 30 m) and returns the cached GPS fix, which may be null and then leaves the
     * coordinates unchanged.
     */
    public Location getLocation(Context context) throws LocationNotEnabled, NoPermissions {
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!isGPSEnabled && !isNetworkEnabled)
            throw new LocationNotEnabled();

        // Either the fine or the coarse permission is enough.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED)
            throw new NoPermissions();

        if (isNetworkEnabled) {
            Log.d("Navilium", "Getting location via Network");
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
        }

        // if GPS Enabled get lat/long using GPS Services
        if (isGPSEnabled) {
            Log.d("Navilium", "Getting location via GPS");
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
        }

        // Only the GPS provider's cached fix is read here, even when only the network provider is
        // enabled.
        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }

        return location;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("Navilium", "GPS location changed!");
        this.location = location;
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }


    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Prefers the stored Location; with none yet it returns the field, initially the sentinel.
     */
    private double getLatitude() {
        if (location != null) {
            latitude = location.getLatitude();
        }
        return latitude;
    }

    private double getLongitude() {
        if (location != null) {
            longitude = location.getLongitude();
        }

        return longitude;
    }

    /**
     * The arrays are parallel; the retry runs once if any entry grants coarse or fine location (&&
     * binds tighter than ||).
     */
    void requestPermissionsResult(String[] permissions, int[] grantResults) {
        if (permissionsCallback == null)
            return;
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION) &&
                    grantResults[i] == PackageManager.PERMISSION_GRANTED ||
                    permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) &&
                            grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                permissionsCallback.onPermissionsGranted();
                break;
            }
        }
    }

    /**
     * Thrown by getLocation only to signal which precondition failed; requestLocation catches
     * both.
     */
    private class LocationNotEnabled extends Throwable {
    }

    private class NoPermissions extends Throwable {
    }

    interface LocationReadyListener {
        void onLocationReady(double latitude, double longitude);
    }

    interface PermissionsGrantedCallback {
        void onPermissionsGranted();
    }
}
