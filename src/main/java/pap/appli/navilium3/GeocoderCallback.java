package pap.appli.navilium3;

/**
 * Run on the main thread by Utils.reverseGeocode once result holds the address (or the default).
 */
abstract class GeocoderCallback implements Runnable {
    String result;
}
