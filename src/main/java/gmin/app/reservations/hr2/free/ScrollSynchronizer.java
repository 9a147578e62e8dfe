/*
 * Keeps registered scroll views in step. When one scrolls, the others of the matching kind are
 * moved to the same position: horizontal moves go to HorizontalScrollView instances, and vertical
 * moves go to ScrollView or ListView instances. The syncing flag stops the resulting scrollTo
 * calls from echoing back through this listener.
 */
package gmin.app.reservations.hr2.free;

import android.app.Activity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Iterator;

public class ScrollSynchronizer implements ScrollListener {
    private ArrayList scrollViews = new ArrayList(4);
    private volatile boolean syncing = false;
    private int scrollMode = 1;

    /**
     * Links two views found by id; each must be a SyncedScrollView that implements Scrollable.
     */
    public static void attach(Activity activity) {
        ScrollSynchronizer synchronizer = new ScrollSynchronizer();
        synchronizer.addScrollView((SyncedScrollView) activity.findViewById(2131296691));
        synchronizer.addScrollView((SyncedScrollView) activity.findViewById(2131296466));
    }

    public void addScrollView(Scrollable scrollable) {
        this.scrollViews.add(scrollable);
        scrollable.setScrollListener(this);
    }

    @Override
    public void onScrolled(View view, int x, int y, int oldX, int oldY) {
        if (!this.syncing) {
            this.syncing = true;
            // When both axes change, the horizontal mode wins; when neither changes, nothing is
            // copied.
            if (x != oldX) {
                this.scrollMode = 1;
            } else if (y != oldY) {
                this.scrollMode = 2;
            } else {
                this.syncing = false;
                return;
            }
            Iterator it = this.scrollViews.iterator();
            while (it.hasNext()) {
                View v = (View) ((Scrollable) it.next());
                // The source view is skipped, and only views of the kind matching the current mode
                // follow.
                if (v != view && ((this.scrollMode == 1 && (v instanceof HorizontalScrollView)) || (this.scrollMode == 2 && (v instanceof ScrollView)) || (this.scrollMode == 2 && (v instanceof ListView)))) {
                    // Both coordinates of the source are applied, not just the changed axis.
                    v.scrollTo(x, y);
                }
            }
            this.syncing = false;
        }
    }
}
