package ui;

import android.content.Context;
import android.widget.Button;

/**
 * Header button of one day column; month is 0-based, as in Calendar.
 */
public class WeekDayButton extends Button {

	public int year;
	public int month;
	public int day;
	public boolean selected;

	/**
	 * selected starts false, and month is kept 0-based as given.
	 */
	public WeekDayButton(Context context, int year, int month, int day, int dayOfWeek, boolean workDay, boolean currentMonth) {
		super(context);
		this.year = year;
		this.month = month;
		this.day = day;
	}
}
