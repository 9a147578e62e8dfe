package ui;

import android.content.Context;
import android.widget.Button;

/**
 * One time cell of the hour column: the hour and minute it starts at, and flags the schedule
 * keeps on it. An hour of 24 or more is on the next day.
 */
public class HourButton extends Button {

	public int hour;
	public int minute;
	public boolean selected;
	public boolean blocked;
	public boolean active;
	public boolean nextDay;

	/**
	 * All flags start false. hour is kept as given, including 24 and above.
	 */
	public HourButton(Context context, int hour, int minute) {
		super(context);
		this.hour = hour;
		this.minute = minute;
	}
}
