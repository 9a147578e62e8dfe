/*
 * Re-exports three R.string ids; each is an id for getString, not the text itself.
 */
package NetworkState;

import gmin.app.reservations.hr2.free.R;

// Texts of the file manager.
public class StringIds {

	public static final int defaultFolder = R.string.defaultFolder;
	public static final int mapCacheLabel = R.string.mapCacheLabel;
	public static final int newFolder = R.string.newFolder;
}
