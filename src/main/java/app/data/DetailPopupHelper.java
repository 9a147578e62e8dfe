/*
 * Builds and shows a popup listing the records whose ids are stored in one event row, with actions
 * chosen by type, rowType and fmt. showDetailPopup loads the event, stores its formatted date in
 * the static dBuff, and sets the header. It then adds one row per id between divider views. For
 * type 2 with several ids, each row gets a checkbox, a select-all row is added, and the send
 * button acts on the checked rows. At click time the private helpers walk the iPopPersonList view
 * tree to read the checked rows and join their addresses or names, and getMessageBody fills the
 * message template using dBuff.
 */
package app.data;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler.Callback;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import widget.CheckBoxItem;

import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.timeline.ActTimeLine;

import ui.PopupBuilder;

import java.util.ArrayList;
import java.util.Calendar;

public abstract class DetailPopupHelper	
{
	/**
	 * Formatted date of the event from the most recent setDateBuff call. getMessageBody reads it
	 * at click time, so it reflects the last popup shown, not necessarily the one being clicked.
	 */
	private static String dBuff = "";


	/**
	 * Joins one column of every checked row's record with ",": eType 3 reads the email column, 4
	 * the mobile phone column, and any other eType appends nothing, giving "". Only CheckBoxItems
	 * that are direct children of a LinearLayout row inside iPopPersonList are seen, which is
	 * where showDetailPopup places them. Records that fail to load are skipped. Example: two
	 * checked rows with emails a@x and b@y give "a@x,b@y".
	 */
	private static String getSelectedAddresses(View p, Activity act, BackupDatabaseHelper dX, int eType)
	{
		LinearLayout llLayout;
		int lC, cC;
		String addresses = "";
		for (lC = 0; lC < ((LinearLayout)p.findViewById(R.id.iPopPersonList)).getChildCount(); lC++)
			if (((LinearLayout)p.findViewById(R.id.iPopPersonList)).getChildAt(lC) instanceof LinearLayout)
			{
				llLayout = (LinearLayout)((LinearLayout)p.findViewById(R.id.iPopPersonList)).getChildAt(lC);
				for (cC = 0; cC < llLayout.getChildCount(); cC++)
				{
					if (llLayout.getChildAt(cC) instanceof CheckBoxItem)
					 	if (((CheckBoxItem)llLayout.getChildAt(cC)).isChecked())
							{
								ContentValues rowValues = EventQuery.loadRow(((CheckBoxItem)llLayout.getChildAt(cC)).itemId, act, dX);
								if (rowValues != null)
									{
				     			String addr = "";
				     			if (eType == 3)
				     				addr = act.getString(R.string.iColEmail);
				     				else if (eType == 4)
					     				addr = act.getString(R.string.iColMPhone);
				     			// An empty column key means eType matched neither case, so nothing
				     			// is appended for this row.
				     			if (addr.trim().length() > 0)
				     				{
					     				// The separator goes before every entry except the first,
					     				// so the result never ends with a comma.
					     				if (addresses.length() > 0) addresses += ",";
					     				addresses += rowValues.getAsString(addr);
				    				
				     			}
								}						 
					 } 
				}
			}
		return addresses;
	}



	/**
	 * Same walk as getSelectedAddresses, but joins with ", " the EventQuery.formatEntry text
	 * (using fmt) of each checked row whose record loads. Returns "" when nothing is checked.
	 */
	private static String getSelectedPersons(View p, Context cX, BackupDatabaseHelper dX, int fmt)
	{
		LinearLayout llLayout;
		int lC, cC;
		String names = "";
		for (lC = 0; lC < ((LinearLayout)p.findViewById(R.id.iPopPersonList)).getChildCount(); lC++)
			if (((LinearLayout)p.findViewById(R.id.iPopPersonList)).getChildAt(lC) instanceof LinearLayout)
			{
				llLayout = (LinearLayout)((LinearLayout)p.findViewById(R.id.iPopPersonList)).getChildAt(lC);
				for (cC = 0; cC < llLayout.getChildCount(); cC++)
					if (llLayout.getChildAt(cC) instanceof CheckBoxItem)
				 	if (((CheckBoxItem)llLayout.getChildAt(cC)).isChecked())
					{
						ContentValues rowValues = EventQuery.loadRow(((CheckBoxItem)llLayout.getChildAt(cC)).itemId, cX, dX);
						if (rowValues != null)
				     	{
				     		if (names.length() > 0) names += ", ";
				     		names += EventQuery.formatEntry(cX, dX, ((CheckBoxItem)llLayout.getChildAt(cC)).itemId, fmt);
				     	}
			 		} 

			}
		return names;
	}






