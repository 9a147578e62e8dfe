/*
 * Lets the user pick stored records (services) from a list, change the cost of each picked one,
 * and hand the picks back to the caller as one string. onCreate fills the static selections list
 * from the incoming "svi" extra and fills in cost and duration from RecordStore. onStart then
 * calls rebuildList, which adds one row per stored record to cbsPanel. Checkbox and cost edits
 * update selections and call refreshTotals, which walks the checked rows to show total duration
 * and cost. The done button serializes the checked rows into the "svi" result and finishes.
 */
package gmin.app.reservations.hr2.free;

import app.data.BackupDatabaseHelper;
import app.data.ConfigStore;
import app.data.PanelAnimator;
import app.data.PendingRecord;
import app.data.RecordStore;
import app.data.RecordLoader;
import app.data.SummaryBuilder;
import app.data.SummaryRow;
import app.data.ThemeUtils;
import app.data.TimeFormat;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

public class ServiceSelectAct extends Activity {

	/**
	 * Kept as a named Context so the anonymous listeners below can reach the activity without
	 * writing ServiceSelectAct.this.
	 */
	Activity activity = this;

	private BackupDatabaseHelper dbHelper;
	private ConfigStore prefs;

	private PanelAnimator syncHelper;

	/**
	 * Holds model.ReservationRecord entries, at most one per service id. It is static, so it is
	 * shared by every instance and replaced in each onCreate. Unchecking a box leaves its entry
	 * here, so an edited cost survives a later re-check.
	 */
	private static ArrayList selections;

	/**
	 * Set in onCreate to a space plus the first token of the default currency preference, and
	 * shown after each cost box.
	 */
	String unitLabel = " ";

	private int defaultHeight = 48;

	/////////////////////////////////////////// TOOLS //////////////////////////////////////////////////

	class ServiceCheckBox extends CheckBox {

		/**
		 * Row id of the record this box stands for; the row walks in serializeSelections and
		 * refreshTotals map a checked box back to its entry in selections by this id.
		 */
		private long serviceId;

		public long getServiceId() {
			return serviceId;
		}

		public ServiceCheckBox(Context context, long paramlong) {
			super(context);
			this.serviceId = paramlong;
		}
	}

	private class ServiceRowLayout extends LinearLayout {

		private long serviceId;

		public ServiceRowLayout(Context paramContext, long paramlong) {
			super(paramContext);
			this.serviceId = paramlong;
		}
	}

	/**
	 * Builds the result string from the checkboxes on screen, not from selections, so only checked
	 * and enabled rows count. Each checked box gives "id:1:cost", with the cost taken from the
	 * matching selections entry, or -1 if no entry exists. For example, checked ids 5 and 9 with
	 * costs 20.0 and 15.5 give "5:1:20.0,9:1:15.5".
	 */
	private String serializeSelections() {
		String i = "";
		for (int j = 0; j < ((LinearLayout) findViewById(R.id.cbsPanel)).getChildCount(); j++) { // row index
			// Each child of cbsPanel is a horizontal row whose direct children include the
			// ServiceCheckBox; the inner loop depends on that nesting from rebuildList.
			if (((LinearLayout) findViewById(R.id.cbsPanel)).getChildAt(j) instanceof LinearLayout) {
				LinearLayout l1 = (LinearLayout) ((LinearLayout) findViewById(R.id.cbsPanel)).getChildAt(j);

				for (int k = 0; k < l1.getChildCount(); k++) { // column index
					if (l1.getChildAt(k) instanceof ServiceCheckBox) {
						if (((ServiceCheckBox) l1.getChildAt(k)).isChecked()) {
							long serviceId = ((ServiceCheckBox) l1.getChildAt(k)).getServiceId();
							// A comma goes only before the second and later entries, so the string
							// has no leading or trailing separator.
							if (!i.isEmpty()) {
								i += ",";
							}

							// Fetch saved duration and cost values

							double sc = -1;
							double su = -1;
							Iterator i_ = selections.iterator();
							while (i_.hasNext()) {
								model.ReservationRecord sr = (model.ReservationRecord) i_.next();
								if (sr.getServiceId() != serviceId) {
									continue;
								}
								sc = sr.getCost();
								su = sr.getDuration();
								break;
							}

							i += serviceId + ":1:" + sc;

						}
					}
				}

			}
		}

		return i;
	}

