/*
 * RecyclerView adapter over the gallery's image list, plus one trailing loader row while
 * gallery.isLoading is set. Positions below images.size() are image cells and the position just
 * past the list is the loader. Binding loads the thumbnail through Volley, shows the image date
 * coloured by whether it is dated, shows the v_unid marker when it has no location, and forwards
 * clicks with the image JSON.
 */
package pap.appli.navilium3;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

class GalleryAdapter extends RecyclerView.Adapter<GalleryViewHolder> {

    private ImagesGallery gallery;

    GalleryAdapter(ImagesGallery gallery) {
        this.gallery = gallery;
    }

    private static final int ITEM_VIEW_TYPE_ITEM = 0;
    private static final int ITEM_VIEW_TYPE_LOADER = 1;

    @Override
    public int getItemViewType(int position) {
        // Any position past the list is the loader; with the extra count this is exactly the last
        // row.
        return position >= gallery.images.size() ? ITEM_VIEW_TYPE_LOADER : ITEM_VIEW_TYPE_ITEM;
    }

    @NonNull
    @Override
    public GalleryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if(viewType == ITEM_VIEW_TYPE_LOADER)
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_gallery_loader, parent, false);
        else
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_gallery, parent, false);
        return new GalleryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GalleryViewHolder holder, int position) {

        // Loader rows have nothing to bind.
        if(position >= gallery.images.size())
            return;

        final JSONObject image = gallery.images.get(position);

        if(image == null)
            return;

        holder.img_thumb.setImageUrl(Utils.getThumbSRC(image), RequestManager.getImageLoader(gallery.grid.getContext()));
        holder.lbl_title.setTypeface(Utils.getFontNavilium(gallery.grid.getContext()));
        holder.lbl_title.setText(Utils.getImageDate(image, false));
        // datedBy > 0 gives the accent colour; 0 or a missing key gives red.
        holder.lbl_title.setTextColor(image.optInt("datedBy") > 0 ?
                gallery.grid.getContext().getResources().getColor(R.color.colorAccent) : Color.RED);
        // The v_unid marker is visible when locatedBy is 0 or missing.
        holder.v_unid.setVisibility(image.optInt("locatedBy") > 0 ? View.GONE : View.VISIBLE);
        holder.itemView.setOnClickListener(view -> {
            // The listener is read at click time, so one set after binding still receives clicks.
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(image);
            }
        });
    }

    @Override
    public int getItemCount() {
        // For example 20 images while loading gives 21 rows, with position 20 the loader.
        return gallery.images.size() + (gallery.isLoading ? 1 : 0);
    }

    private OnItemClickListener onItemClickListener;

    void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    interface OnItemClickListener {
        void onItemClick(JSONObject image);
    }
}
