package views;

import android.content.Context;
import android.widget.ImageView;

/**
 * Photo thumbnail that carries the id of its photo row.
 */
public class ThumbnailView extends ImageView {

	/**
	 * Kept as given, with no check that the photo row exists.
	 */
	public long rowId;

	public ThumbnailView(Context context, long rowId) {
		super(context);
		this.rowId = rowId;
	}
}
