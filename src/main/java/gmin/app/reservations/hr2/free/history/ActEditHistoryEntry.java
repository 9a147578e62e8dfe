/*
 * Lets the user change or delete one history record whose row id arrives as the "id" extra.
 * onStart loads the record through PageDao into the date label and text field. A tap on the date
 * opens DatePickerAct, whose result replaces entryTime, and saving writes the text and time back
 * with PageDao.update3. The delete button asks for confirmation through ConfirmDialog, and
 * okCallback removes the row. Save and delete finish with RESULT_OK, the result ActHistoryLog
 * waits for before reloading; the ActEditHistoryEntry_ok view finishes with RESULT_CANCELED and
 * leaves the row unchanged.
 */
package gmin.app.reservations.hr2.free.history;

import app.data.BackupDatabaseHelper;
import app.data.ConfirmDialog;
import app.data.PageDao;
import app.data.PanelAnimator;
import app.data.ThemeUtils;
import app.data.TimeFormat;

import app.history.DetailLoader;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import gmin.app.reservations.hr2.free.DatePickerAct;
import gmin.app.reservations.hr2.free.R;

import java.util.Calendar;

public class ActEditHistoryEntry extends Activity
{
	private PanelAnimator panelAnimator;
	
	
	private Activity activit = this;
	
	
	BackupDatabaseHelper dbHelper = null;
	Handler handler = null;
	
