/*
 * ScrollView that passes each scroll change, with its new and old offsets, to an optional
 * ScrollListener set through setScrollListener.
 */
package gmin.app.reservations.hr2.free;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class SyncedScrollView extends ScrollView implements Scrollable {
    private ScrollListener scrollListener = null;

    public SyncedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollListener getScrollListener() {
        return scrollListener;
    }

    @Override
    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);

        // The listener runs after the superclass has handled the change; with none set, the view
        // scrolls like a plain ScrollView.
        if (scrollListener != null) {
            scrollListener.onScrolled(this, x, y, oldx, oldy);
        }
    }


}
