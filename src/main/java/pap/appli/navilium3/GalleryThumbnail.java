/*
 * Network image view whose height is always 70% of its measured width, ignoring the height spec; a
 * 200 px width gives 140 px, with fractions truncated.
 */
package pap.appli.navilium3;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

public class GalleryThumbnail extends NetworkImageView {
    public GalleryThumbnail(Context context) {
        super(context);
    }

    public GalleryThumbnail(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryThumbnail(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(w, (int) (w * .7));
    }
}
