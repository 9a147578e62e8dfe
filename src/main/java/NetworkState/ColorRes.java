package NetworkState;

import gmin.app.reservations.hr2.free.R;

// Row text colours of the file manager, for light and dark themes.
public class ColorRes {

	public static final int highlightText = R.color.highlightText;
	/**
	 * Each field ending in Dark pairs with the field of the same name without it.
	 */
	public static final int highlightTextDark = R.color.highlightTextDark;
	public static final int itemText = R.color.itemText;
	public static final int itemTextDark = R.color.itemTextDark;
}
