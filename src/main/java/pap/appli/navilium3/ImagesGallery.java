package pap.appli.navilium3;

import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Galerie d'image extensible
 */
class ImagesGallery implements GalleryLayoutManager.OverscrollListener, Observer {
    /**
     * Minimum thumbnail width in pixels, used to compute the column count.
     */
    private static int MIN_THUMB_WIDTH = 310;
    ActivityMain main;

    /**
     * RecyclerView prenant en charge la grille de photos
     */
    RecyclerView grid;
    /**
     * Gère l'affichage de la RecyclerView
     */
    private GalleryAdapter adapter;

    /**
     * Largeur de la RecyclerView la dernière fois qu'elle a été vue
     */
    private int layoutWidth = 0;
    /**
     * Nombre de colonnes de la grille
     */
    private int numColumns = 1;

    /**
     * Tableau des images chargées dans la grille
     */
    ArrayList<JSONObject> images = new ArrayList<>();
    /**
     * Cache des ids présents dans images pour faciliter la recherche
     */
    private HashSet<Integer> idSet = new HashSet<>();

    private GalleryInterface galleryInterface;

    /**
     * La galerie affiche un loader en bas (si supplémentaire en cour de chargement)
     */
    boolean isLoading = true;

    ImagesGallery(ActivityMain main, RecyclerView grid, GalleryInterface galleryInterface) {
        this.grid = grid;
        this.galleryInterface = galleryInterface;

        grid.setHasFixedSize(true);

        // disposition automatique des éléments
        final GalleryLayoutManager gridLayout = new GalleryLayoutManager(main, numColumns);
        grid.setLayoutManager(gridLayout);
        gridLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The position after the last image is the loader, which spans the full row.
                return (position < images.size()) ? 1 : numColumns;
            }
        });
        gridLayout.setOverscrollListener(this);

        // actualisation de la grille si la taille a changé
        grid.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (grid.getMeasuredWidth() != layoutWidth) {
                layoutWidth = grid.getMeasuredWidth();
                int internalWidth = layoutWidth - (grid.getPaddingLeft() + grid.getPaddingRight());
                // Example: width 1080 with padding 20+20 gives internal 1040 and thumb 310+40 =
                // 350, so floor(1040/350) = 2 columns.
                int thumbWidth = MIN_THUMB_WIDTH + (layoutWidth - internalWidth);
                // At least one column, however narrow the grid.
                numColumns = Math.max(1, (int) Math.floor((float) internalWidth / (float)thumbWidth));

                gridLayout.setSpanCount(numColumns);
                gridLayout.requestLayout();
            }
        });


        // lance l'adapter
        adapter = new GalleryAdapter(this);
        grid.setAdapter(adapter);
        // click sur un îtem: ouvre une nouvelle frame avec la photo en grand

        adapter.setOnItemClickListener((item) -> {
            FragmentPhoto f = new FragmentPhoto();
            f.passedImageData = item;
            // The live list is passed, not a copy.
            f.passedGallery = images;
            main.pushFragment(f);
        });

        GlobalEvents.PHOTO_DELETED.addObserver(this);
        GlobalEvents.PHOTO_MODIFIED.addObserver(this);
        // The events reach the gallery only while its grid is on screen, hidden or not.
        grid.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                GlobalEvents.PHOTO_DELETED.addObserver(ImagesGallery.this);
                GlobalEvents.PHOTO_MODIFIED.addObserver(ImagesGallery.this);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                GlobalEvents.PHOTO_DELETED.deleteObserver(ImagesGallery.this);
                GlobalEvents.PHOTO_MODIFIED.deleteObserver(ImagesGallery.this);
            }
        });
    }

    ImagesGallery(ActivityMain main, RecyclerView grid) {
        this(main, grid, null);
    }

    @Override
    public void update(Observable o, Object arg) {
        if (o == GlobalEvents.PHOTO_DELETED) {
            Integer deletedImgID = (Integer) arg;
            // The idSet lookup avoids scanning the list for ids this gallery never held.
            if ((deletedImgID != null) && idSet.contains(deletedImgID)) {
                for (int i = 0; i < images.size(); i++) {
                    if (images.get(i).optInt("id") == deletedImgID) {
                        images.remove(i);
                        if (galleryInterface != null) galleryInterface.imageWasRemoved(deletedImgID);
                        adapter.notifyItemRemoved(i);
                        break;
                    }
                }
                idSet.remove(deletedImgID);
            }
        }
        else if (o == GlobalEvents.PHOTO_MODIFIED) {
            JSONObject modifiedImg = (JSONObject) arg;
            int modifiedImgID = modifiedImg.optInt("id");
            if (idSet.contains(modifiedImgID)) {
                for (int i = 0; i < images.size(); i++) {
                    // There is no break, so every entry with that id is replaced.
                    if (images.get(i).optInt("id") == modifiedImgID) {
                        images.set(i, modifiedImg);
                        adapter.notifyItemChanged(i);
                    }
                }
            }
        }
    }

    /**
     * Définit le contenu de la galerie.
     * Si les images proposées sont les mêmes, la galerie n'est pas rafraichie.
     */
    void setImages(JSONArray gallery) {
        // Only the count and id membership are compared. The same ids in another order count as up
        // to date and are not refreshed.
        boolean isGalleryUpToDate = (gallery != null) && (gallery.length() == images.size());
        if (isGalleryUpToDate) {
            for (int i = 0; i < images.size(); i++) {
                if (!idSet.contains(gallery.optJSONObject(i).optInt("id"))) {
                    isGalleryUpToDate = false;
                    break;
                }
            }
        }
        if (!isGalleryUpToDate) {
            int removed = images.size();
            idSet.clear();
            images.clear();
            adapter.notifyItemRangeRemoved(0, removed);
            appendImages(gallery);
        }
        else { // simule le chargement de contenu répété (enlève le loader en bas de page)
            hideLoader();
        }
    }

    /**
     * Ajoute les images d'images au début de la liste
     * @param condition si une condition est définie et n'est pas remplie, l'image est ajoutée à la fin
     * @return le nombre d'image ajoutées dans la galerie
     */
    int prependImages(JSONArray images, PrependCondition condition) {
        int added = 0;
        for (int i = 0; i < images.length(); i++) {
            JSONObject img = images.optJSONObject(i);
            if (!idSet.contains(img.optInt("id"))) {
                if (condition == null || condition.call(img))
                    this.images.add(0, img);
                else
                    this.images.add(img);
                idSet.add(img.optInt("id"));
                added++;
            }
        }
        isLoading = false;
        // A full refresh is needed because items may have gone to both ends.
        adapter.notifyDataSetChanged();
        return added;
    }
    /**
     * Ajoute les images d'images à la fin de la liste.
     * N'affiche plus le loader d'extension si besoin.
     * Cette méthode peut être appelée à tout moment.
     * @return le nombre d'image ajoutées dans la galerie
     */
    int appendImages(JSONArray images) {
        // The loader is removed first, so its removal is notified at the old position before the
        // inserts.
        hideLoader();

        int added = 0;
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject img = images.optJSONObject(i);
            if (!idSet.contains(img.optInt("id"))) {
                this.images.add(img);
                idSet.add(img.optInt("id"));
                added++;
            }
        }
        // New images are contiguous at the end. For example, size 12 with 4 added notifies a range
        // starting at 8.
        adapter.notifyItemRangeInserted(this.images.size()-added, added);
        return added;
    }

    @Override
    public void overscrollingBottom() {
        if (galleryInterface != null) {
            // tryLoadMore returns true when a load was started. The callback hides the loader when
            // it ends.
            if (galleryInterface.tryLoadMore(() -> {
                hideLoader();
                return null;
            })) {
                isLoading = true;
                // The loader insertion is deferred to a later main-loop turn, outside the callback
                // that reported the overscroll.
                new Handler().post(() -> {
                    adapter.notifyItemInserted(images.size()); // Inserts loader item
                });
            }
        }
    }

    void hideLoader() {
        if (isLoading) {
            isLoading = false;
            // The loader always sits at position images.size().
            adapter.notifyItemRemoved(images.size());
        }
    }
}
