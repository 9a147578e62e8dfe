/*
 * Edits the name and description of one servant row, whose table name comes from string resources,
 * through a BackupDatabaseHelper. onCreate reads the id, sets the table name and wires the
 * buttons. onStart then loads the row into the fields, but after the first load it puts back the
 * user's unsaved text, so only the position button's label is refreshed. Save writes the trimmed
 * text and returns RESULT_OK with the id; back returns RESULT_CANCELED with the id. The position
 * button opens SetGrpListPositionAct for the same id.
 */
package gmin.app.reservations.hr2.free;

import app.data.BackupDatabaseHelper;
import app.data.PanelAnimator;
import app.data.ThemeUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class UpdateServantActivity extends Activity {

	private EditText nameInput = null;
	private EditText descriptionInput = null;

	long servantId = -1;
	private PanelAnimator animator;
	private Dialog dialog = null;
	/**
	 * False only until the first onStart finishes. It tells onStart whether the fields already
	 * hold user input that must be kept.
	 */
	private boolean servantLoaded = false;

	/**
	 * Static and set in onCreate, which must happen before onStart's loadServant query and any
	 * save use it.
	 */
	static String tableName;

	/**
	 * Queries the row by _id and fills the name, the description and the position button, which
	 * shows the stored position plus one, so a stored 0 appears as "1". If no row matches, the
	 * views are left as they are. A new helper is opened on each call and closed at the end.
	 */
	private void loadServant(long id) {

				BackupDatabaseHelper mSBackupDatabaseHelper = new BackupDatabaseHelper(
						getApplicationContext());

				// Five columns are requested, but only the name, description and position columns
				// are read below.
				String[] resultColumns = new String[] {
						BaseColumns._ID,
						getApplicationContext().getResources().getString(
								R.string.sViewTag),
						getApplicationContext().getResources().getString(
								R.string.sIsActive),
						getApplicationContext().getResources().getString(
								R.string.sViewDesc),
						getApplicationContext().getResources().getString(
								R.string.sUIPos),
						getApplicationContext().getResources().getString(
								R.string.sRelationTag)

				};

				Cursor cursor = mSBackupDatabaseHelper.getReadableDatabase()
						.query(tableName, resultColumns,
								"_id = ?",
								new String[] { "" + id }, null, null, null,
								null);

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						nameInput
								.setText(cursor.getString(cursor
										.getColumnIndex(getApplicationContext()
												.getResources()
												.getString(R.string.sViewTag))));
						descriptionInput
								.setText(cursor.getString(cursor
										.getColumnIndex(getApplicationContext()
												.getResources()
												.getString(R.string.sViewDesc))));
						((Button) findViewById(R.id.btnMT))
								.setText(""
										+ (cursor.getInt(cursor
												.getColumnIndex(getApplicationContext()
														.getResources()
														.getString(
																R.string.sUIPos))) + 1));
					}
				}
	
				// The cursor is closed before its helper.
				if (cursor != null) {
					cursor.close();
				}

				mSBackupDatabaseHelper.close();
	}

	// used for both save and back action
	public boolean onActionClick(View theButton) {

		Intent returnIntent = new Intent();

		// if saved button
		if (theButton.getId() == R.id.edit_btn) {
			// update the database

			BackupDatabaseHelper mSBackupDatabaseHelper = new BackupDatabaseHelper(
					getApplicationContext());

			// Only the name and description are written, both trimmed, so the other columns of the
			// row keep their values.
			ContentValues cv = new ContentValues();
			cv.clear();

			cv.put(getApplicationContext().getResources().getString(
					R.string.sViewTag), nameInput.getText()
					.toString().trim());
			cv.put(getApplicationContext().getResources().getString(
					R.string.sViewDesc), descriptionInput.getText()
					.toString().trim());


			mSBackupDatabaseHelper.getWritableDatabase().update(tableName, cv,
					"_id = ?",
					new String[] { "" + servantId });
			mSBackupDatabaseHelper.close();

			returnIntent.putExtra("servant_db_id", servantId);
			setResult(RESULT_OK, returnIntent);
			finish();
		}

		// if back button
		if (theButton.getId() == R.id.back_btn) {
			returnIntent.putExtra("servant_db_id", servantId);
			setResult(RESULT_CANCELED, returnIntent);
			finish();
		}

		theButton.getId();
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ThemeUtils.applyThemeWithDefault(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.ressource_servant);

		// With no "servant_id" extra the id stays -1. The position button then does nothing.
		if (this.getIntent() != null
				&& this.getIntent().hasExtra("servant_id")) {
			servantId = this.getIntent().getLongExtra(
					"servant_id", -1);
		}

		nameInput = (EditText) findViewById(R.id.ressourceNameEditText);
		descriptionInput = (EditText) findViewById(R.id.ressourceDescriptionEditText);

		// remove add btn
		((LinearLayout) ((ImageButton) findViewById(R.id.edit_btn)).getParent())
				.removeView(findViewById(R.id.add_btn));

	    // This must be set before onStart calls loadServant.
	    tableName =  getApplicationContext()
	    .getResources().getString(
	    		R.string.tServants);

		((ImageView) findViewById(R.id.btnMTContainer))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A -1 id means there is no row whose position could be changed.
						if (servantId == -1) {
							// no record to position yet
							return;
						}

						Intent intent = new Intent(getApplicationContext(),
								SetGrpListPositionAct.class);
						intent.putExtra("id", (long) servantId);
						startActivityForResult(intent,
								12523);
					}
				});

		// SETUP BUTTONS ACTION
		((ImageButton) findViewById(R.id.edit_btn))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onActionClick(v);
					}
				});

		((ImageButton) findViewById(R.id.back_btn))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onActionClick(v);
					}
				});

		// SETUP ANIMATIONS
		animator = new PanelAnimator();
		animator.setupAnimations(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Intent returnIntent = new Intent();
		returnIntent.putExtra("servant_db_id", servantId);
		setResult(Activity.RESULT_CANCELED, returnIntent);

		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The current text is captured before loadServant overwrites it. On any later start, for
		// example after returning from the position screen, the typed text is restored while the
		// position label keeps the newly loaded value.
		String name = nameInput.getText().toString();
		String description = descriptionInput.getText().toString();
		loadServant(servantId);
		if (servantLoaded) {
			// keep the user's unsaved edits, only the position is refreshed
			nameInput.setText(name);
			descriptionInput.setText(description);
		}
		servantLoaded = true;
	}
}
