/*
 * Home screen listing recent images from "home/recentImages" in an ImagesGallery, with a few
 * unidentified images mixed in at random positions. Each time it appears, it prepends images newer
 * than the current first one and inserts up to RND_PER_REQ entries from the "unid" array. unidSet
 * tracks those entries so the same id is not inserted twice. tryLoadMore appends further pages,
 * using serverCount as the skip offset, and imageWasRemoved keeps that count in step while moving
 * images that are not valid off the top slot. The fragment also points the two floating buttons at
 * upload and search, and holds the splash screen until images arrive.
 */
package pap.appli.navilium3;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashSet;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentHome extends MainFragmentBase implements GalleryInterface {

    public void setFabs() {
        main.fab_1.setImageResource(R.drawable.nav_upload);
        main.fab_1.show();
        // Both buttons go through main.selectItem with navigation ids, the same path as choosing
        // those entries in the menu.
        main.fab_1.setOnClickListener(view -> {
            main.selectItem(R.id.nav_upload);
        });
        main.fab_2.setImageResource(R.drawable.nav_search);
        main.fab_2.show();
        main.fab_2.setOnClickListener(view -> {
            main.selectItem(R.id.nav_search);
        });
    }

    public void inflateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.home, menu);

        MenuItem item = menu.findItem(R.id.action_help);
        Utils.applyFontToMenuItem(item, Utils.getFontNavilium(getContext()));

        super.inflateOptionsMenu(menu, inflater);
    }

    protected boolean menuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_help) {
            // The help action opens the welcome activity; any other item falls through to the base
            // handler.
            startActivity(new Intent(getContext(), ActivityWelcome.class));
            return true;
        }
        return super.menuItemSelected(item);
    }

    //region Basics
    @Override
    protected int getLayout() {
        return R.layout.fragment_home;
    }

    public int getTitle() {
        return R.string.title_home;
    }
    //endregion

    //region Gallery
    ImagesGallery gallery;
    /**
     * PER_REQ is both the page size asked of the server and the window for random insertion
     * positions.
     */
    private int PER_REQ = 20;
    private int RND_PER_REQ = 2;
    /**
     * Counts only images that came from the server, not the injected unidentified ones.
     */
    private int serverCount = 0;
    /**
     * Ids of unidentified images currently inserted, checked before each insertion.
     */
    private HashSet<Integer> unidSet = new HashSet<>();

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        Utils.applyFontToAll(layout.findViewById(R.id.lbl_headline), Utils.getFontNavilium(getContext()));
        gallery = new ImagesGallery(main, layout.findViewById(R.id.cont_gallery), this);
    }

    @Override
    public void onFragmentAppearing() {
        super.onFragmentAppearing();

        requestServer("home/recentImages", js.make("count", PER_REQ), response -> {
            gallery.hideLoader();
            if (!isAdded() || showError(response)) {
                return;
            }

            // handle unvalidated
            for (int u = 0; u < RND_PER_REQ; ++u) {
                // Scans the first PER_REQ entries from the end downward, so removing index i does
                // not shift the indexes still to visit. Entries without a true "valid" are
                // dropped, and their ids leave unidSet so they can be inserted again below.
                for (int i = Math.min(PER_REQ, gallery.images.size()) - 1; i >= 0; --i) {
                    if (!gallery.images.get(i).optBoolean("valid")) {
                        unidSet.remove(gallery.images.get(i).optInt("id"));
                        gallery.images.remove(i);
                    }
                }
            }

            // The count returned by prependImages is added to serverCount. An image qualifies only
            // if its createdAt string sorts after that of the gallery's current first image, and
            // never when the gallery is empty.
            serverCount += gallery.prependImages(response.optJSONArray("images"), image -> (gallery.images.size() > 0 && image.optString("createdAt").compareTo(gallery.images.get(0).optString("createdAt")) > 0));

            // show unidentified images at random positions
            JSONArray unidentified = response.optJSONArray("unid");
            if (unidentified != null) {
                for (int i = 0; i < Math.min(RND_PER_REQ, unidentified.length()); ++i) {
                    if (unidSet.contains(unidentified.optJSONObject(i).optInt("id")))
                        continue; // avoid duplicates
                    // Injected images never land at the top: the index is drawn between 1 and
                    // PER_REQ - 2, i.e. 1..18 for 20, and stays within the gallery.
                    int index = Math.min(Utils.randInt(1, PER_REQ - 2), gallery.images.size());
                    // Insertion goes straight into gallery.images and bypasses prependImages, so
                    // these entries are not added to serverCount.
                    gallery.images.add(index, unidentified.optJSONObject(i));
                    unidSet.add(unidentified.optJSONObject(i).optInt("id"));
                }
            }

        });
    }

    @Override
    public boolean tryLoadMore(final Callable<Void> loaded) {
        if (gallery.isLoading)
            return false;
        // skip is serverCount rather than the gallery size, so injected images do not shift server
        // paging.
        requestServer("home/recentImages", js.make("count", PER_REQ, "skip", serverCount), response -> {
            // loaded runs first, so the gallery leaves its loading state whatever the response.
            try { loaded.call(); } catch (Exception e) { e.printStackTrace(); }
            if (!isAdded() || showError(response)) {
                return;
            }

            JSONArray array = response.optJSONArray("images");
            // A response without an images array leaves serverCount unchanged, so the next request
            // repeats the same skip.
            if (array != null) {
                serverCount += array.length();
                gallery.appendImages(array);
            }
        });
        return true;
    }

    @Override
    public void imageWasRemoved(int imageId) {
        // The removed image no longer counts toward the skip offset. Invalid images reaching the
        // top are moved back to a random position below it, within the gallery, at most once
        // per image held.
        --serverCount;
        // handle unvalidated
        for (int moves = 0; moves < gallery.images.size() && !gallery.images.get(0).optBoolean("valid"); ++moves) {
            JSONObject img = gallery.images.remove(0);
            int i = Math.min(Utils.randInt(1, PER_REQ - 2), gallery.images.size());
            gallery.images.add(i, img);
        }
    }
    //endregion

    @Override
    public boolean handleSplashScreen() {
        // The Handler posts to the main looper, so the polling reads the gallery and toggles the
        // splash on the UI thread.
        Handler h = new Handler(Looper.getMainLooper());
        // keep the splash until the first images arrive, polling a limited number of times
        h.postDelayed(new Runnable() {
            // The counter belongs to this Runnable instance, so each call to handleSplashScreen
            // starts its own count.
            int counter = 0;
            @Override
            public void run() {
                ++counter;
                // With 200 ms between polls, the counter first exceeds 30 on the 31st poll, so the
                // splash goes away after about 6.2 seconds even if no image has arrived.
                if (gallery.images.size() > 0 || counter > 30) {
                    main.toggleSplash(false, true);
                } else {
                    h.postDelayed(this, 200L);
                }
            }
        }, 200L);
        return true;
    }

}
