/*
 * Shows every row from AlarmDefaults.loadAllRows as a pair: a checkbox in one column that toggles
 * the row's flag field in the database, and a styled button in a parallel column that opens
 * UpdateServantActivity for that row. onCreate opens the database and builds the layout
 * parameters. onStart and onActivityResult call reloadItems, which clears both columns and
 * rebuilds them. Rows are added through posts on the shared handler, and reloadItems cancels
 * pending posts first so a rebuild never mixes with views queued by an earlier one. Both columns
 * use the same row height, so each checkbox lines up with its button.
 */
package gmin.app.reservations.hr2.free;

import app.data.AlarmDefaults;
import app.data.BackupDatabaseHelper;
import app.data.PendingRecord;
import app.data.ThemeUtils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class ActGroupMenuItems extends Activity {

	private Activity activity = this;
	/**
	 * Queues row insertion on the main thread; reloadItems empties this queue on entry.
	 */
	private Handler handler = new Handler();

	BackupDatabaseHelper database = null;

	// =========================================================================
	LinearLayout.LayoutParams containerParams;
	/**
	 * The four parameter sets are built in onCreate and read by reloadItems. reloadItems first
	 * runs from onStart, so the parameters exist before any row is added.
	 */
	LinearLayout.LayoutParams checkParams;
	LinearLayout.LayoutParams buttonParams;
	LinearLayout.LayoutParams rowParams;

	private void reloadItems() {
		// Drops posts queued by a previous reload. Without this, rows from that reload would be
		// added after the containers are cleared below, duplicating entries.
		handler.removeCallbacksAndMessages(null);
		LinearLayout container = (LinearLayout) findViewById(R.id.layoutGroupMenuItems_container);
		container.removeAllViews();

		LinearLayout layout = (LinearLayout) findViewById(R.id.layoutGroupMenuItems_containerButtons);
		layout.removeAllViews();

		ArrayList<PendingRecord> buttons_list = AlarmDefaults.loadAllRows(activity, database);
		// A null list leaves both columns empty.
		if(buttons_list == null)
			return;

		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		iconParams.gravity = Gravity.CENTER_VERTICAL;
		// The left margin is 73 percent of om_padding_300, truncated: 30 px gives 21 px.
		iconParams.setMargins((int)(getResources().getDimensionPixelSize(R.dimen.om_padding_300) * 0.73f), 0, 0, 0);

		int checkboxStyle = ThemeUtils.getThemeResId(activity, R.attr.dialogReservationCheckbox);

		for (final PendingRecord record : buttons_list) {
			// Each row must carry integer icon and flag values, because they are unboxed to int
			// here and below.
			int icon = record.getValues().getAsInteger(activity.getString(R.string.field_icon_id)); // icon

			// Last and first name are joined with no separator, shown on one line and cut with an
			// ellipsis.
			String displayedName = record.getValues().getAsString(activity.getString(R.string.field_last_name)) + // name
					record.getValues().getAsString(activity.getString(R.string.field_first_name));

			final Button button = new Button(activity);
			ThemeUtils.applyButtonStyle(activity, button, R.style.dialogReservationButton);
			button.setTextColor(Color.WHITE);
			button.setText(displayedName);
			button.setMaxLines(1);
			button.setEllipsize(TextUtils.TruncateAt.END);
			button.setGravity(Gravity.CENTER);
			button.setBackgroundResource(AlarmDefaults.getIconResId(activity, icon));
			button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.reservation_8_edit, 0);
			button.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.om_padding_400));
			button.setPadding(
					getResources().getDimensionPixelSize(R.dimen.om_padding_400),	// Left
					getResources().getDimensionPixelSize(R.dimen.om_padding_350),	// Top
					getResources().getDimensionPixelSize(R.dimen.om_padding_400),	// Right
					getResources().getDimensionPixelSize(R.dimen.om_padding_350));	// Bottom
			// Rows with flag 0 are drawn at 70 percent opacity; any other flag value is drawn at
			// full opacity.
			button.setAlpha(record.getValues().getAsInteger(activity.getString(R.string.field_flag)) == 0 ? 0.7f : 1.0f);

			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent editGroupIntent = new Intent(getApplicationContext(), UpdateServantActivity.class);
					// The edit screen gets the row id as servant_id. Its result triggers
					// onActivityResult and a full reload.
					editGroupIntent.putExtra("servant_id", record.getRowId());

					startActivityForResult(editGroupIntent, getApplicationContext().getResources().getInteger(R.integer.update_servant_activity_request_code));
				}
			});

			final ReservationCheckBox cb = new ReservationCheckBox(activity, record.getRowId());
			cb.setButtonDrawable(checkboxStyle);
			// The initial state is set before the listener is attached, so building the list
			// writes nothing to the database. Only flag 1 counts as checked.
			cb.setChecked(record.getValues().getAsInteger(activity.getString(R.string.field_flag)) == 1);
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					final ContentValues values = new ContentValues();

					// Unchecking stores 0 and dims the button; checking stores 1 and restores it,
					// matching the rule used when rows are built. updateRow targets the id held by
					// the checkbox.
					if(isChecked == false) { 
						values.put(getString(R.string.field_flag), 0);
						button.setAlpha(0.7f);
					} else {
						values.put(getString(R.string.field_flag), 1);
						button.setAlpha(1.0f);
					}
					AlarmDefaults.updateRow(cb.getReservationId(), values, activity, database);
				}
			});
			// ---------------------------------------------
			CheckBox checkbox1 = new CheckBox(activity);

			// A one-pixel checkbox serves as a spacer at the start of each button row; checkParams
			// is also one pixel wide.
			checkbox1.setWidth(1);
			checkbox1.setBackgroundColor(0x112233);

			final LinearLayout horizontalLayout1 = new LinearLayout(activity);
			horizontalLayout1.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			horizontalLayout1.setOrientation(LinearLayout.HORIZONTAL);

			horizontalLayout1.addView(cb, iconParams);

			// Добавим контейнер в активность
			handler.post(new Runnable() {
				@Override
				public void run() {
					LinearLayout layout = (LinearLayout) activity.findViewById(R.id.layoutGroupMenuItems_container);
					// Checkbox rows go into the first container with containerParams.
					layout.addView(horizontalLayout1, containerParams);
				}
			});
			// ---------------------------------------------
			final LinearLayout horizontalLayout = new LinearLayout(activity);
			horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);

			horizontalLayout.addView(checkbox1, checkParams);
			horizontalLayout.addView(button, buttonParams);
			horizontalLayout.setPadding(0, 0, 0, 0);

			// Добавим контейнер в активность
			handler.post(new Runnable() {
				@Override
				public void run() {
					LinearLayout layout = (LinearLayout) activity.findViewById(R.id.layoutGroupMenuItems_containerButtons);
					// Button rows go into the second container with rowParams, which has the same
					// height as containerParams.
					layout.addView(horizontalLayout, rowParams);
				}
			});
		}
	}
	// -----------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Any result, including a cancelled edit, rebuilds the list from the database.
		super.onActivityResult(requestCode, resultCode, intent);

		// Обновить список
		reloadItems();
	}
	// =======================================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ThemeUtils.applyThemeWithDefault(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_group_menu_items);

		// Инициализация БД
		database = new BackupDatabaseHelper(getApplicationContext());

		// Кнопка [OK]
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActGroupMenuItems.this.setResult(RESULT_OK);
				finish();
			}
		});
		// --------------------------------------------
		// Параметры строк с чекбоксами
		containerParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				(int)(getResources().getDimensionPixelSize(R.dimen.om_width_1900) * 0.96f));

		// The row height above is 96 percent of om_width_1900, truncated: 200 px gives 192 px.
		// rowParams uses the same formula so both columns stay aligned.
		containerParams.setMargins(0,
				getResources().getDimensionPixelSize(R.dimen.om_padding_600),					// Top
				getResources().getDimensionPixelSize(R.dimen.om_padding_600),					// Right
				0);		// Bottom
		containerParams.gravity = Gravity.CENTER_VERTICAL;
		// --------------------------------------------
		// Параметры чекбоксов
		checkParams = new LinearLayout.LayoutParams(
				1,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		checkParams.setMargins(0, 0, 0, 0);
		checkParams.gravity = Gravity.CENTER_VERTICAL;
		// --------------------------------------------
		// Параметры кнопки
		buttonParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		buttonParams.setMargins(0, 0, 0,0);
		buttonParams.gravity = Gravity.CENTER_VERTICAL;
		// --------------------------------------------
		// Параметры контейнера кнопок
		rowParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				(int)(getResources().getDimensionPixelSize(R.dimen.om_width_1900) * 0.96f));

		// The button column gets left and top margins, while the checkbox column gets top and
		// right margins, so both columns have the same vertical offset per row.
		rowParams.setMargins(
				getResources().getDimensionPixelSize(R.dimen.om_padding_600),					// Left
				getResources().getDimensionPixelSize(R.dimen.om_padding_600),					// Top
				0,
				0);
	}
	// -----------------------------------------------------------------------------
	@Override
	protected void onStart() {
		// Reloading on every start also picks up changes made while the activity was hidden.
		super.onStart();

		// Обновить список
		reloadItems();
	}	
	// -----------------------------------------------------------------------------
	@Override
	protected void onResume() {
		super.onResume();
	}
	// -----------------------------------------------------------------------------
	@Override
	protected void onPause() {
		super.onPause();
	}
	// -----------------------------------------------------------------------------
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	// =============================================================================
}
