/*
 * Shows a time picker as two scrolling columns, hours and minutes, whose bounds, minute step,
 * starting time and slot index come from intent extras. Tapping a slot stores the value in
 * selectedHour or selectedMinute, restyles the column and refreshes the formatted time text
 * through updateTimeDisplay. onCreate reads the extras, onStart shows the time and rebuilds both
 * columns, and onResume waits 300 ms for layout before it highlights and scrolls to the preset
 * values. OK returns the slot index, the chosen time and the starting time.
 */
package gmin.app.reservations.hr2.free;

import app.data.TimeFormat;
import app.data.ThemeUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;

public class TimePickerDlgAct extends Activity {

	/**
	 * Static, so every instance shares them. onCreate reads them from the current theme before
	 * onStart builds the buttons that use them.
	 */
	private static int normalTextColor;
	private static int selectedTextColor;
	Activity activity = this;
	/**
	 * These keep the time received in "h" and "m" unchanged, so the result can return it as "fh"
	 * and "fm" next to the newly chosen time.
	 */
	private int fromHour = -1;
	private int fromMinute = -1;

	// status
	private int selectedHour = -1;
	/**
	 * -1 means not supplied. onCreate stops its setup early if the hour, minute or slot index is
	 * still -1.
	 */
	private int selectedMinute = -1;
	private int slotIndex = -1;
	/**
	 * Minute buttons start at minMinute and advance by this step, so maxMinute is shown only if
	 * the step lands on it. For example, 0 to 59 in steps of 5 gives 0, 5, …, 55, which is 12
	 * buttons, and 0 to 50 in steps of 15 gives 0, 15, 30, 45.
	 */
	private int minuteStep = 5;
	/**
	 * The hour bounds are inclusive, so the defaults give 24 hour buttons from 0 to 23.
	 */
	private int minHour = 0;
	private int maxHour = 23;
	private int minMinute = 0;
	private int maxMinute = 59;

