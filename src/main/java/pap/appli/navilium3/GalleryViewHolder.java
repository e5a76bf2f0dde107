/*
 * Holds the thumbnail, title and v_unid views of one gallery cell for GalleryAdapter's binding;
 * loader rows get a holder too.
 */
package pap.appli.navilium3;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

class GalleryViewHolder extends RecyclerView.ViewHolder {
    NetworkImageView img_thumb;
    TextView lbl_title;
    View v_unid;

    GalleryViewHolder(View itemView) {
        super(itemView);
        img_thumb = itemView.findViewById(R.id.img_thumb);
        lbl_title = itemView.findViewById(R.id.lbl_title);
        v_unid = itemView.findViewById(R.id.v_unid);
    }
}
