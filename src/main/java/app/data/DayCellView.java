package app.data;

import android.content.Context;
import android.widget.Button;

/**
 * One day cell of a month grid; month is 0-based, as in Calendar.
 */
public class DayCellView extends Button {

	public int year;
	public int month;
	public int day;

	/**
	 * Pass month as Calendar.MONTH gives it: January is 0, December 11.
	 */
	public DayCellView(Context context, int year, int month, int day) {
		super(context);
		this.year = year;
		this.month = month;
		this.day = day;
	}
}
