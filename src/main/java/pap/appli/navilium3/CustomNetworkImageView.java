package pap.appli.navilium3;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

/**
 * A NetworkImageView that can also show a bitmap already in memory; NetworkImageView alone would
 * replace it with its default image at the next layout.
 */
public class CustomNetworkImageView extends NetworkImageView {

    private Bitmap localBitmap;

    public CustomNetworkImageView(Context context) {
        super(context);
    }

    public CustomNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLocalImageBitmap(Bitmap bitmap) {
        localBitmap = bitmap;
        setImageBitmap(bitmap);
    }

    @Override
    public void setImageUrl(String url, ImageLoader imageLoader) {
        localBitmap = null;
        super.setImageUrl(url, imageLoader);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // ImageView lays out nothing itself: skipping the network load keeps the local bitmap
        if (localBitmap == null)
            super.onLayout(changed, left, top, right, bottom);
    }
}
