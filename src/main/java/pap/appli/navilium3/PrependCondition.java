package pap.appli.navilium3;

import org.json.JSONObject;

/**
 * Tells ImagesGallery.prependImages whether an image goes to the top (true) or the end.
 */
interface PrependCondition {
    boolean call(JSONObject image);
}