	/**
	 * -1 marks that no id was passed, and onCreate then finishes at once.
	 */
	long entryId = -1;
	/**
	 * -1 until the first loadEntry; once set, later loads keep it, so a picked date is not
	 * replaced by the stored one.
	 */
	long entryTime = -1;
	
	
	

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// 13926 matches the request code used when the date label starts DatePickerAct.
		if (requestCode == 13926	){
			// All six extras must be present, though only y, m and d are read; m is a zero-based
			// Calendar month, as sent at launch.
			if (data != null && data.hasExtra("y") && data.hasExtra("fy") 	&& data.hasExtra("m") && data.hasExtra("fm") && data.hasExtra("d") && data.hasExtra("fd"))
            {
                
            	Calendar cal = Calendar.getInstance( );
            	cal.set(Calendar.YEAR, data.getIntExtra("y", -1) );
            	cal.set(Calendar.MONTH, data.getIntExtra("m", -1) );
            	cal.set(Calendar.DAY_OF_MONTH, data.getIntExtra("d", -1) );
            	// The picked day gets the time 12:01, with seconds and milliseconds left from the
            	// current clock.
            	cal.set(Calendar.HOUR_OF_DAY, 12);
            	cal.set(Calendar.MINUTE, 1);
            	
            	
            	entryTime = cal.getTimeInMillis( );
            	
            	
            	((TextView)findViewById(R.id.ActEditHistoryEntry_date)).setText( TimeFormat.formatDayMonthYear(activit, cal)  );
            	
            }
		}
	}
	
	
	
	
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		ThemeUtils.applyThemeWithDefault(activit);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activ_edit_history_entry);
		
		
		entryId = getIntent().getLongExtra("id", -1);
		// Returning here leaves dbHelper null, which is why onDestroy checks it.
		if (entryId == -1)
		{
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}
		
		
		dbHelper = new BackupDatabaseHelper(getApplicationContext());
		handler = new Handler();
		
		
		findViewById(R.id.ActEditHistoryEntry_ok).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
                final Intent intent = new Intent();
				setResult( Activity.RESULT_CANCELED, intent );
		        finish(); 
			}
		});
		
		findViewById(R.id.HistoryLog_menu_btn).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				ConfirmDialog.showConfirmDialog(v, "?", "", okCallback, false);
			}
		});
		
		// This view saves rather than cancels: saveEntry writes the row and finishes.
		findViewById(R.id.Page_diary_date).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				saveEntry(v.getId());
			}
		});
		
		
		findViewById(R.id.ActEditHistoryEntry_date).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Does nothing until loadEntry has set a time.
				if (entryTime == -1)
					return;
				
				
				
				final Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(entryTime);
				
				final Intent intent = new Intent(getApplicationContext(), DatePickerAct.class);
            	intent.putExtra("svi", R.id.ActEditHistoryEntry_date);
            	intent.putExtra("y", cal.get(Calendar.YEAR ) );
            	intent.putExtra("m", cal.get(Calendar.MONTH ) );
            	intent.putExtra("d", cal.get(Calendar.DAY_OF_MONTH));
		        startActivityForResult(intent, 13926);
			}
		});
		

		panelAnimator = new PanelAnimator();
		panelAnimator.setupAnimations(activit);
	}

	
	Handler.Callback okCallback = new Handler.Callback() 
	{
		@Override
		public boolean handleMessage(Message msg) 
		{
			// Deleting happens only when the dialog reports its confirm button. Any other answer
			// leaves the entry alone.
			if (msg.arg1 == R.id.app_btn3)
			{
				
                
				// RESULT_OK after deletion makes ActHistoryLog reload its list without the removed
				// row.
				PageDao.deleteById(entryId, activit, dbHelper);
				
				setResult(Activity.RESULT_OK);
		        finish(); 
			}
			return false;
		}
	};
	
	
	
	
	
	/**
	 * Only acts when an EditText has focus.
	 */
	private void hideKeyboard() {
	    if(activit.getCurrentFocus()!=null && activit.getCurrentFocus() instanceof EditText)
	    {
	        InputMethodManager inputManager = (InputMethodManager) activit.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
	        inputManager.hideSoftInputFromWindow(activit.getCurrentFocus().getWindowToken(), 0);
	    }
	    
	}
	
	private void saveEntry( int controlId )
    {
     	final ContentValues values = new ContentValues();
     	String entryText = ((EditText)findViewById(R.id.ActEditHistoryEntry_text)).getText().toString();
     	if (entryText == null)
     		entryText = "";
     	values.put( activit.getString(R.string.dbc_ENTRY_TEXT), entryText );
     	
     	
     	// With no loaded or picked time, the time column is left out of values and is not written.
     	if (entryTime != -1)
     	{
     		values.put( activit.getString(R.string.dbc_EVENT_TIME), entryTime );
     	}
     	
		
		
		// Only the columns put into values are passed to update3 for this id.
		PageDao.update3(entryId, values, activit, dbHelper);
		
		
        hideKeyboard();
        setResult(Activity.RESULT_OK);
        finish();
    }
	
	
	
	
	private void loadEntry(  )
    {
		final ContentValues values = PageDao.loadValues(entryId, activit, dbHelper);
		// A missing row leaves the fields empty and entryTime at -1, so the date picker stays
		// disabled.
		if (values == null)
			return;
		


    	Calendar instance = Calendar.getInstance();
    	
    	final boolean firstLoad = (entryTime == -1);
    	if (firstLoad)
    		entryTime = values.getAsLong(getString(R.string.dbc_EVENT_TIME));
    	instance.setTimeInMillis( entryTime );
    	
    	
    	
    	((TextView)findViewById(R.id.ActEditHistoryEntry_date)).setText( TimeFormat.formatDayMonthYear(activit, instance)  );
    	
    	
    	// Typed text is kept when the activity comes back, so only the first load sets it.
    	if (firstLoad)
    		((EditText)findViewById(R.id.ActEditHistoryEntry_text)).setText( values.getAsString( activit.getString(R.string.dbc_ENTRY_TEXT)  )  );
    	
    	
    	// DetailLoader gets the same activity, helper and id that ActHistoryLog.showDetail passes
    	// for its panel.
    	new DetailLoader().load(activit, dbHelper, entryId );
    	
    	
        hideKeyboard();
    }

	
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		
		// The entry loads in onStart, not onCreate, so the details refresh every time the activity
		// comes back into view.
		loadEntry();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() 
	{
		if (dbHelper != null)
			dbHelper.close();
		

		
		super.onDestroy();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}
}
