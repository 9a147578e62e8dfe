package model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws a day's working period on a bar that spans fromHour to toHour, with a tick at each hour
 * (a tall one every 6 hours). An inactive day is drawn in the inactive colour without a period.
 */
public class DayPeriodView extends View {

	private final Paint paint = new Paint();
	private int width, height;
	private int outsideColor, inactiveColor, periodColor, tickColor;
	private int startMinutes, endMinutes, fromHour, toHour;
	private boolean active;

	public DayPeriodView(Context context, int width, int height, int outsideColor, int inactiveColor, int periodColor, int tickColor,
			int startHour, int startMinute, int endHour, int endMinute, int fromHour, int toHour, boolean active) {
		super(context);
		this.width = width;
		this.height = height;
		this.outsideColor = outsideColor;
		this.inactiveColor = inactiveColor;
		this.periodColor = periodColor;
		this.tickColor = tickColor;
		// Minutes from midnight, e.g. 9:30 gives 570.
		this.startMinutes = startHour * 60 + startMinute;
		this.endMinutes = endHour * 60 + endMinute;
		this.fromHour = fromHour;
		this.toHour = toHour;
		this.active = active;
	}

	private float x(int minutes) {
		// Maps minutes linearly onto 0..width. With fromHour 6, toHour 22 and width 320, 9:30
		// gives 320 * (570 - 360) / 960 = 70. fromHour and toHour must differ, or the divisor is
		// zero.
		return width * (minutes - fromHour * 60f) / ((toHour - fromHour) * 60f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setColor(active ? outsideColor : inactiveColor);
		// The background comes first, so the period and the ticks are drawn over it.
		canvas.drawRect(0, 0, width, height, paint);
		if (active) {
			paint.setColor(periodColor);
			canvas.drawRect(x(startMinutes), 0, x(endMinutes), height, paint);
		}
		paint.setColor(tickColor);
		for (int h = fromHour; h <= toHour; h++) {
			// Hours divisible by 6 get a full-height tick, and the others only the lower third.
			// Both ends of the range are included.
			canvas.drawLine(x(h * 60), h % 6 == 0 ? 0 : height * 2 / 3f, x(h * 60), height, paint);
		}
	}
}
