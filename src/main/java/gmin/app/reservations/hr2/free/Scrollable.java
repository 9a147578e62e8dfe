/*
 * Lets a view accept the listener for its scroll changes; ScrollSynchronizer registers itself
 * through it.
 */
package gmin.app.reservations.hr2.free;

interface Scrollable {
    void setScrollListener(ScrollListener scrollListener);
}
