package NetworkState;

import gmin.app.reservations.hr2.free.R;

// Icons and row background of the file manager.
public class IconRes {

	/**
	 * Drawable resource ids; load them through the resources before drawing.
	 */
	public static final int fileIcon = R.drawable.file_icon;
	public static final int folderIcon = R.drawable.folder_icon;
	public static final int rowBackground = R.drawable.row_background;
}
