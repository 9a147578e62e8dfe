package NetworkState;

import gmin.app.reservations.hr2.free.R;

// Layouts of the file manager, photo and text viewer screens.
public class LayoutIds {

	/**
	 * Layout resource ids for setContentView or a LayoutInflater.
	 */
	public static final int fileManager = R.layout.file_manager;
	public static final int photoView = R.layout.photo_view;
	public static final int textFileViewer = R.layout.text_file_viewer;
}
