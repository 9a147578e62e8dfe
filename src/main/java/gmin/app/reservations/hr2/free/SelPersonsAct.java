/*
 * Shows a filterable list of persons with checkboxes and returns the phone numbers or email
 * addresses of the checked ones. onCreate reads three intent extras: the content type, an index
 * that is only handed back, and the preselected ids. It also wires the filter box and the apply
 * button. onStart loads every person summary and builds the list. buildList recreates all rows on
 * each filter change and restores checks from selectedIds, which the row checkboxes keep in step.
 * handleClick turns the selected ids into a comma-separated string of contact values and returns
 * it, with the type and the index, as the activity result.
 */
package gmin.app.reservations.hr2.free;

import app.data.BackupDatabaseHelper;
import app.data.ConfigStore;
import app.data.EventQuery;
import app.data.PendingRecord;
import app.data.RecordLoader;
import app.data.ThemeUtils;
import widget.CheckBoxItem;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.regex.Pattern;

public class SelPersonsAct extends Activity {

	/**
	 * Self reference, so the anonymous listeners can pass this activity where a Context or
	 * Activity is needed.
	 */
	Activity activity = this;

	ConfigStore settings = null;
	BackupDatabaseHelper dbHelper = null;
	ContentValues settingsValues = null;

	/**
	 * Row ids, held as Long, of the checked persons in the order they were checked. It outlives
	 * each list rebuild, so checks survive a filter change, and its order sets the order of values
	 * in the result.
	 */
	ArrayList selectedIds = new ArrayList();
	/**
	 * 0 applies no contact check; 1 shows only persons with a phone and returns phones; 2 does the
	 * same for email.
	 */
	int contentType = 0;
	/**
	 * -1 means none; the value is only echoed back in the result under the same key.
	 */
	int selectedIndex = -1;

	/**
	 * Static, so all instances of this class share one list; it is reloaded on every onStart and
	 * read by buildList and handleClick.
	 */
	private static ArrayList persons = new ArrayList();

	/**
	 * Built once in onCreate and reused for the header checkbox and every row checkbox.
	 */
	LinearLayout.LayoutParams checkParams;
	LinearLayout.LayoutParams labelParams;


	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		ThemeUtils.applyThemeWithDefault(activity);
		setContentView(R.layout.act_title_filter_content);

		if (this.getIntent()!=null) {
			this.contentType = this.getIntent().getIntExtra("ct", 0);
			this.selectedIndex = this.getIntent().getIntExtra("svi", -1);
		}

		settings = new ConfigStore(getApplicationContext());
		settingsValues = ConfigStore.readAll(getApplicationContext());
		this.dbHelper = new BackupDatabaseHelper(getApplicationContext());

		// Preselected ids arrive as one string; parsing them here lets buildList start those rows
		// checked.
		selectedIds = RecordLoader.parseIds(this.getIntent().getStringExtra("idss"));

		// The checkbox gets a fixed height of one small button height and a width taken from its
		// content.
		checkParams = new LinearLayout.LayoutParams(
		LinearLayout.LayoutParams.WRAP_CONTENT, (int)( (1) *(float)this.getResources().getDimensionPixelSize(R.dimen.button_height_small))	);
		checkParams.setMargins(getResources().getDimensionPixelSize(R.dimen.spacing_normal),0,getResources().getDimensionPixelSize(R.dimen.item_verticalspace),0);
		checkParams.gravity=Gravity.CENTER_VERTICAL;

		labelParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT	);
		labelParams.setMargins(getResources().getDimensionPixelSize(R.dimen.spacing_small),0,getResources().getDimensionPixelSize(R.dimen.item_verticalspace),0);
		labelParams.gravity=Gravity.CENTER_VERTICAL;

		((EditText)findViewById(R.id.filtertext)).setText("");
		((EditText)findViewById(R.id.filtertext)).setHint(getApplicationContext().getResources().getString(R.string.find_text));
		((EditText)findViewById(R.id.filtertext)).addTextChangedListener(new TextWatcher(){
				public void afterTextChanged(Editable s) {

					// Rebuilds every row on each text change; checks are not lost because they
					// live in selectedIds, not in the views.
					buildList();
				}
				public void beforeTextChanged(CharSequence s, int start,int count, int after){}
				public void onTextChanged(CharSequence s, int start, int before,int count){}
			} );

		findViewById(R.id.apply).setOnClickListener(new View.OnClickListener() {public void onClick(View view) { handleClick(view);  } });

		// The sync indicator stays visible until onStart has loaded the persons and built the
		// list.
		findViewById(R.id.insync).setVisibility(View.VISIBLE);

	}


	@Override
	protected void onStart() {
		super.onStart();
		((LinearLayout)findViewById(R.id.listcontainer)).removeAllViews();

		// Reloads all persons each time the activity becomes visible, so records changed elsewhere
		// show up; buildList then reads this list.
		persons = EventQuery.listSummaries(activity, dbHelper );

		reload();

		findViewById(R.id.insync).setVisibility(View.GONE);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}


	private void	reload(){
		buildList();
	}


	private void	buildList(){

		((LinearLayout)findViewById(R.id.listcontainer)).removeAllViews();

		final LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT	 );
		listParams.topMargin = listParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.item_verticalspace);

		final int checkboxresid = ThemeUtils.getThemeResId(this.activity, R.attr.ups_drawable_ups_button_checkbox);
		CheckBoxItem ai = new CheckBoxItem(this.activity, -1);

		LinearLayout.LayoutParams listParams2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT	 );
		listParams2.topMargin = listParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.item_verticalspace);

		// Header checkbox: toggling it sets every row checkbox to the same state, and each row's
		// own listener then adds or removes its id in selectedIds.
		CheckBoxItem headerr = new CheckBoxItem(this.activity,-1);
		headerr.setButtonDrawable(checkboxresid);
		headerr.setChecked(false);
		headerr.setSingleLine ();
		headerr.setText("");
		headerr.setPadding(0, 0, 0, 0);
		headerr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Rows are LinearLayouts whose CheckBoxItem children are found by type, so the
				// header row is visited too.
				for (int l = 0; l < ((LinearLayout)findViewById(R.id.listcontainer)).getChildCount(); l++) {

					if (((LinearLayout)findViewById(R.id.listcontainer)).getChildAt(l) instanceof LinearLayout ) {
						LinearLayout ll  =(LinearLayout)((LinearLayout)findViewById(R.id.listcontainer)).getChildAt(l);

						for (int l2 = 0; l2 < ll.getChildCount(); l2++) {
							if (ll.getChildAt(l2) instanceof CheckBoxItem) {
								((CheckBoxItem)ll.getChildAt(l2)).setChecked(isChecked);
							}
						}
					}
				}
			};
		});

		TextView headerp = new TextView(activity);
		headerp.setTextAppearance(activity, R.style.TextAlignmentStyleSmall);
		headerp.setSingleLine();
		headerp.setText("");
		headerp.setTextColor(ThemeUtils.getThemeColor(this.activity, R.attr.ups_color_ups_layout_list_item_text));
		headerp.setPadding( getResources().getDimensionPixelSize(R.dimen.spacing_normal), getResources().getDimensionPixelSize(R.dimen.item_verticalspace),
						getResources().getDimensionPixelSize(R.dimen.item_verticalspace), getResources().getDimensionPixelSize(R.dimen.item_verticalspace) );

		LinearLayout ll1 = new LinearLayout(this.activity);
		ll1.setOrientation(LinearLayout.HORIZONTAL);
		ll1.addView(headerr, checkParams);
		ll1.addView(headerp);
		((LinearLayout)findViewById(R.id.listcontainer)).addView(ll1, listParams2);

		// Each person gets one row unless the name filter or the missing contact check below drops
		// it.
		for (Iterator iterator = persons.iterator(); iterator.hasNext();) {

			PendingRecord ai2  = (PendingRecord)iterator.next();
			LinearLayout ll  = new LinearLayout(this.activity);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setPadding(0,0,0,0);

			// This tests the filter text, so the name match below runs only when a filter is
			// entered.
			if (((EditText)findViewById(R.id.filtertext)).getText().toString().trim().length() > 0 ) {

				// A case-insensitive substring match on first or last names, with the filter text
				// quoted so regex characters are taken literally. A null first or last name is
				// treated as empty here.
				if (!( Objects.toString(ai2.getValues().getAsString(this.activity.getString(R.string.db_TB_persons_firstnames)), "").toLowerCase().matches(".*"+Pattern.quote(((EditText)findViewById(R.id.filtertext)).getText().toString().trim().toLowerCase())+".*") ||
					Objects.toString(ai2.getValues().getAsString(this.activity.getString(R.string.db_TB_persons_lastnames)), "").toLowerCase().matches(".*"+Pattern.quote(((EditText)findViewById(R.id.filtertext)).getText().toString().trim().toLowerCase())+".*")) ) {
					// Neither name contains the filter, so no row is built; for example, a trimmed
					// filter of "an" keeps a first name containing "AN" in any case.
					continue;
				}
			}

			// The row id is kept on the checkbox and captured in personId for the listener below.
			ai = new CheckBoxItem(this.activity,ai2.getRowId());
			ai.setButtonDrawable(checkboxresid);
			final long personId = ai2.getRowId();
			ai.setChecked(false);
			ai.setSingleLine ();
			ai.setText("");
			ai.setTextColor(ThemeUtils.getThemeColor(this.activity, R.attr.ups_color_ups_layout_list_item_text));
			ai.setPadding(0, 0, 0, 0);
			// Keeps selectedIds in step with this checkbox; the contains checks stop duplicate
			// adds and removals of absent ids.
			ai.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						if (!selectedIds.contains(personId))
							selectedIds.add(personId);
					} else {
						if (selectedIds.contains(personId))
							selectedIds.remove(Long.valueOf(personId));
					}
				};
			});

			// Runs after the listener is attached, so setChecked(true) also fires it; the contains
			// check there keeps the id from being added twice.
			if (selectedIds.size() > 0 && selectedIds.contains(ai2.getRowId())) {
				ai.setChecked(true);
			}

			ll.addView(ai, checkParams);

			String fnames = ai2.getValues().getAsString(this.getString(R.string.db_TB_persons_firstnames) );
			if (fnames == null || fnames.isEmpty()) {
				fnames = "";
			}
			else {
				fnames = fnames + " " + ai2.getValues().getAsString(this.getString(R.string.db_TB_persons_lastnames) );
			}

			String lnames = ai2.getValues().getAsString(this.getString(R.string.db_TB_persons_lastnames));

			// skip persons without the contact field required by the content type
			switch(this.contentType){
			case 1:
				if (ai2.getValues().getAsString(getString(R.string.db_TB_persons_phone) )  == null || ai2.getValues().getAsString(getString(R.string.db_TB_persons_phone) ).isEmpty()) {
					// The preselection above has already run, so a preselected person without a
					// phone stays in selectedIds even though no row is shown.
					continue;
				}
				break;
			case 2:
				if (ai2.getValues().getAsString(getString(R.string.db_TB_persons_email) )  == null || ai2.getValues().getAsString(getString(R.string.db_TB_persons_email) ).isEmpty()) {
					continue;
				}
				break;
			}
			// Reached with no contact check for any type other than 1 and 2; the label text comes
			// from EventQuery.formatEntry for this row id.
			TextView tl = new TextView(this.activity);
			tl.setTextAppearance(activity, R.style.TextAlignmentStyleSmall);
			tl.setSingleLine();
			tl.setGravity(Gravity.CENTER_VERTICAL);
			tl.setText(EventQuery.formatEntry(this.activity, this.dbHelper, ai2.getRowId(), 2));
			tl.setTextColor(ThemeUtils.getThemeColor(this.activity, R.attr.ups_color_ups_layout_list_item_text));
			ll.addView(tl, labelParams);

			ll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					return;
				}
			});

			((LinearLayout)findViewById(R.id.listcontainer)).addView(ll, listParams2);
		}
	}


	 /**
	 * Handles clicks on the cancel and apply buttons.
	 */
	private void handleClick(View v) {

		Intent returnIntent = new Intent();

		if (v.getId() == R.id.cancelbutton ) {
			setResult(RESULT_CANCELED, returnIntent);
			finish();
		}
		if (v.getId() == R.id.apply)
		{
			String values="";
			// Builds values in selection order: ids [7, 3] with type 1 give the phone of 7, a
			// comma, then the phone of 3. A comma is added only once values already holds text.
			for (Iterator iterator = selectedIds.iterator(); iterator.hasNext();) {
				Long id = (Long)iterator.next();
				if (values.length() > 0) {
					values +=",";
				}
				for (Iterator iterator2 = persons.iterator(); iterator2.hasNext();) {
					PendingRecord ai2  = (PendingRecord)iterator2.next();
					// Linear scan of persons for each selected id; for types other than 1 and 2
					// nothing is appended, so values stays empty.
					if (ai2.getRowId() == id) {
						switch(this.contentType) {
						case 1 : values += ai2.getValues().getAsString(this.getString(R.string.db_TB_persons_phone) ); break;
						case 2 : values += ai2.getValues().getAsString(this.getString(R.string.db_TB_persons_email) ); break;
						}
					}
				}
			}
			// Result keys match the request keys, so the caller gets back the same ct and svi it
			// sent along with the joined values.
			returnIntent.putExtra("iss", values);
			if (this.selectedIndex!=-1)
				returnIntent.putExtra("svi", this.selectedIndex);
			if (this.contentType!=-1)
				returnIntent.putExtra("ct", this.contentType);
			setResult(RESULT_OK, returnIntent);
			finish();
		}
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

		// Closes the helper opened in onCreate.
		if (dbHelper!=null) {
			dbHelper.close();
		}
		super.onDestroy();
	}
}
