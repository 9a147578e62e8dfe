package NetworkState;

import gmin.app.reservations.hr2.free.R;

// Text appearance of the file manager rows.
public class StyleIds {

	/**
	 * Style resource id, usable with TextView.setTextAppearance.
	 */
	public static final int listItemText = R.style.listItemText;
}