	/**
	 * Counts checked checkboxes whose record still loads, so a checked item with a missing record
	 * is not counted. The send button does nothing when this is zero.
	 */
	private static int getCheckedItemsCount(View p, Activity act, BackupDatabaseHelper dX)
	{
		LinearLayout llLayout;
		int lC, cC;
		int iC = 0;
		for (lC = 0; lC < ((LinearLayout)p.findViewById(R.id.iPopPersonList)).getChildCount(); lC++)
			if (((LinearLayout)p.findViewById(R.id.iPopPersonList)).getChildAt(lC) instanceof LinearLayout)
			{
				llLayout = (LinearLayout)((LinearLayout)p.findViewById(R.id.iPopPersonList)).getChildAt(lC);
				for (cC = 0; cC < llLayout.getChildCount(); cC++)
				{
					if (llLayout.getChildAt(cC) instanceof CheckBoxItem)
					 	if (((CheckBoxItem)llLayout.getChildAt(cC)).isChecked())
							{
								ContentValues rowValues = EventQuery.loadRow(((CheckBoxItem)llLayout.getChildAt(cC)).itemId, act, dX);
								if (rowValues != null)
									iC++;
							}
				}
			}
		return iC;
	}



	/**
	 * Fills the email message template from settings by replacing placeholder strings taken from
	 * resources. The date placeholder gets dBuff, and the time placeholder gets the formatted
	 * duration between the UTT and UFT hour/minute columns. With one id, the note and location
	 * placeholders take that record's subject and location. With several ids, the checked names
	 * fill the note placeholder if the template has it, otherwise the location one. The signature
	 * placeholder comes last.
	 */
	private static String getMessageBody(View p, Context cX, ArrayList<Long> ids, ContentValues valuesCopy, BackupDatabaseHelper dX)
	{
		String msgFmt = ConfigStore.lookupValue(cX, cX.getString(R.string.iSettEmailBirthdayMessageFormat));
		msgFmt = msgFmt.replace(cX.getString(R.string.iInfoDate), dBuff);

		int tm = TimeFormat.minutesBetween(
			 valuesCopy.getAsInteger(cX.getString(R.string.iColUTTh)).intValue(),
			 valuesCopy.getAsInteger(cX.getString(R.string.iColUTTm)).intValue(),
			 valuesCopy.getAsInteger(cX.getString(R.string.iColUFTh)).intValue(),
			 valuesCopy.getAsInteger(cX.getString(R.string.iColUFTm)).intValue());
		msgFmt = msgFmt.replace(cX.getString(R.string.iInfoTime), TimeFormat.formatDuration(cX, tm));

		String names = "";
		String text = "";
		ContentValues rowValues;
		// The size check on rowValues leaves both texts empty when the single record loads with no
		// columns.
		if (ids.size() == 1)
			{
				rowValues = EventQuery.loadRow(ids.get(0), cX, dX);
			 	if (rowValues != null && rowValues.size() > 0) 
			 		{
			 			names = rowValues.getAsString(cX.getString(R.string.iColSubject));
			 			text = rowValues.getAsString(cX.getString(R.string.iColLocation));
			 		}	
			} else
			if (msgFmt.contains(cX.getString(R.string.iInfoNote)))
			{
				 names = getSelectedPersons(p, cX, dX, 2);
			} else
				if (msgFmt.contains(cX.getString(R.string.iInfoLocation)))
					text = getSelectedPersons(p, cX, dX, 2);
		
		// Any placeholder left unfilled is replaced by "", so it never appears literally in the
		// message.
		msgFmt = msgFmt.replace(cX.getString(R.string.iInfoNote), names);
		msgFmt = msgFmt.replace(cX.getString(R.string.iInfoLocation), text);
		//sign:
		msgFmt = msgFmt.replace(cX.getString(R.string.iSettSignature), 
						ConfigStore.lookupValue(cX, cX.getString(R.string.iSettEmailSignature)));
		return msgFmt;
	}



