package gmin.app.reservations.hr2.free;

import android.content.Context;
import android.util.AttributeSet;

import gmin.app.lib.modcsappcommon.ZoomImageViewCL;

/**
 * The pinch-zoom photo view of PhotoViewAct's layout.
 */
public class ZoomImageView extends ZoomImageViewCL {

	/**
	 * The (Context, AttributeSet) constructor is the one layout inflation calls.
	 */
	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
