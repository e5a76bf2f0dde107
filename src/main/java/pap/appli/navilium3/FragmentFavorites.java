/*
 * Shows the logged-in user's favorite images in an ImagesGallery, paged through the
 * "user/favorites" endpoint. Each time it appears, it pushes a login screen when no session is
 * active. Otherwise it requests the first page and passes prependImages a condition that matches
 * only images liked after the gallery's current first image. tryLoadMore then fetches page + 1
 * while numPages allows. page and numPages are shared by both callbacks, and both start at 1, so
 * no further page loads until an appearing response has set numPages.
 */
package pap.appli.navilium3;

import android.os.Bundle;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public class FragmentFavorites extends MainFragmentBase implements GalleryInterface {

    //region Basics
    @Override
    protected int getLayout() {
        return R.layout.fragment_favorites;
    }

    public int getTitle() {
        return R.string.title_favorites;
    }
    //endregion

    //region Gallery
    ImagesGallery gallery;
    private int page = 1;
    private int numPages = 1;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        gallery = new ImagesGallery(main, layout.findViewById(R.id.cont_gallery), this);
    }

    @Override
    public void onFragmentAppearing() {
        super.onFragmentAppearing();
        // The login fragment is pushed with bFromProfile set, which lets FragmentLogin offer to
        // quit on a repeated visit. No favorites request is sent while logged out.
        if (!SessionManager.instance.isLoggedIn()) {
            FragmentLogin l = new FragmentLogin();
            l.bFromProfile = true;
            main.pushFragment(l);
            return;
        }
        requestServer("user/favorites", new JSONObject(), new RequestManager.RequestCallback() {
            @Override
            public void onResponse(JSONObject response) {
                gallery.hideLoader();
                if (!isAdded() || showError(response)) {
                    return;
                }
                gallery.prependImages(response.optJSONArray("images"), new PrependCondition() {
                    @Override
                    public boolean call(JSONObject image) {
                        // likedAt values are compared as strings, so the order holds only for
                        // timestamps of fixed format. On an empty gallery the condition is always
                        // false.
                        return (gallery.images.size() > 0 && image.optString("likedAt").compareTo(gallery.images.get(0).optString("likedAt")) > 0);
                    }
                });
                // A missing numPages becomes 0, which makes page >= numPages in tryLoadMore and
                // stops paging.
                numPages = response.optInt("numPages", 0);
            }
        });
    }

    @Override
    public boolean tryLoadMore(final Callable<Void> loaded) {
        // Returning false means no request was started, either because one is still running or
        // because the last page is reached, e.g. page 3 of numPages 3.
        if (gallery.isLoading || page >= numPages) return false;
        requestServer("user/favorites", js.make("page", page + 1), new RequestManager.RequestCallback() {
            @Override
            public void onResponse(JSONObject response) {
                // loaded runs before the error checks, so the gallery leaves its loading state
                // even when the response fails or the fragment is detached.
                try { loaded.call(); } catch (Exception e) { e.printStackTrace(); }
                if (!isAdded() || showError(response)) {
                    return;
                }
                gallery.appendImages(response.optJSONArray("images"));
                // page advances only after a usable response, so a failed request retries the same
                // page next time.
                ++page;
            }
        });
        return true;
    }

    @Override
    public void imageWasRemoved(int imageId) {

    }
    //endregion

}