	/**
	 * Writes the event's year, month, day, UTT hour and minute into cds with seconds zeroed, then
	 * stores the formatted result in dBuff. Calendar takes months as zero-based, and the stored
	 * month is passed unchanged.
	 */
	private static void setDateBuff(Context cX, ContentValues values, Calendar cds)
	{
		cds.set(Calendar.SECOND, 0);
		cds.set(
			values.getAsInteger(cX.getString(R.string.iColYear)).intValue(),
         values.getAsInteger(cX.getString(R.string.iColMonth)).intValue(),
         values.getAsInteger(cX.getString(R.string.iColDay)).intValue(),
         values.getAsInteger(cX.getString(R.string.iColUTTh)).intValue(),
         values.getAsInteger(cX.getString(R.string.iColUTTm)).intValue());
		dBuff = TimeFormat.formatDateTime(cX, cds);
	}



	/**
	 * Inflates R.layout.popup_people, fills it from event row pi, and shows it anchored at tv. If
	 * that row cannot be loaded, the method returns and nothing is shown.
	 */
	public static void showDetailPopup(
		Activity act,
		BackupDatabaseHelper dX,
		ConfigStore cfS,
		int type,
		int rowType,
		long pi,
		final Callback clb,
		int fmt,
		View tv)
	{
		PopupBuilder pB = new PopupBuilder();
		pB.inflate(act, R.layout.popup_people);
		final View popupView = pB.getView();
		final PopupWindow popupWindow = pB.getWindow();
		CheckBoxItem CheckBoxItem;
		TextView hv;
		LinearLayout llRow;
		
		((LinearLayout) popupView.findViewById(R.id.iPopPersonList)).removeAllViews();
		
		final ContentValues valuesCopy = RecordLoader.getValues(pi, act, dX);
		if (valuesCopy == null)
			return;
		
		Calendar cds = Calendar.getInstance();
		// Must run before any listener can call getMessageBody, since that method reads dBuff.
		setDateBuff(act, valuesCopy, cds);

		// type 1 (unless rowType is 5) and rowType 5 both hide the send button and use the blue
		// header. rowType 3 and 4 show an email or SMS image instead. type 1 with rowType 5 takes
		// the rowType 5 branch.
		if (type == 1 && rowType != 5)
		{
		 pB.setTitle(act.getString(R.string.iEventsEmptyAlarms));
		 popupView.findViewById(R.id.iBtnSend).setVisibility(View.GONE);
		 popupView.findViewById(R.id.iMainHView).setBackgroundResource(R.drawable.thin_header_blues);
		}
		else 
		if (rowType == 3) 
			{
			 pB.setTitle(act.getString(R.string.iMPopTtlEmailTo));
			 ImageView imgV = (ImageView) popupView.findViewById(R.id.iPopImage);
				imgV.setImageResource(R.drawable.ic_send_email);
				popupView.findViewById(R.id.iPopImage).setVisibility(View.VISIBLE);
			} else
				if (rowType == 4) 
					{
					pB.setTitle(act.getString(R.string.iMPopTtlSMSTo));
					ImageView imgV = (ImageView) popupView.findViewById(R.id.iPopImage);
					imgV.setImageResource(ThemeUtils.getThemeResId(act, R.attr.ic_view_sms));
					popupView.findViewById(R.id.iPopImage).setVisibility(View.VISIBLE);
					} else
				if (rowType == 5)
				{
					pB.setTitle(act.getString(R.string.iEventsSelectSchedules));
					popupView.findViewById(R.id.iBtnSend).setVisibility(View.GONE);
					popupView.findViewById(R.id.iMainHView).setBackgroundResource(R.drawable.thin_header_blues);
				}

		// The ids of the records to list come from the event's iColIdr text. Each id becomes one
		// row below.
		final ArrayList<Long> ids = RecordLoader.parseIds(valuesCopy.getAsString(act.getString(R.string.iColIdr)));
		ContentValues rowValues = new ContentValues();

		// These LayoutParams objects are shared by all rows: rlParams for rows, dlParams for name
		// text, cbParams for checkboxes, and diParams and diBtParams for divider lines. diParams
		// adds a larger top margin for the first divider.
		LayoutParams rlParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	 	rlParams.gravity = Gravity.CENTER_VERTICAL;
	 	rlParams.topMargin = act.getResources().getDimensionPixelSize(R.dimen.pop_quarter_padding);
	 	rlParams.bottomMargin = act.getResources().getDimensionPixelSize(R.dimen.pop_quarter_padding);

	 	// The icon is a square 1.3 times icon_size; for example, 40 px gives (int) 52.0 = 52.
	 	int iW = (int) (act.getResources().getDimensionPixelSize(R.dimen.icon_size)*1.3);
	 	LayoutParams ilParams = new LinearLayout.LayoutParams(iW, iW);
	 	ilParams.setMargins(
	 		act.getResources().getDimensionPixelSize(R.dimen.pop_padding),
	 		0, 
	 		act.getResources().getDimensionPixelSize(R.dimen.pop_half_padding),
	 		0);
	 	ilParams.gravity = Gravity.CENTER_VERTICAL;

	 	LayoutParams dlParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	 	dlParams.setMargins(
	 		0,
	 		act.getResources().getDimensionPixelSize(R.dimen.thin_row_padding),
	 		act.getResources().getDimensionPixelSize(R.dimen.thin_row_padding), 
	 		act.getResources().getDimensionPixelSize(R.dimen.thin_row_padding) );
	 	dlParams.gravity = Gravity.CENTER_VERTICAL;

	 	LayoutParams cbParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	 	cbParams.setMargins(act.getResources().getDimensionPixelSize(R.dimen.pop_half_padding),
	 	 	0, act.getResources().getDimensionPixelSize(R.dimen.thin_row_padding), 0);
	 	cbParams.gravity = Gravity.CENTER_VERTICAL;

		LayoutParams diParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, act.getResources().getDimensionPixelSize(R.dimen.divider_line_width));
	 	diParams.setMargins(act.getResources().getDimensionPixelSize(R.dimen.divider_line_padding),
	 	 	act.getResources().getDimensionPixelSize(R.dimen.pop_double_padding),
			act.getResources().getDimensionPixelSize(R.dimen.divider_line_padding), 0);

