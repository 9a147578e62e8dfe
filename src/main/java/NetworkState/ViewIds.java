/*
 * Re-exports R.id values as constants so viewer and file manager code can call findViewById with
 * them without importing the app's R class. An id resolves only in a layout that declares it, and
 * findViewById returns null otherwise.
 */
package NetworkState;

import gmin.app.reservations.hr2.free.R;

// View ids of the file manager, photo and text viewer screens.
public class ViewIds {

	public static final int addButton = R.id.addButton;
	public static final int cancelButton = R.id.cancelButton;
	public static final int closeButton = R.id.closeButton;
	public static final int fileContentText = R.id.fileContentText;
	public static final int fileNameText = R.id.fileNameText;
	public static final int imageView = R.id.imageView;
	public static final int listContainer = R.id.listContainer;
	public static final int loadingIndicator = R.id.loadingIndicator;
	public static final int okButton = R.id.okButton;
	public static final int optionBar = R.id.optionBar;
	public static final int pathText = R.id.pathText;
	public static final int titleText = R.id.titleText;
}