	/**
	 * Only a check adds anything: if no entry has this id, it adds one and seeds its cost and
	 * duration from the stored record. If loading fails, the error is ignored and the
	 * constructor's values stay. An uncheck changes nothing here, because the totals read the
	 * checkbox states anyway.
	 */
	private void updateSelection(long paramlong, boolean paramBoolean) {
		if (paramBoolean) {
			Iterator i = selections.iterator();
			boolean exists = false;
			while (i.hasNext()) {
				model.ReservationRecord v = (model.ReservationRecord) i.next();
				if (v.getServiceId() == paramlong) {
					exists = true;
					break;
				}
			}
			if (!exists) {

				// Setup initial cost and duration values from Service
				// table
				model.ReservationRecord sr = new model.ReservationRecord(paramlong, 0, -1);
				try {
					sr.setCost(RecordStore.loadValues(paramlong, activity, dbHelper).getAsDouble(getString(R.string.sCost)));
					sr.setDuration(RecordStore.loadValues(paramlong, activity, dbHelper).getAsInteger(getString(R.string.sDuration)));
				} catch (java.lang.Exception ex) {

				}
				selections.add(sr);
			}
		}

		// Runs for both check and uncheck, so the totals always match the boxes.
		refreshTotals();
	}

	/**
	 * Serializes the checked rows under "svi" and returns them with RESULT_OK.
	 */
	private void returnResult() {
		ContentValues v = new ContentValues();

		v.put(activity.getString(R.string.svi), serializeSelections());

		Intent intent = new Intent();
		intent.putExtra("svi", serializeSelections());
		this.setResult(Activity.RESULT_OK, intent);
		this.finish();
	}

	/**
	 * Clears both panels and rebuilds one row per stored record, sorted by RecordStore. Each row
	 * is a horizontal layout holding the checkbox and a sub-layout with name, duration, editable
	 * cost, unit label and a 1-pixel-wide extra checkbox. It also writes each selected record's
	 * current stored duration into selections, so edits made in ServiceEditAct reach the totals
	 * after a rebuild.
	 */
	private void rebuildList() { // Create checkboxes, name, duration, current price TextViews etc

		final LinearLayout.LayoutParams rowParamsAutoHeight;
		final LinearLayout.LayoutParams boolParams;
		final LinearLayout.LayoutParams thumbnailParams;
		final LinearLayout.LayoutParams textParams;

		rowParamsAutoHeight = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		rowParamsAutoHeight.setMargins(0, 0, 0, 0);
		rowParamsAutoHeight.gravity = Gravity.CENTER_VERTICAL;

		textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		textParams.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.itemInnerMargin),
				activity.getResources().getDimensionPixelSize(R.dimen.itemOuterMargin)*2, activity.getResources().getDimensionPixelSize(R.dimen.itemInnerMargin),
				activity.getResources().getDimensionPixelSize(R.dimen.itemOuterMargin)*2);
		textParams.gravity = Gravity.CENTER_VERTICAL;

		boolParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		boolParams.gravity = Gravity.CENTER_VERTICAL;
		boolParams.setMargins((int) (getResources().getDimensionPixelSize(R.dimen.dp8) * 1.3f), 0, (int) (getResources()
						.getDimensionPixelSize(R.dimen.dp8) * 1.3f),
				0);

		// Width of 1 pixel, used for the dfab checkbox at the end of each row.
		thumbnailParams = new LinearLayout.LayoutParams(1,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		thumbnailParams.setMargins(0, 0, 0, 0);
		thumbnailParams.gravity = Gravity.CENTER_VERTICAL;

		((LinearLayout) findViewById(R.id.namePanel)).removeAllViews();
		((LinearLayout) findViewById(R.id.cbsPanel)).removeAllViews();

		int checkboxStyle = ThemeUtils.getThemeResId(activity, R.attr.checkboxStyle);

		// Get records

		ArrayList<PendingRecord> ss = RecordStore.loadAllSorted(activity, dbHelper);

		// Show selection with value modifiers and detailed info button
		Iterator ssi = ss.iterator();
		while (ssi.hasNext()) {

			final PendingRecord s = (PendingRecord) ssi.next();

			// The box is checked here, before its listener is attached below, so restoring the
			// state does not call updateSelection.
			final ServiceCheckBox cb = new ServiceCheckBox(this.activity, s.getRowId());
			cb.setButtonDrawable(checkboxStyle);
			cb.setPadding(0, 0, 0, 0);

			ArrayList<model.ReservationRecord> ra = selections;
			Iterator first = ra.iterator();

			while (first.hasNext()) {
				model.ReservationRecord r = (model.ReservationRecord) first.next();

				if (r.getServiceId() == s.getRowId()) {
					cb.setChecked(true);
					break;
				}
			}

			// let's unable to choose inactive services
			if (s.getValues().getAsInteger(activity.getString(R.string.sActive)) == 0) {
				cb.setChecked(false);
				cb.setEnabled(false);
			}

			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
											 boolean value) {
					updateSelection(cb.getServiceId(), value);
				}
			});

