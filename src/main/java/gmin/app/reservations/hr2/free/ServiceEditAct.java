/*
 * Creates or edits one service record: its name, description, duration, active flag and price. An
 * "id" extra of -1 opens an empty form for a new record; any other id is loaded into the form on
 * the first onStart only. The duration is picked from a popup whose callback maps the chosen
 * option to minutes and refreshes the button label through updateDurationLabel. Apply checks the
 * name and duration, then inserts or updates through RecordStore, and delete goes through a
 * confirmation dialog. Both end with RESULT_OK and finish, while cancel returns RESULT_CANCELED.
 */
package gmin.app.reservations.hr2.free;

import app.data.BackupDatabaseHelper;
import app.data.ConfigStore;
import app.data.ConfirmDialog;
import app.data.PanelAnimator;
import app.data.PopupHelper;
import app.data.RecordStore;
import app.data.ThemeUtils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class ServiceEditAct extends Activity {
	/**
	 * Self reference for use inside the anonymous listeners and callbacks.
	 */
	Activity activity = this;

	private BackupDatabaseHelper dbHelper;

	/**
	 * -1 marks a new record; it decides between insert and update and whether delete is offered.
	 */
	private long serviceId = -1;
	/**
	 * -1 means no duration chosen yet; apply refuses to save until the popup or a loaded record
	 * sets it.
	 */
	private int durationMinutes = -1;

	/**
	 * onStart runs every time the activity returns to view; this flag limits loadService to the
	 * first call, so typed changes are not overwritten by the stored record.
	 */
	private boolean serviceLoaded = false;

	private PanelAnimator panelAnimator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyThemeWithDefault(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_panel_service);
		dbHelper = new BackupDatabaseHelper(getApplicationContext());

		serviceId = getIntent().getLongExtra("id", -1);

		((Button)findViewById(R.id.durationbutton)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The chosen option reaches durationCallback with its id in arg1.
					PopupHelper.showOptionsPopup(activity, v,
											   activity.getString(R.string.duration_time),
											   PopupHelper.MODE_LABEL,
											   durationCallback);
				}
			});
		((ImageButton)findViewById(R.id.apply)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onActionClicked(v.getId());
				}
			});

		// Delete is offered only for existing records; for new ones the button is hidden.
		if (serviceId != -1) {
			((ImageButton)findViewById(R.id.deletebutton)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The record is deleted only when confirmDeleteCallback receives app_btn3.
						ConfirmDialog.showConfirmDialog(v, "?", "", confirmDeleteCallback, false);
					}
				});
		}
		else {
			((ImageButton)findViewById(R.id.deletebutton)).setVisibility(View.GONE);
		}

		((ImageButton)findViewById(R.id.cancelbutton)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			});

		panelAnimator = new PanelAnimator();
		panelAnimator.setupAnimations(activity);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (dbHelper != null) {
			dbHelper.close();
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!serviceLoaded) {
			serviceLoaded = true;
			loadService();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void onActionClicked(int id) {
		ContentValues vals = new ContentValues();

		// When called with the delete id this deletes with no confirmation; the delete button's
		// own listener goes through the dialog instead.
		if (id==R.id.deletebutton) {
			RecordStore.deleteById(serviceId, activity, dbHelper);
		}

		if (id==R.id.apply) {

			// Only an empty name is refused; a name of spaces passes and is stored as the empty
			// string after trim. On refusal a message is shown and the activity stays open.
			if  (((EditText)findViewById(R.id.name)).getText().toString()==null || ((EditText)findViewById(R.id.name)).getText().toString().isEmpty()) {
				ThemeUtils.showProgressDialog(activity, getString(R.string.name).replace(":","") + " !");
				return;
			}

			// Same refusal as for the name when no duration has been picked or loaded.
			if  (durationMinutes == -1) {
				ThemeUtils.showProgressDialog(activity, getString(R.string.duration_time).replace(":","") + " !");
				return;
			}

			vals.put(getResources().getString(R.string.db_TB_services_name), ((EditText)findViewById(R.id.name)).getText().toString().trim());
			vals.put(getResources().getString(R.string.db_TB_services_info), ((EditText)findViewById(R.id.servicedesc)).getText().toString().trim());
			vals.put(getResources().getString(R.string.db_TB_services_duration_minutes), durationMinutes);
			// The active flag is stored as 1 or 0.
			vals.put(getResources().getString(R.string.db_TB_services_IsActive), ((CheckBox)findViewById(R.id.active)).isChecked() ? 1 : 0);

			// Price defaults to 0 when the field is empty, and a comma is read as the decimal
			// point, so "12,5" becomes 12.5.
			double price=0f;
			if ( ((EditText)findViewById(R.id.price)).getText().toString()!=null && !((EditText)findViewById(R.id.price)).getText().toString().isEmpty()) {
				try {
					price = Double.parseDouble(((EditText)findViewById(R.id.price)).getText().toString().replace(",","."));
				}
				catch(Exception e) {
					// an unparsable price is stored as 0
				}
			}
			vals.put(getResources().getString(R.string.db_TB_services_price), price);

			// Insert for a new record, otherwise update the row with serviceId.
			if (serviceId == -1) {
				RecordStore.insertRecord(vals, activity, dbHelper);
			} else {
				RecordStore.updateById(serviceId, vals, activity, dbHelper);
			}

		}

		// Reached after saving and for any other id, so every path that does not return early ends
		// with RESULT_OK.
		setResult(Activity.RESULT_OK);
		finish();
	}

	private void loadService() {
		if (serviceId != -1) {

			// A missing or empty record leaves the form blank and also skips the currency label
			// below.
			ContentValues vals = RecordStore.loadValues(serviceId, activity, dbHelper);

			if (vals==null || vals.size()==0) {
				return;
			}

			((EditText)findViewById(R.id.name)).setText(vals.getAsString(activity.getString(R.string.db_TB_services_name)));
			((EditText)findViewById(R.id.servicedesc)).setText(vals.getAsString(activity.getString(R.string.db_TB_services_info)));

			Double price = vals.getAsDouble(activity.getString(R.string.db_TB_services_price));
			// Whole prices show without decimals and others with two: 15.0 gives "15" and 12.5
			// gives "12.50". String.format uses the default locale, so the separator may be a
			// comma, which apply turns back into a dot.
			String fmt = (price % 1 != 0) ? "%.2f" : "%.0f";
			((EditText)findViewById(R.id.price)).setText( String.format(fmt, price) );

			// A stored 0 unchecks the box; any other value checks it.
			if (vals.getAsInteger(activity.getString(R.string.db_TB_services_IsActive)) == 0) {
				((CheckBox)findViewById(R.id.active)).setChecked(false);
			} else {
				((CheckBox)findViewById(R.id.active)).setChecked(true);
			}

			// Keeps a duration already picked in the popup when the record is loaded.
			if (durationMinutes == -1) {
				durationMinutes = vals.getAsInteger(activity.getString(R.string.db_TB_services_duration_minutes));
			}
			// A stored duration outside the popup's list leaves the button text as it was.
			updateDurationLabel();
		} else {
			((EditText)findViewById(R.id.price)).setText("0");
		}

		// Takes the first word of the configured currency, cut at a comma or space, with a leading
		// space added: "USD dollar" gives " USD".
		String currencyname = " "+ConfigStore.lookupValue(activity, activity.getString(R.string.currencyname)).trim().split("[,\\ ]")[0];
		if (currencyname != null && !currencyname.isEmpty()) {
			((TextView)findViewById(R.id.currencyname)).setText(currencyname);
		}
	}

	/**
	 * Maps the option id in arg1 to minutes. An unknown id changes nothing and skips the label
	 * update. It must stay in step with updateDurationLabel, which maps minutes back to the label.
	 */
	Handler.Callback durationCallback = new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			switch (msg.arg1) {
				case R.id.length_5:
					durationMinutes = 5; break;
				case R.id.length_10:
					durationMinutes = 10; break;
				case R.id.length_15:
					durationMinutes = 15; break;
				case R.id.length_20:
					durationMinutes = 20; break;
				case R.id.length_30:
					durationMinutes = 30; break;
				case R.id.length_45:
					durationMinutes = 45; break;
				case R.id.length_1h:
					durationMinutes = 60; break;
				case R.id.length_1h30:
					durationMinutes = 90; break;
				case R.id.length_2h:
					durationMinutes = 120; break;
				case R.id.length_2h30:
					durationMinutes = 150; break;
				case R.id.length_3h:
					durationMinutes = 180; break;
				case R.id.length_3h30:
					durationMinutes = 210; break;
				case R.id.length_4h:
					durationMinutes = 240; break;
				case R.id.length_4h30:
					durationMinutes = 270; break;
				case R.id.length_5h:
					durationMinutes = 300; break;
				case R.id.length_6h:
					durationMinutes = 360; break;
				case R.id.length_7h:
					durationMinutes = 420; break;
				case R.id.length_8h:
					durationMinutes = 480; break;
				case R.id.length_10h:
					durationMinutes = 600; break;
				case R.id.length_12h:
					durationMinutes = 720; break;
				default:
					return true;
			}
			updateDurationLabel();
			return true;
		}
	};

	/**
	 * Inverse of durationCallback: 90 minutes gives the length_1h30 label. Any other value, such
	 * as 25 read from the record, returns before touching the button, so its text stays as before.
	 */
	private void updateDurationLabel() {
		int labelId = -1;
		switch (durationMinutes) {
			case 5: labelId = R.string.length_5; break;
			case 10: labelId = R.string.length_10; break;
			case 15: labelId = R.string.length_15; break;
			case 20: labelId = R.string.length_20; break;
			case 30: labelId = R.string.length_30; break;
			case 45: labelId = R.string.length_45; break;
			case 60: labelId = R.string.length_1h; break;
			case 90: labelId = R.string.length_1h30; break;
			case 120: labelId = R.string.length_2h; break;
			case 150: labelId = R.string.length_2h30; break;
			case 180: labelId = R.string.length_3h; break;
			case 210: labelId = R.string.length_3h30; break;
			case 240: labelId = R.string.length_4h; break;
			case 270: labelId = R.string.length_4h30; break;
			case 300: labelId = R.string.length_5h; break;
			case 360: labelId = R.string.length_6h; break;
			case 420: labelId = R.string.length_7h; break;
			case 480: labelId = R.string.length_8h; break;
			case 600: labelId = R.string.length_10h; break;
			case 720: labelId = R.string.length_12h; break;
			default: return;
		}
		((Button)activity.findViewById(R.id.durationbutton)).setText(activity.getString(labelId));
	}

	/**
	 * Only the dialog's app_btn3 deletes the record and closes with RESULT_OK; any other button
	 * leaves the form open.
	 */
	Handler.Callback confirmDeleteCallback = new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			if (msg.arg1 == R.id.app_btn3) {
				if (serviceId != -1) {
					RecordStore.deleteById(serviceId, activity, dbHelper);
					setResult(Activity.RESULT_OK);
					finish();
				}
			}
			return false;
		}
	};
}