		LayoutParams diBtParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, act.getResources().getDimensionPixelSize(R.dimen.divider_line_width));
	 	diBtParams.setMargins(act.getResources().getDimensionPixelSize(R.dimen.divider_line_padding),
			0, act.getResources().getDimensionPixelSize(R.dimen.divider_line_padding), 0);


		// The theme drawable for the unchecked state, used by every checkbox in the list.
		int cbAttr = ThemeUtils.getThemeResId(act, R.attr.ic_descr_unchecked);

		((RadioGroup)popupView.findViewById(R.id.iPopRGroup)).removeAllViews();
		((LinearLayout)popupView.findViewById(R.id.iPopPersonList)).removeAllViews();

		// Dividers are plain Buttons painted with eC. When the checkbox list is shown, eC is
		// replaced by a fixed value. This first divider sits at the top of the list.
		Button btn = new Button(act);
		int eC = act.getColor(R.color.info_subject);
		if (type == 2 && ids.size() > 1)
			eC = 0x112233;
		btn.setBackgroundColor(eC);

		((LinearLayout)popupView.findViewById(R.id.iPopPersonList)).addView(btn, diParams);

		// Select-all row: a CheckBoxItem with itemId -1 and no text, followed by its own divider.
		if (type == 2 && ids.size() > 1)
		{
			CheckBoxItem = new CheckBoxItem(act, -1);
			CheckBoxItem.setButtonDrawable(cbAttr);
			CheckBoxItem.setChecked(false);
			CheckBoxItem.setSingleLine();
			CheckBoxItem.setText("");
			CheckBoxItem.setPadding(0,
				act.getResources().getDimensionPixelSize(R.dimen.pop_half_padding),
				0,
				act.getResources().getDimensionPixelSize(R.dimen.pop_half_padding)*3);
			// Sets every enabled CheckBoxItem in the list to the new state. Disabled ones stay as
			// they are. Each item that changes then fires its own listener, which updates the send
			// button.
			CheckBoxItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
					@Override
					public void onCheckedChanged(CompoundButton v, boolean isChecked)
					{
  						LinearLayout ll;
						int lC, cC;
						for (lC = 0; lC < ((LinearLayout)popupView.findViewById(R.id.iPopPersonList)).getChildCount(); lC++)
							if (((LinearLayout)popupView.findViewById(R.id.iPopPersonList)).getChildAt(lC) instanceof LinearLayout)
							{
								ll = (LinearLayout)((LinearLayout)popupView.findViewById(R.id.iPopPersonList)).getChildAt(lC);
								for (cC = 0; cC < ll.getChildCount(); cC++)
									if (ll.getChildAt(cC) instanceof CheckBoxItem)
									if (((CheckBoxItem)ll.getChildAt(cC)).isEnabled())
										((CheckBoxItem)ll.getChildAt(cC)).setChecked(isChecked);
							}
					}
			});

			llRow = new LinearLayout(act);
			llRow.setBackgroundResource(R.drawable.thin_selector_blues);
			llRow.setLayoutParams(rlParams);
			llRow.setOrientation(LinearLayout.HORIZONTAL);
			llRow.setClickable(true);
			hv = new TextView(act);
			ThemeUtils.applyTextStyle(act, hv, R.style.SubHeadSansListItem);
			llRow.addView(CheckBoxItem, cbParams);
			llRow.addView(hv, dlParams);
			((LinearLayout)popupView.findViewById(R.id.iPopPersonList)).addView(llRow, rlParams);
			btn = new Button(act);
			btn.setBackgroundColor(eC);
			((LinearLayout)popupView.findViewById(R.id.iPopPersonList)).addView(btn, diBtParams);

		}

		// One row per id. An id whose record fails to load gets no row and no divider.
		for (long pId: ids)
		{
			llRow = new LinearLayout(act);
			llRow.setBackgroundResource(R.drawable.thin_selector_blues);
			llRow.setOrientation(LinearLayout.HORIZONTAL);
			llRow.setClickable(true);
			rowValues = EventQuery.loadRow(pId, act, dX);
			if (rowValues == null) continue;
			String dPhone = rowValues.getAsString(act.getString(R.string.iColMPhone));
			String dName = rowValues.getAsString(act.getString(R.string.iColSubject));
			if (dName == null) dName = "";
			// Location is appended after a space only when the subject is non-empty; a null
			// subject leaves the name blank.
			if (!dName.isEmpty()) 
				dName += " " + rowValues.getAsString(act.getString(R.string.iColLocation));
			// Bit flags: 1 when the mobile phone column is non-empty, 2 when the email column is.
			// Example: phone set and email empty gives emC 1, so in an email list (rowType 3) that
			// row's checkbox is disabled.
			int emC = 0;
			if (!rowValues.getAsString(act.getString(R.string.iColMPhone)).isEmpty())
				emC |= 1;
			if (!rowValues.getAsString(act.getString(R.string.iColEmail)).isEmpty())
				emC |= 2;
		 hv = new TextView(act);
		 ThemeUtils.applyTextStyle(act, hv, R.style.SubHeadSansListItem);
		 hv.setSingleLine();
		 hv.setTextColor(ThemeUtils.getThemeColor(act, R.attr.list_row_detail));
		 hv.setText("  " + dName);
		 hv.setPadding(0,
			act.getResources().getDimensionPixelSize(R.dimen.thin_row_padding),
			act.getResources().getDimensionPixelSize(R.dimen.pop_half_padding),
			act.getResources().getDimensionPixelSize(R.dimen.thin_row_padding));
		 // The minimum width is a fraction of text_col_width, 0.73 for type 2 and 0.7 otherwise;
		 // for example, 200 px gives 146 or 140.
		 hv.setMinWidth((int) (act.getResources().getDimensionPixelSize(R.dimen.text_col_width)*((type == 2) ? 0.73F : 0.7F)));
		 hv.setGravity(Gravity.CENTER);

			// Several ids in type 2: each row gets a checkbox carrying pId, and the row itself
			// stops being clickable.
			if (type == 2 && ids.size() > 1)
			{
				CheckBoxItem = new CheckBoxItem(act, pId);
				CheckBoxItem.setButtonDrawable(cbAttr);
				CheckBoxItem.setChecked(false);
				CheckBoxItem.setSingleLine();
				CheckBoxItem.setText("");
				CheckBoxItem.setPadding(0,
					act.getResources().getDimensionPixelSize(R.dimen.pop_half_padding),
					0,
					act.getResources().getDimensionPixelSize(R.dimen.pop_half_padding));
				llRow.setClickable(false);
				// Rows lacking the address this list needs are dimmed, disabled and given no
				// listener. Neither a tap nor select-all can check them.
				if ((rowType == 3 && (emC & 2) == 0) ||
					(rowType == 4 && (emC & 1) == 0))
				{
					CheckBoxItem.setAlpha(0.6f);
					hv.setAlpha(0.6f);
					CheckBoxItem.setEnabled(false);
				} else
				{
					CheckBoxItem.setAlpha(1f);
					hv.setAlpha(1f);
					CheckBoxItem.setEnabled(true);
					// After any change, scans every checkbox, including select-all. The send
					// button is enabled with the themed add icon if at least one is checked, and
					// disabled with ic_circle_add otherwise. The break leaves only the inner loop,
					// which is enough because enb stays true.
					CheckBoxItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
					{
							@Override
							public void onCheckedChanged(CompoundButton v, boolean isChecked)
							{
		  						LinearLayout ll;
								int lC, cC;
								boolean enb = false;
								for (lC = 0; lC < ((LinearLayout)popupView.findViewById(R.id.iPopPersonList)).getChildCount(); lC++)
									if (((LinearLayout)popupView.findViewById(R.id.iPopPersonList)).getChildAt(lC) instanceof LinearLayout)
									{
										ll = (LinearLayout)((LinearLayout)popupView.findViewById(R.id.iPopPersonList)).getChildAt(lC);
										for (cC = 0; cC < ll.getChildCount(); cC++)
										if (ll.getChildAt(cC) instanceof CheckBoxItem)
										if (((CheckBoxItem)ll.getChildAt(cC)).isChecked())
											{
												enb = true;
												break;
											}
									}
								ImageButton ibs = (ImageButton)popupView.findViewById(R.id.iBtnSend);
								ibs.setEnabled(enb);
								ibs.setImageResource((!enb) ? 	R.drawable.ic_circle_add : ThemeUtils.getThemeResId(act, R.attr.button_add));
							}
					});
				}

				llRow.addView(CheckBoxItem, cbParams);
				llRow.addView(hv, dlParams);
				((LinearLayout)popupView.findViewById(R.id.iPopPersonList)).addView(llRow, rlParams);
			} else 
			if (type == 2  && ids.size() == 1)
				{
					// A single id in type 2: the row shows an email or SMS icon, and a tap sends
					// directly to this record's address.
					ImageView imgV = new ImageView(act);
					if (rowType == 3)
						imgV.setImageResource(ThemeUtils.getThemeResId(act, R.attr.ic_email_text));
					else 
						if (rowType == 4)
							imgV.setImageResource(ThemeUtils.getThemeResId(act, R.attr.ic_view_sms));
					llRow.addView(imgV, ilParams);
					llRow.addView(hv, dlParams);
					final PopupWindow popupCopy = popupWindow;
					final String dPhoneCopy = dPhone;
					final String dMailCopy = rowValues.getAsString(act.getString(R.string.iColEmail));
			      llRow.setOnClickListener(new OnClickListener()
					{
							@Override
							public void onClick(View v)
							{
									// rowType 4 passes the phone and message to
									// PhoneActions.sendSms. rowType 3 opens a chooser for an email
									// ACTION_SEND intent. The popup is then dismissed, except when
									// the email body is null or empty: the tap returns early and
									// the popup stays open.
									if (rowType == 4)
										PhoneActions.sendSms(act,
											dPhoneCopy,
											getMessageBody(popupView, act, ids, valuesCopy, dX));
									else
							if (rowType == 3)
								{
									String sms = getMessageBody(popupView, act, ids, valuesCopy, dX);
									if (sms == null || sms.isEmpty()) return;
									String to = dMailCopy;
									String[] addresses = {to};			
									Intent intent = new Intent(Intent.ACTION_SEND);
									   intent.putExtra(Intent.EXTRA_EMAIL, addresses);
									   intent.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
									   intent.putExtra(Intent.EXTRA_TEXT, sms);
									   intent.setType("message/rfc822");
									   act.startActivity(Intent.createChooser(intent, act.getString(R.string.iMPopTtlEmailTo)));
					}
								popupCopy.dismiss();
							}
					});
				((LinearLayout)popupView.findViewById(R.id.iPopPersonList)).addView(llRow, rlParams);
			} else
			if (type == 1)
				{
				// For type 1, a row is enabled for rowType 5 or when its record has a phone, and
				// dimmed and disabled otherwise.
				ImageView imgV = new ImageView(act);
				if ((rowType == 5) || (emC & 1) != 0)
				{
					imgV.setAlpha(1f);
					hv.setAlpha(1f);
					llRow.setEnabled(true);
				} else
				 {
					imgV.setAlpha(0.6f);
					hv.setAlpha(0.6f);
					llRow.setEnabled(false);
				}
			 // fmt is the id of the menu button that opened the popup. The call log button opens the
			 // call log, the call buttons dial, and the timeline button opens the person's timeline.
			 if (fmt != R.id.ctx_menu_callog_btn)
			 	{
				// The SMS buttons give the row the ic_view_map icon. If the record has a phone, a
				// tap dismisses the popup and dials it.
				if (fmt == R.id.cell_ctx_menu_sms_btn || fmt == R.id.cell_b_ctx_menu_sms_btn)
					{
			 		imgV.setImageResource(ThemeUtils.getThemeResId(act, R.attr.ic_view_map));
			 		if ((emC & 1) != 0)
			 		{
			 			final PopupWindow popupCopy = popupWindow;
			 			llRow.setOnClickListener(new OnClickListener()
						{
								@Override
								public void onClick(View v)
								{
									popupCopy.dismiss();
									PhoneActions.dialNumber(act, dPhone);
								}});
			 		}	

			 	} else
			 	if (fmt == R.id.cell_ctx_menu_servent_muted_trns_btn)
					{
			 						imgV.setImageResource(ThemeUtils.getThemeResId(act, R.attr.ic_calendar));
			 						final PopupWindow popupCopy = popupWindow;
			 						final long pIdCopy = pId;
			 						llRow.setOnClickListener(new OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											popupCopy.dismiss();
											Intent lIntent = new Intent(act, ActTimeLine.class);
			 								lIntent.putExtra("pi", new Long(pIdCopy));
											act.startActivityForResult(lIntent, 19492);
									}});
					}
				} 
			 	else
			   {
					// The call log case: phone icon, and rows with a phone open the call log for
					// that phone and name.
					imgV.setImageResource((R.drawable.cach_phone));
			   	 if ((emC & 1) != 0)
			   	 {
					final PopupWindow popupCopy = popupWindow;
					final String dPhoneCopy = dPhone;
					final String dNameCopy = dName;
					llRow.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							popupCopy.dismiss();
							CallLogHelper.openCallLog(act, dPhoneCopy, dNameCopy);
					}});
			 	}
			 	}
				llRow.addView(imgV, ilParams);
				llRow.addView(hv, dlParams);
				((LinearLayout)popupView.findViewById(R.id.iPopPersonList)).addView(llRow, rlParams);
			}
			
		// A divider follows every row that was added.
		btn = new Button(act);
		btn.setBackgroundColor(eC);
		((LinearLayout)popupView.findViewById(R.id.iPopPersonList)).addView(btn, diBtParams);
	}
	final PopupWindow popupCopy = popupWindow;
	// Only type 2 wires the send button. It starts disabled with ic_circle_add until a checkbox
	// listener enables it.
	if (type == 2)
	{
		ImageButton ibs = (ImageButton)popupView.findViewById(R.id.iBtnSend);
 		ibs.setOnClickListener(new OnClickListener()
		{
			@Override
			public  void onClick(View v)
			{
				// The popup is dismissed before anything else, so it closes even when nothing is
				// sent.
				popupCopy.dismiss();
				if(getCheckedItemsCount(popupView, act, dX) == 0) return;
				String Msg = getMessageBody(popupView, act, ids, valuesCopy, dX);
				if (rowType == 3)
				{
					String addrs = getSelectedAddresses(popupView, act, dX, rowType);
					// A trimmed address string shorter than 4 characters counts as nothing to
					// send. The whole comma-joined string goes in as a single EXTRA_EMAIL element.
					if (addrs.trim().length() >= 4)
					{
							String[] addresses = {addrs};			
							Intent intent = new Intent(Intent.ACTION_SEND);
							   intent.putExtra(Intent.EXTRA_EMAIL, addresses);
							   intent.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
							   intent.putExtra(Intent.EXTRA_TEXT, Msg);
							   intent.setType("message/rfc822");
							   act.startActivity(Intent.createChooser(intent, act.getString(R.string.iMPopTtlEmailTo)));
							} else popupCopy.dismiss();
				 	} else
				if (rowType == 4)
				{
					String addrs = getSelectedAddresses(popupView, act, dX, rowType);
					if (addrs.trim().length() >= 4)
					{
						PhoneActions.sendSms(act, addrs, Msg);
						} else popupCopy.dismiss();
					}

		}});
		ibs.setEnabled(false);
		ibs.setImageResource(R.drawable.ic_circle_add);
	}
	// Shown only after every row and listener exists, styled by the current theme index.
	pB.show(act, tv, ThemeUtils.getThemeIndex(act));
}


}