// gauname dfab

			CheckBox dfab = new CheckBox(activity);
			dfab.setButtonDrawable(checkboxStyle);
			dfab.setMaxWidth(1);
			dfab.setPadding(0,0,0,0);

// naujas viewas su vardu

			final TextView nameText = new TextView(activity);
			ThemeUtils.applyTextStyle(activity, nameText, R.style.textRegular);

			nameText.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textColor));
			if (s.getValues().getAsInteger(activity.getString(R.string.sActive)) == 0) {
				nameText.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textColorSecondary));
			}

			nameText.setSingleLine();
			nameText.setText(s.getValues().getAsString(activity.getString(R.string.sServiceName)));

// gauname sDuration

			int mDuration = s.getValues().getAsInteger(activity.getString(R.string.sDuration));
			// Refreshes the duration of the matching entry from the stored record; refreshTotals
			// sums these durations.
			for (int i_ = 0; i_ < selections.size(); i_++) {
				if (((model.ReservationRecord) selections.get(i_)).getServiceId() == s.getRowId()) {
					((model.ReservationRecord) selections.get(i_)).setDuration(mDuration);
					break;
				}
			}

// naujas viewas su duration

			int durHours = mDuration / 60;
			String durationText = "";
			if (durHours > 0)
				durationText = durHours + " " + activity.getString(R.string.hour);

			int durMinutes = mDuration % 60;
			if (durMinutes > 0) {
				if (!durationText.isEmpty())
					durationText += " ";
				durationText += " " + durMinutes;
				durationText += " " + activity.getString(R.string.mins);
			}

			final TextView durationTimeText = new TextView(activity);
			ThemeUtils.applyTextStyle(activity, durationTimeText, R.style.textRegular);
			durationTimeText.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textColorRed));
			durationTimeText.setSingleLine();
			durationTimeText.setText("  " + durationText + "  ");

// gauname ServiceCost

			double currCost = -1;

			ArrayList<model.ReservationRecord> rr = selections;
			Iterator it = rr.iterator();

			while (it.hasNext()) {
				model.ReservationRecord r = (model.ReservationRecord) it.next();

				if (r.getServiceId() == s.getRowId()) {
					currCost = r.getCost();
					break;
				}
			}

			// A -1 means there is no selected entry, or the entry has no cost, so the stored
			// default cost is shown instead.
			if (currCost == -1) {
				currCost = s.getValues().getAsDouble(activity.getString(R.string.sCost));
			}

			String prfs = "";

			// A cost with a fractional part, such as 12.5, is shown with two decimals ("12.50"); a
			// whole one such as 12.0 is shown as "12". String.format uses the default locale, so
			// the decimal mark may be a comma.
			if ((currCost % 1) != 0) {
				prfs = "%.2f";
			} else {
				prfs = "%.0f";
			}

// naujas viewas su cost

			final EditText costText = new EditText(activity);

			costText.setBackgroundResource(ThemeUtils.getThemeResId(activity, R.attr.editBoxBackground));
			ThemeUtils.applyTextStyle(activity, costText, R.style.textRegular);
			costText.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textColorLabel));
			costText.setSingleLine();
			costText.setText("  " + String.format(prfs, currCost));

			try {
				// A cost that differs from the stored default gets the inactive colour, marking it
				// as overridden.
				if (currCost != s.getValues().getAsDouble(activity.getString(R.string.sCost)))
					costText.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textColorInactive));
				else
					costText.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textColorLabel));
			} catch (Exception ex) {
			}

			costText.setMinEms(3);
			costText.setGravity(Gravity.CENTER);
			costText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

			// Added after setText, so the initial text does not fire it. On each edit, commas
			// become dots, the text is parsed (surrounding spaces are ignored) and the cost is
			// stored on the matching entry only. Text that cannot be parsed, such as "" or
			// "1,2,3", throws, and the error is swallowed, so the previous cost stays. A row that
			// was never checked has no entry, so the typed cost is not stored.
			costText.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s_) {
					try {
						Double cost;
						String p = s_.toString();
						p = p.replace(",", ".");
						cost = Double.parseDouble(p);
						for (int i = 0; i < selections.size(); i++) {
							if (((model.ReservationRecord) selections.get(i)).getServiceId() == s.getRowId()) {
								((model.ReservationRecord) selections.get(i)).setCost(cost);
								break;
							}
						}
						refreshTotals();
					} catch (Exception ex) {
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s_, int start, int count, int after) {
				}

				// Recolours while typing, using the same comparison with the default cost as the
				// initial colouring.
				@Override
				public void onTextChanged(CharSequence s_, int start, int before, int count) {
					try {
						if (Double.parseDouble(s_.toString().replace(",", ".")) != s.getValues().getAsDouble(activity.getString(R.string.sCost))) {
							costText.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textColorInactive));
						} else {
							costText.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textColorLabel));
						}
					} catch (Exception ex) {
					}
				}
			});

			// On focus loss the dots are shown as commas. This fires afterTextChanged again, which
			// turns them back into dots, so the stored cost does not change.
			costText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						costText.setText(costText.getText().toString().replace(".", ","));
					}
				}
			});