	/**
	 * Both columns are emptied first, so repeated calls from onStart rebuild them instead of
	 * adding duplicates. Each column is framed by an empty, unclickable button at the top (value
	 * -1) and at the bottom (value 61).
	 */
	private void populateTimeLists(String weekDayCode, String from_to_time) {
		LinearLayout.LayoutParams paramsForNewButtons = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The same vertical margin dimension is used for all four sides of every slot button.
		paramsForNewButtons.topMargin = paramsForNewButtons.bottomMargin = activity
				.getResources().getDimensionPixelSize(R.dimen.slotMarginVert);
		paramsForNewButtons.leftMargin = paramsForNewButtons.rightMargin = activity
				.getResources().getDimensionPixelSize(R.dimen.slotMarginVert);

		// HOUR Zone
		((LinearLayout) activity.findViewById(R.id.hour_scroll_list))
				.removeAllViews();

		// add header
		TimeSlotButton sb = new TimeSlotButton(activity, -1);
		// The top filler button gets the same style, size and background as the real slots but no
		// text and no click listener.
		ThemeUtils.applyTextStyle(activity, sb, R.style.text15);
		sb.setSingleLine();
		sb.setText("");
		sb.setBackgroundResource(2131231562);
		sb.setEms(6);
		((LinearLayout) activity.findViewById(R.id.hour_scroll_list)).addView(
				sb, paramsForNewButtons);

		// add slots
		for (int actualHour = minHour; actualHour <= maxHour; actualHour += 1) {
			sb = new TimeSlotButton(activity, actualHour);
			ThemeUtils.applyTextStyle(activity, sb, R.style.text15);
			sb.setSingleLine();
			sb.setTextColor(normalTextColor);
			sb.setBackgroundResource(2131231562);
			sb.setEms(6);
			// 24 hours format
			if (TimeFormat.is24HourFormat(activity)) {
				sb.setText("" + actualHour);
			} else {
				if (actualHour > 11) {
					sb.setText(((actualHour == 12) ? ("" + actualHour)
							: ("" + (actualHour - 12))) + "  pm");
				} else {
					sb.setText("" + actualHour + "  am");
				}
			}

			// The handler clears every button in the column back to the unselected background and
			// colour, then highlights the clicked one, so at most one hour looks selected. It then
			// scrolls so the button sits one and a half heights below the top; for example, top
			// 400 and height 60 give a scroll position of 310.
			sb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clickedView) {
					// ///////////////////////////////////////////

					for (int i = 0; i < ((LinearLayout) activity
							.findViewById(R.id.hour_scroll_list))
							.getChildCount(); i++) {
						// The type check keeps the cast from failing if the column ever holds
						// another kind of view.
						if (((LinearLayout) activity
								.findViewById(R.id.hour_scroll_list))
								.getChildAt(i) instanceof TimeSlotButton) {
							TimeSlotButton b = (TimeSlotButton) ((LinearLayout) activity
									.findViewById(R.id.hour_scroll_list))
									.getChildAt(i);
							b.setBackgroundResource(2131231562);
							b.setTypeface(null, Typeface.NORMAL);
							b.setTextColor(normalTextColor);
						}
					}

					TimeSlotButton b = (TimeSlotButton) clickedView;
					b.setBackgroundResource(ThemeUtils.getThemeResId(activity,
							R.attr.selectediconholder));
					b.setTypeface(null, Typeface.NORMAL);
					b.setTextColor(selectedTextColor);

					// ////////////////////////////////////////////

					updateTimeDisplay(b.getValue(), 0);

					((ScrollView) activity.findViewById(R.id.hour_scrollview))
							.scrollTo(0,
									b.getTop() - b.getHeight() * 3 / 2);
				}
			});

			((LinearLayout) activity.findViewById(R.id.hour_scroll_list))
					.addView(sb, paramsForNewButtons);
		}

		// The bottom filler has value 61, outside every hour and minute range, so it never equals
		// a selected value.
		sb = new TimeSlotButton(activity, 61);
		ThemeUtils.applyTextStyle(activity, sb, R.style.text15);
		sb.setSingleLine();
		sb.setText("");
		sb.setBackgroundResource(2131231562);
		sb.setEms(6);
		((LinearLayout) activity.findViewById(R.id.hour_scroll_list)).addView(sb,
				paramsForNewButtons);

		// MINUTE Zone
		((LinearLayout) activity.findViewById(R.id.minute_scroll_list))
				.removeAllViews();

		// add header
		sb = new TimeSlotButton(activity, -1);
		ThemeUtils.applyTextStyle(activity, sb, R.style.text15);
		sb.setSingleLine();
		sb.setText("");
		sb.setBackgroundResource(2131231562);
		sb.setEms(6);
		((LinearLayout) activity.findViewById(R.id.minute_scroll_list))
				.addView(sb, paramsForNewButtons);

		// add slots
		for (int actualMinute = minMinute; actualMinute <= maxMinute; actualMinute += minuteStep) {
			// Minute labels are the raw number, so 5 shows as "5", not "05".
			sb = new TimeSlotButton(activity, actualMinute);
			ThemeUtils.applyTextStyle(activity, sb, R.style.text15);
			sb.setSingleLine();
			sb.setTextColor(normalTextColor);
			sb.setBackgroundResource(2131231562);
			sb.setEms(6);
			sb.setText("" + actualMinute);

			// This works like the hour handler but on the minute column, and it passes selector 1
			// so selectedMinute changes.
			sb.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View clickedView) {

					// ///////////////////////////////////////////
					for (int i = 0; i < ((LinearLayout) activity
							.findViewById(R.id.minute_scroll_list))
							.getChildCount(); i++) {
						if (((LinearLayout) activity
								.findViewById(R.id.minute_scroll_list))
								.getChildAt(i) instanceof TimeSlotButton) {
							TimeSlotButton b = (TimeSlotButton) ((LinearLayout) activity
									.findViewById(R.id.minute_scroll_list))
									.getChildAt(i);
							b.setBackgroundResource(2131231562);
							b.setTypeface(null, Typeface.NORMAL);
							b.setTextColor(normalTextColor);
						}
					}

					TimeSlotButton b = (TimeSlotButton) clickedView;
					b.setBackgroundResource(ThemeUtils.getThemeResId(activity,
							R.attr.selectediconholder));
					b.setTypeface(null, Typeface.NORMAL);
					b.setTextColor(selectedTextColor);

					// ////////////////////////////////////////////

					updateTimeDisplay(b.getValue(), 1);

					((ScrollView) activity.findViewById(R.id.minute_scrollview))
							.scrollTo(0,
									b.getTop() - b.getHeight() * 3 / 2);
				}
			});

			((LinearLayout) activity.findViewById(R.id.minute_scroll_list))
					.addView(sb, paramsForNewButtons);
		}

		sb = new TimeSlotButton(activity, 61);
		ThemeUtils.applyTextStyle(activity, sb, R.style.text15);
		sb.setSingleLine();
		sb.setText("");
		sb.setBackgroundResource(2131231562);
		sb.setEms(6);
		((LinearLayout) activity.findViewById(R.id.minute_scroll_list)).addView(sb,
				paramsForNewButtons);

	}

	/**
	 * 24-hour mode returns formatClock's text unchanged. Otherwise Calendar.AM_PM decides whether
	 * every "A" is replaced with "AM" or every "P" with "PM" in that text.
	 */
	public static String formatTime(Context context, Calendar calendar) {
		if (TimeFormat.is24HourFormat(context)) {
			return TimeFormat.formatClock(context,
					calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE));
		}

		if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
			return TimeFormat.formatClock(context,
					calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE)).replace("A", "AM");

		} else {
			return TimeFormat.formatClock(context,
					calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE)).replace("P", "PM");
		}
	}

	// method also used in onStart() // 0 = hour; 1 = minute
	private void updateTimeDisplay(int value, int selector) {
		// Selector 0 sets the hour and 1 sets the minute. Any other value only redraws the current
		// selection.
		if (selector == 0) {
			selectedHour = value;
		} else if (selector == 1) {
			selectedMinute = value;
		}

		// The date and milliseconds stay at the current moment and only the time of day is
		// overwritten. Because Calendar is lenient by default, a value of -1 rolls back; for
		// example, minute -1 becomes 59 of the previous hour.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
		calendar.set(Calendar.MINUTE, selectedMinute);

		// show time
		((TextView) activity.findViewById(R.id.time_txt)).setText(formatTime(
				activity, calendar));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme has to be applied before the theme colours are read and before the layout is
		// inflated, or both would resolve against the previous theme.
		ThemeUtils.applyThemeFromPrefs(activity);

		normalTextColor = ThemeUtils.getThemeColor(activity,
				R.attr.navButtonsFgColor);
		selectedTextColor = ThemeUtils.getThemeColor(activity,
				R.attr.selectedcolor);

		// Android requires window features to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.timepickerdlg_act);

		// The extras read here are: "h"/"m" for the starting time, "mg" for the minute step,
		// "dh"/"uh" and "dm"/"um" for the hour and minute bounds, and "svi" for the slot index.
		// "tt", the title, is read further down.
		if (getIntent().hasExtra("h")) {
			fromHour = selectedHour = getIntent().getIntExtra("h", -1);
		}

		if (getIntent().hasExtra("m")) {
			fromMinute = selectedMinute = getIntent().getIntExtra("m", -1);
		}

		if (getIntent().hasExtra("mg")) {
			minuteStep = getIntent().getIntExtra("mg", 5);
		}

		if (getIntent().hasExtra("dh")) {
			minHour = getIntent().getIntExtra("dh", 0);
		}

		if (getIntent().hasExtra("uh")) {
			maxHour = getIntent().getIntExtra("uh", 23);
		}

		if (getIntent().hasExtra("dm")) {
			minMinute = getIntent().getIntExtra("dm", 0);
		}

		if (getIntent().hasExtra("um")) {
			maxMinute = getIntent().getIntExtra("um", 59);
		}

		if (getIntent().hasExtra("svi")) {
			slotIndex = getIntent().getIntExtra("svi", -1);
		}

		// Returning here leaves the title empty of the extra and the OK button without a listener.
		// onStart still runs afterwards and builds the lists.
		if ((selectedHour == -1) || (selectedMinute == -1) || (slotIndex == -1)) {
			return;
		}

		if (getIntent().hasExtra("tt")) {
			((TextView) activity.findViewById(R.id.title_txt))
					.setText(getIntent().getStringExtra("tt"));
		} else {
			((TextView) activity.findViewById(R.id.title_txt)).setText("");
		}

		((ImageButton) activity.findViewById(R.id.ok_btn))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The result carries the slot index, the chosen time ("h", "m") and the
						// starting time ("fh", "fm").
						Intent intent = new Intent();
						intent.putExtra("svi", slotIndex);
						intent.putExtra("h", selectedHour);
						intent.putExtra("m", selectedMinute);
						intent.putExtra("fh", fromHour);
						intent.putExtra("fm", fromMinute);
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onResume() {
		// Both runnables are posted 300 ms later because getTop and getHeight are only meaningful
		// once the rebuilt buttons have been laid out.
		super.onResume();

		// give it some time to layout and then scroll to the selected hour
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				((LinearLayout) activity.findViewById(R.id.hour_scroll_list))
						.invalidate();

				int topItemY = -1;

				for (int i = 0; i < ((LinearLayout) activity
						.findViewById(R.id.hour_scroll_list)).getChildCount(); i++) {
					if (((LinearLayout) activity
							.findViewById(R.id.hour_scroll_list))
							.getChildAt(i) instanceof TimeSlotButton) {
						TimeSlotButton b = (TimeSlotButton) ((LinearLayout) activity
								.findViewById(R.id.hour_scroll_list))
								.getChildAt(i);

						// The loop stops at the first button whose value matches, restyles it as
						// selected and records the scroll target using the same 1.5-height offset
						// as the click handler.
						if (b.getValue() == selectedHour) {
							topItemY = b.getTop() - b.getHeight() * 3 / 2;
							b.setBackgroundResource(ThemeUtils
									.getThemeResId(activity,
											R.attr.selectediconholder));
							b.setTypeface(null, Typeface.NORMAL);
							b.setTextColor(selectedTextColor);
							b.setPressed(false);

							break;
						}
					}
				}

				// -1 marks that no button matched, and then the column is not scrolled.
				if (topItemY != -1) {
					final int scY = topItemY;
					((ScrollView) activity
							.findViewById(R.id.hour_scrollview))
							.smoothScrollTo(0, scY);
				}
			}
		}, 300);

		// give it some time to layout and then scroll to the selected minute
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				((LinearLayout) activity.findViewById(R.id.hour_scroll_list))
						.invalidate();

				int topItemY = -1;

				for (int i = 0; i < ((LinearLayout) activity
						.findViewById(R.id.minute_scroll_list)).getChildCount(); i++) {
					if (((LinearLayout) activity
							.findViewById(R.id.minute_scroll_list))
							.getChildAt(i) instanceof TimeSlotButton) {
						TimeSlotButton b = (TimeSlotButton) ((LinearLayout) activity
								.findViewById(R.id.minute_scroll_list))
								.getChildAt(i);

						// The same search runs over the minute column, matching selectedMinute.
						if (b.getValue() == selectedMinute) {
							topItemY = b.getTop() - b.getHeight() * 3 / 2;
							b.setBackgroundResource(ThemeUtils
									.getThemeResId(activity,
											R.attr.selectediconholder));
							b.setTypeface(null, Typeface.NORMAL);
							b.setTextColor(selectedTextColor);

							break;
						}
					}
				}

				if (topItemY != -1) {
					final int scY = topItemY;
					((ScrollView) activity
							.findViewById(R.id.minute_scrollview))
							.smoothScrollTo(0, scY);
				}
			}
		}, 300);

	}

	@Override
	protected void onStart() {
		super.onStart();

		// The time text is shown before the lists exist. Because populateTimeLists clears
		// everything, each restart resets the highlighting, and onResume, which runs after
		// onStart, restores it.
		updateTimeDisplay(selectedHour, 0);
		populateTimeLists("Sat", "from_to_text");
	}

	/**
	 * Holds the hour or minute a slot stands for, with -1 and 61 used for the filler buttons.
	 */
	class TimeSlotButton extends Button {
		private int value;
		private int position;

		public int getValue() {
			return value;
		}

		public TimeSlotButton(Context context, int value) {
			super(context);
			this.value = value;
			this.position = -1;
		}
	}
}
