/*
 * Handles the reporting period, identified by an int. The values 1 to 10 are real periods and
 * PERIOD_4_ALL_TRX (-1) means no limit. For each period this class gives a start time, a label, a
 * themed icon and the popup button ids that select it. Periods 1–6 step back a fixed number of
 * minutes from a given time; periods 7–10 are fixed clock hours on the previous day.
 * showPeriodPopup ties these together: it labels each button from its period and, on click, sends
 * the period and label to a Handler.Callback.
 */
package app.data;

import gmin.app.reservations.hr2.free.R;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import java.util.Calendar;

import ui.PopupBuilder;

public abstract class PeriodHelper {
	
	/**
	 * Period id meaning every transaction. periodStartMillis returns -1 for it instead of a time.
	 */
	public static final int PERIOD_4_ALL_TRX = -1;
	
	
	/**
	 * Only seconds are zeroed; milliseconds are kept. Example: startElapsedTime at 10:37:45 with
	 * periodId 3 becomes 10:37:00, then 10:07:00. Calendar.add rolls over day boundaries, so 00:03
	 * minus 5 minutes gives 23:58 of the previous day. Ids 7–10 give the previous day at 08:00,
	 * 11:00, 16:00 or 19:00. Any id with no case, other than -1, returns the input time with
	 * seconds zeroed.
	 */
	public static long periodStartMillis(int periodId, long startElapsedTime) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startElapsedTime);
		cal.set(Calendar.SECOND, 0);
		switch(periodId) {
                    case 1: //5min
                        cal.add(Calendar.MINUTE, -5);
                        break;
                    case 2: //15min
                        cal.add(Calendar.MINUTE, -15);
                        break;
                    case 3: //30min
                        cal.add(Calendar.MINUTE, -30);
                        break;
                    case 4: //1hr
                        cal.add(Calendar.MINUTE, -60);
                        break;
                    case 5: //2hr
                        cal.add(Calendar.MINUTE, -120);
                        break;
                    case 6: //4hr
                        cal.add(Calendar.MINUTE, -240);
                        break;
                    case 7: //yesterday 8:00
                        cal.add(Calendar.DAY_OF_MONTH, -1);
                        cal.set(Calendar.HOUR_OF_DAY, 8);
                        cal.set(Calendar.MINUTE, 0);
                        break;
                    case 8: //yesterday 11:00
                        cal.add(Calendar.DAY_OF_MONTH, -1);
                        cal.set(Calendar.HOUR_OF_DAY, 11);
                        cal.set(Calendar.MINUTE, 0);
                        break;
                    case 9: //yesterday 16:00
                        cal.add(Calendar.DAY_OF_MONTH, -1);
                        cal.set(Calendar.HOUR_OF_DAY, 16);
                        cal.set(Calendar.MINUTE, 0);
                        break;
                    case 10: //yesterday 19:00
                        cal.add(Calendar.DAY_OF_MONTH, -1);
                        cal.set(Calendar.HOUR_OF_DAY, 19);
                        cal.set(Calendar.MINUTE, 0);
                        break;
		}
		// For -1 the switch matches no case, and the computed calendar value is discarded in favor
		// of -1.
		return periodId == PeriodHelper.PERIOD_4_ALL_TRX?-1:cal.getTimeInMillis();
	}//periodStartMillis

	
	/**
	 * Builds the text shown for a period. Ids 1–6 join a number with a localized minutes or hour
	 * word; for example, id 2 gives "15 " followed by the mins string. Ids 7–10 give a formatted
	 * clock time followed by the day-before string. -1 gives the all string, and any other id
	 * gives an empty string.
	 */
	public static String periodLabel(Context ctx, int periodId) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.SECOND, 0);
		String startHour;
		switch(periodId) {
			case PERIOD_4_ALL_TRX: //all
				startHour = ctx.getString(R.string.all_cid);
				break;
			case 1: //5min
				startHour = "5 " + ctx.getString(R.string.mins);
				break;
			case 2: //15min
				startHour = "15 " + ctx.getString(R.string.mins);
				break;
			case 3: //30min
				startHour = "30 " + ctx.getString(R.string.mins);
				break;
			case 4: //1hr
				startHour = "1 " + ctx.getString(R.string.hour);
				break;
			case 5: //2hr
				startHour = "2 " + ctx.getString(R.string.hour);
				break;
			case 6: //4hr
				startHour = "4 " + ctx.getString(R.string.hour);
				break;
			case 7: //8:00
				// The day shift has no effect on the text, which uses only hour and minute with
				// the "day before" string.
				cal.add(Calendar.DAY_OF_MONTH, -1);
				cal.set(Calendar.HOUR_OF_DAY, 8);
				cal.set(Calendar.MINUTE, 0);
				startHour = TimeFormat.formatClock(ctx, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)) + " " +
						ctx.getString(R.string.day_before);
				break;
                        case 8: //11:00
                                cal.add(Calendar.DAY_OF_MONTH, -1);
                                cal.set(Calendar.HOUR_OF_DAY, 11);
                                cal.set(Calendar.MINUTE, 0);
                                startHour = TimeFormat.formatClock(ctx, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)) + " " +ctx.getString(R.string.day_before);
                                break;
                        case 9: //16:00
                                cal.add(Calendar.DAY_OF_MONTH, -1);
                                cal.set(Calendar.HOUR_OF_DAY, 16);
                                cal.set(Calendar.MINUTE, 0);
                                startHour = TimeFormat.formatClock(ctx, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)) + " " +ctx.getString(R.string.day_before);
                                break;
                        case 10: //19:00
                                cal.add(Calendar.DAY_OF_MONTH, -1);
                                cal.set(Calendar.HOUR_OF_DAY, 19);
                                cal.set(Calendar.MINUTE, 0);
                                startHour = TimeFormat.formatClock(ctx, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)) + " " +ctx.getString(R.string.day_before);
                                break;		
			// An unknown id yields an empty label rather than an exception, so a button bound to
			// it shows no text.
			default:
				startHour = "";
				break;
		}//switch
		return startHour;
	}//periodLabel


	/**
	 * Picks a theme attribute for the period and resolves it to a drawable resource id through
	 * ThemeUtils, so the icon follows the current theme. Every id outside 1–10, including -1,
	 * falls through to the all-transactions icon.
	 */
	public static int periodIconId(Context ctx, int periodId) {
		int icon;
		switch(periodId) {
			case 1: //5min
				icon = R.attr.ic_period_5min;
				break;
			case 2: //15min
				icon = R.attr.ic_period_15min;
				break;
			case 3: //30min
				icon = R.attr.ic_period_30min;
				break;
			case 4: //1hr
				icon = R.attr.ic_period_1hr;
				break;
			case 5: //2hr
				icon = R.attr.ic_period_2hr;
				break;
			case 6: //4hr
				icon = R.attr.ic_period_4hr;
				break;
			case 7: //8:00
				icon = R.attr.ic_period_8am;
				break;
			case 8: //11:00
				icon = R.attr.ic_period_yesterday;
				break;
			case 9: //16:00
				icon = R.attr.ic_period_2d;
				break;
			case 10: //19:00
				icon = R.attr.ic_period_wow;
				break;
			default: //All TRX
				icon = R.attr.ic_period_all_trx;
		}
		return ThemeUtils.getThemeResId(ctx, icon);

	}//periodIconId

	/**
	 * Each period can be chosen from three different button ids, one per popup layout variant. All
	 * three map to the same period id. Any id not listed, including the all-transactions button,
	 * maps to PERIOD_4_ALL_TRX.
	 */
	static int buttonIdToPeriod(Context ctx, int buttonId) {
		//use this method with the list of buttons defined on the time selection pop up
		int periodId;
		switch(buttonId) {
			case R.id.period_5min: case R.id.llPeriod12: case R.id.button100:
				periodId = 1;
				break;
			case R.id.period_15min: case R.id.llPeriod9: case R.id.button3:
				periodId = 2;
				break;
			case R.id.period_30min: case R.id.llPeriod10: case R.id.button6:
				periodId = 3;
				break;
			case R.id.period_1hr: case R.id.llPeriod11: case R.id.button7:
				periodId = 4;
				break;
			case R.id.period_2hr: case R.id.llPeriod13: case R.id.button8:
				periodId = 5;
				break;
			case R.id.period_4hr: case R.id.llPeriod14: case R.id.button9:
				periodId = 6;
				break;
			case R.id.period_8am: case R.id.llPeriod15: case R.id.button11:
				periodId = 7;
				break;
                        case R.id.period_yesterday: case R.id.llPeriod16: case R.id.button12:
                                periodId = 8;
                                break;
                        case R.id.period_2d: case R.id.llPeriod17: case R.id.button13:
                                periodId = 9;
                                break;
                        case R.id.period_wow: case R.id.llPeriod18: case R.id.button14:
                                periodId = 10;
                                break;
			default: //including All_trx
				periodId = PeriodHelper.PERIOD_4_ALL_TRX;
		}
		return periodId;
	}


	/**
	 * The view is cast to Button, so it must be a Button or the cast throws. Message.arg1 carries
	 * the period id from the button's id, and Message.obj carries the button's current text, which
	 * showPeriodPopup sets to the period label. The message is queued on the calling thread's
	 * Looper, and the method always returns true.
	 */
	public static boolean dispatchPeriodClick(View clickedButton, Handler.Callback fragmentCallback) {
		Handler handler = new Handler(fragmentCallback);
		Message msg = new Message();
		Context ctx = clickedButton.getContext();
		Button button = (Button) clickedButton;
		msg.arg1 = buttonIdToPeriod(ctx, button.getId());
		msg.obj = button.getText().toString();
		handler.sendMessage(msg);

		return true;
	}//dispatchPeriodClick


	/**
	 * Only ids in buttonIds are wired. Ids not found in the inflated layout are skipped silently,
	 * and any text a found button had in the layout is replaced by the label of its period.
	 */
	public static void showPeriodPopup(
			final Activity act,
			View anchorView,
			String title,
			int layoutId,
			int[] buttonIds,
			final Handler.Callback fragmentCallback
	) {
		PopupBuilder pop = new PopupBuilder();
		pop.create(act, layoutId);
		View thisPopUpView = pop.getView();
		PopupWindow thisWindow = pop.getWindow();
		pop.setTitle(title);

		for(int idx=0; idx<buttonIds.length; idx++) {
			int btnId = buttonIds[idx];
			Button b = thisPopUpView.findViewById(btnId);
			if (b != null) {
				b.setText(PeriodHelper.periodLabel(act, PeriodHelper.buttonIdToPeriod(act, btnId)) );
				final PopupWindow window = thisWindow;
				b.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View clickedBtn) {
                                        // Dismissing before dispatching means the popup is already
                                        // gone when the queued message reaches the callback.
                                        window.dismiss();
                                        PeriodHelper.dispatchPeriodClick(clickedBtn, fragmentCallback);
                                    }
				});
			}//if found button
		}//for(idx=0; idx<buttonIds.length; idx++)

		// The current theme index is passed to PopupBuilder.show so the popup matches the
		// activity's theme.
		int theme = ThemeUtils.getThemeIndex(act);
		pop.show(act, anchorView, theme);
	}

}//PeriodHelper