// naujas viewas su unit label

			final TextView unitText = new TextView(activity);
			ThemeUtils.applyTextStyle(activity, unitText, R.style.textRegular);
			unitText.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.textColorLabel));
			unitText.setSingleLine();
			unitText.setText(unitLabel);

			final ServiceRowLayout rowLayout = new ServiceRowLayout(this.activity, s.getRowId());
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			rowLayout.setPadding(0, 0, 0, 0);

			final ServiceRowLayout serviceSelectLayout = new ServiceRowLayout(this.activity, s.getRowId());
			serviceSelectLayout.setOrientation(LinearLayout.HORIZONTAL);
			serviceSelectLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			serviceSelectLayout.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.itemInnerMargin), 0, activity.getResources().getDimensionPixelSize(R.dimen.itemInnerMargin), 0);
			serviceSelectLayout.setBackgroundResource(R.drawable.border_bottom);

			serviceSelectLayout.addView(nameText, textParams);
			serviceSelectLayout.addView(durationTimeText, textParams);
			serviceSelectLayout.addView(costText, textParams);
			serviceSelectLayout.addView(unitText, textParams);
			serviceSelectLayout.addView(dfab, thumbnailParams);

			final LinearLayout stLayout = new LinearLayout(this.activity);
			stLayout.setOrientation(LinearLayout.HORIZONTAL);
			stLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			// The checkbox must stay a direct child of stLayout, because serializeSelections and
			// refreshTotals look for it only at that depth.
			stLayout.addView(cb, boolParams);
			stLayout.addView(serviceSelectLayout, rowParamsAutoHeight);

			((LinearLayout) findViewById(R.id.cbsPanel)).addView(stLayout, rowParamsAutoHeight);

			// Opens the editor for this record; any RESULT_OK coming back rebuilds the list in
			// onActivityResult.
			serviceSelectLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, ServiceEditAct.class);
					intent.putExtra("id", s.getRowId());
					startActivityForResult(intent, 20392);
				}
			});
		}

		// Refresh duration and cost labels
		refreshTotals();
	}

	/**
	 * Repeats the checkbox walk of serializeSelections, but a missing cost counts as 0. It also
	 * adds up the durations of the matched entries. The built string goes to SummaryBuilder, and
	 * the label of the row carrying the fixed name checked below becomes the cost text. With
	 * nothing checked, both totals stay at their zero or empty defaults.
	 */
	private void refreshTotals() {

		int totalDuration = 0;
		String totalCostStr = "";

		String svi = "";

		SummaryBuilder b = new SummaryBuilder();

		for (int j = 0; j < ((LinearLayout) findViewById(R.id.cbsPanel)).getChildCount(); j++) { // row index
			if (((LinearLayout) findViewById(R.id.cbsPanel)).getChildAt(j) instanceof LinearLayout) {
				LinearLayout l1 = (LinearLayout) ((LinearLayout) findViewById(R.id.cbsPanel)).getChildAt(j);

				for (int k = 0; k < l1.getChildCount(); k++) { // column index
					if (l1.getChildAt(k) instanceof ServiceCheckBox) {
						if (((ServiceCheckBox) l1.getChildAt(k)).isChecked()) {
							long serviceId = ((ServiceCheckBox) l1.getChildAt(k)).getServiceId();

							double sc = 0;

							// Fetch saved duration and cost values
							Iterator i_ = selections.iterator();
							while (i_.hasNext()) {
								model.ReservationRecord sr = (model.ReservationRecord) i_.next();
								if (sr.getServiceId() != serviceId) {
									continue;
								}
								sc = sr.getCost();
								totalDuration += sr.getDuration();
								break;
							}

							if (!svi.isEmpty())
								svi += ",";

							svi += (serviceId + ":1:" + sc);
						}
					}
				}
			}
		}


		if (!svi.isEmpty()) {
			ArrayList<SummaryRow> sa = b.buildSummaryRows(activity, dbHelper, svi);

			Iterator i = sa.iterator();
			while (i.hasNext()) {
				SummaryRow r = (SummaryRow) i.next();
				if (r.getName().equals("S00R00U00N"))
					totalCostStr = r.getLabel();
			}
		}

		((TextView) findViewById(R.id.durationTextView)).setText(TimeFormat.formatDuration(activity, totalDuration));

		// Keeps only the text after the first "/", so "a/b" becomes "b". With no "/", indexOf
		// gives -1, the start becomes 0 and the whole label is kept.
		totalCostStr = totalCostStr.substring(totalCostStr.indexOf("/") + 1);

		((TextView) findViewById(R.id.costTextView)).setText(totalCostStr);
	}


	/**
	 * Any RESULT_OK rebuilds the list, whatever the request code, so new or edited records appear.
	 */
	@Override
	protected void onActivityResult(int i, int j, Intent d) {
		super.onActivityResult(i, j, d);

		switch (j) {
			case Activity.RESULT_OK:
				rebuildList();
				break;
		}
	}

	/////////////////////////////////////////// INTERNAL EVENT HANDLERS ///////////////////////////////////

	@Override
	protected void onCreate(Bundle icicle) {
		// The theme and the no-title feature are set before setContentView, which the window
		// feature requires.
		super.onCreate(icicle);

		ThemeUtils.applyThemeWithDefault(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_service_select);

		// INICIALIZUOJAM PRIETAISUS

		dbHelper = new BackupDatabaseHelper(getApplicationContext());
		prefs = new ConfigStore(getApplicationContext());

		// PASIIMAM:
		// Svi
		if (!getIntent().hasExtra("svi")
				|| getIntent().getStringExtra("svi").isEmpty()) {
			// With no extra, or an empty one, the list starts empty and nothing is pre-checked.
			selections = new ArrayList();
		} else {
			selections = RecordLoader.parseEntries(getIntent()
					.getStringExtra("svi"));

			for (int i = 0; i < selections.size(); i++) {
				// A cost of -1 from the parsed string means unset, so the stored cost fills it.
				// The duration is always reloaded from the store. Load errors are ignored, leaving
				// the parsed values.
				if (((model.ReservationRecord) selections.get(i)).getCost() == -1) {
					try {
						((model.ReservationRecord) selections.get(i))
								.setCost((RecordStore.loadValues(
										((model.ReservationRecord) selections.get(i))
												.getServiceId(), activity, dbHelper)
										.getAsDouble(getString(R.string.sCost))));
					} catch (java.lang.Exception ex) {

					}
				}

				try {
					((model.ReservationRecord) selections.get(i))
							.setDuration((RecordStore.loadValues(
									((model.ReservationRecord) selections.get(i))
											.getServiceId(), activity, dbHelper)
									.getAsInteger(getString(R.string.sDuration))));
				} catch (java.lang.Exception ex) {

				}

			}

		}

		// FETCHINAM DEFOLTINES NUSTATYMU EL. VERTES

		String curr = ConfigStore.lookupValue(activity,
				activity.getString(R.string.preDefaultCurrency));

		// The preference is split on commas and spaces, and only its first token is used; for
		// example, "EUR, euro" gives " EUR".
		unitLabel = " " + curr.trim().split("[,\\ ]")[0];

		// Add service button

		findViewById(R.id.add_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(activity, ServiceEditAct.class);
				// An id of -1 opens the editor for a new record.
				intent.putExtra("id", new Long(-1));
				startActivityForResult(intent,
						20392);
			}
		});

		// Done button

		findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				returnResult();
			}
		});

		// Post-create panel setup

		syncHelper = new PanelAnimator();
		syncHelper.setupAnimations(activity);

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Rebuilding here, rather than in onCreate, refreshes the rows each time the activity
		// becomes visible again.
		rebuildList();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Closes the helper opened in onCreate.
		if (dbHelper != null)
			dbHelper.close();

		super.onDestroy();
	}
}
