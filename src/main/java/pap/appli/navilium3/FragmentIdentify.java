/*
 * Lists images awaiting identification from "search/identify" in an ImagesGallery. A headline
 * switches to an empty-state text when no image is left. On appearing, it prepends images newer
 * than the current first one; tryLoadMore fetches page + 1 until numPages is reached. While its
 * view exists, the fragment observes PHOTO_MODIFIED, and any image reported as valid is removed
 * from the gallery the same way a deleted one is.
 */
package pap.appli.navilium3;

import android.os.Bundle;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class FragmentIdentify extends MainFragmentBase implements GalleryInterface, Observer {

    //region Basics
    @Override
    protected int getLayout() {
        return R.layout.fragment_identify;
    }

    public int getTitle() {
        return R.string.title_identify;
    }
    //endregion

    //region Gallery
    ImagesGallery gallery;
    TextView lbl_headline;
    private int page = 1;
    private int numPages = 1;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        lbl_headline = layout.findViewById(R.id.lbl_headline);
        gallery = new ImagesGallery(main, layout.findViewById(R.id.cont_gallery), this);
        // Registered here and removed in onDestroyView, so the observer lives exactly as long as
        // the view whose gallery and headline update() touches.
        GlobalEvents.PHOTO_MODIFIED.addObserver(this);
    }

    @Override
    public void onDestroyView() {
        GlobalEvents.PHOTO_MODIFIED.deleteObserver(this);
        super.onDestroyView();
    }

    @Override
    public void onFragmentAppearing() {
        super.onFragmentAppearing();
        requestServer("search/identify", new JSONObject(), new RequestManager.RequestCallback() {
            @Override
            public void onResponse(JSONObject response) {
                gallery.hideLoader();
                if (!isAdded() || showError(response)) {
                    return;
                }
                gallery.prependImages(response.optJSONArray("images"), new PrependCondition() {
                    @Override
                    public boolean call(JSONObject image) {
                        // createdAt is compared as a string, and the condition is false on an
                        // empty gallery.
                        return (gallery.images.size() > 0 && image.optString("createdAt").compareTo(gallery.images.get(0).optString("createdAt")) > 0);
                    }
                });
                numPages = response.optInt("numPages", 0);
                // The headline is chosen after prepending, so it reflects the whole gallery and
                // not only this response.
                lbl_headline.setText(gallery.images.size() > 0 ? R.string.lbl_identify_headline : R.string.lbl_identify_empty);
            }
        });
    }

    @Override
    public boolean tryLoadMore(final Callable<Void> loaded) {
        // numPages starts at 1 like page, so nothing more loads until an appearing response sets
        // the real count; a missing count becomes 0 and stops paging.
        if (gallery.isLoading || page >= numPages) return false;
        requestServer("search/identify", js.make("page", page + 1), new RequestManager.RequestCallback() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Called before the error checks so the gallery's loading state ends on every
                    // response.
                    loaded.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!isAdded() || showError(response)) {
                    return;
                }
                gallery.appendImages(response.optJSONArray("images"));
                ++page;
            }
        });
        return true;
    }

    @Override
    public void imageWasRemoved(int imageId) {

    }

    @Override
    public void update(Observable o, Object arg) {
        // arg must be the modified image as a JSONObject; any other type throws ClassCastException
        // here.
        JSONObject img = (JSONObject) arg;
        if (gallery.images.size() > 0 && js.parseBool(img, "valid", false)) {
            // An image that became valid no longer needs identification, so the gallery handles it
            // as a PHOTO_DELETED event for that id.
            gallery.update(GlobalEvents.PHOTO_DELETED, img.optInt("id"));
            if (gallery.images.size() == 0) {
                // The empty text is set only once the last image has left; removing an earlier
                // image keeps the current headline.
                lbl_headline.setText(R.string.lbl_identify_empty);
            }
        }
    }
    //endregion
}
