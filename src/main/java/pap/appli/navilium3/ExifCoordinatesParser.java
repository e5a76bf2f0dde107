package pap.appli.navilium3;

import android.support.media.ExifInterface;

/**
 * The GPS position stored in a photo's EXIF tags, if it has one.
 */
class ExifCoordinatesParser {

    private final double[] latLng;

    ExifCoordinatesParser(ExifInterface exif) {
        latLng = exif.getLatLong();
    }

    boolean isValid() {
        return latLng != null;
    }

    double getLatitude() {
        return latLng[0];
    }

    double getLongitude() {
        return latLng[1];
    }
}
