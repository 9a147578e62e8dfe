package widget;

import android.content.Context;
import android.widget.TextView;

/**
 * Name label that carries the id of the customer it shows.
 */
public class CustomerChip extends TextView {

	/**
	 * Kept as given, with no check that the customer exists.
	 */
	public long customerId;

	public CustomerChip(Context context, long customerId) {
		super(context);
		this.customerId = customerId;
	}
}
