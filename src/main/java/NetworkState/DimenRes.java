/*
 * Copies the app's R.dimen ids into constants so code outside the app package can reach them here;
 * each value is a resource id, which getResources() must still turn into pixels.
 */
package NetworkState;

import gmin.app.reservations.hr2.free.R;

// Dimensions of the file manager and the colour picker.
public class DimenRes {

	public static final int common_text_size_content = R.dimen.common_text_size_content;
	public static final int lanj_each_line_spacing = R.dimen.lanj_each_line_spacing;
	public static final int padding = R.dimen.padding;
	public static final int selector_corner_radius = R.dimen.selector_corner_radius;
	public static final int separatorHeight = R.dimen.separatorHeight;
	public static final int side_margin = R.dimen.side_margin;
}
