/*
 * Callback for a view's scroll change: new x, new y, then old x, old y.
 */
package gmin.app.reservations.hr2.free;

import android.view.View;

interface ScrollListener {
    void onScrolled(View view, int i, int i2, int i3, int i4);
}
