package widget;

import android.content.Context;
import android.widget.CheckBox;

/**
 * Checkbox that carries the id of the row it stands for; -1 marks a header box.
 */
public class CheckBoxItem extends CheckBox {

	/**
	 * A header's -1 stays apart from every row id that is not negative.
	 */
	public long itemId;

	public CheckBoxItem(Context context, long itemId) {
		super(context);
		this.itemId = itemId;
	}
}
