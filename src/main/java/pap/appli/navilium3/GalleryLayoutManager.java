/*
 * Grid layout manager that reports a drag pulling past the end of the list, once per drag. A drag
 * that starts with the last item visible arms detection. scrollVerticallyBy then adds up the
 * downward scroll the grid could not consume and, past a small threshold, notifies the listener
 * and disarms.
 */
package pap.appli.navilium3;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

class GalleryLayoutManager extends GridLayoutManager {

    /**
     * Unconsumed pixels that must be exceeded before the listener fires.
     */
    private static final int OVERSCROLL_RESISTANCE = 10;

    private boolean scrollingFromBottom = false;
    private int overscrollAmount = 0;

    private OverscrollListener overscrollListener;

    GalleryLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // Only a drag that starts at the bottom arms it; any other state, such as settling after a
        // fling, disarms.
        if(state != RecyclerView.SCROLL_STATE_DRAGGING)
            scrollingFromBottom = false;
        else
        if(findLastVisibleItemPosition() >= getItemCount() - 1) {
            scrollingFromBottom = true;
            overscrollAmount = 0;
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int amount = super.scrollVerticallyBy(dy, recycler, state);
        if(scrollingFromBottom) {
            // Example: dy 8 with 0 consumed adds 8, a further 5 reaches 13 > 10 and fires.
            int unconsumed = dy - amount;
            if (unconsumed > 0) {
                overscrollAmount += unconsumed;
                if (overscrollAmount > OVERSCROLL_RESISTANCE) {
                    if(overscrollListener != null) {
                        overscrollListener.overscrollingBottom();
                    }
                    scrollingFromBottom = false;
                }
            }
            else
                overscrollAmount = 0;
        }
        return amount;
    }

    void setOverscrollListener(OverscrollListener overscrollListener) {
        this.overscrollListener = overscrollListener;
    }

    interface OverscrollListener {
        void overscrollingBottom();
    }
}
