/*
 * Shows the device contacts returned by ContactsHelper as a list of checkbox rows and, on OK,
 * inserts one reservation row for each checked contact. onCreate sets the layout, opens dbHelper,
 * wires OK to ContactsSaveTask and requests permissions. onStart runs ContactsLoader, which
 * fetches "name cxn:id" strings in the background and builds the rows on the UI thread, with a
 * select-all row on top. The save task walks that same view tree and reads each ContactCheckBox
 * id, so the rows the loader built are the only record of what gets saved. Each task shows
 * progressLayout before its work and hides it afterwards.
 */
package gmin.app.reservations.hr2.free;

import app.data.AlarmDefaults;
import app.data.BackupDatabaseHelper;
import app.data.ContactsHelper;
import app.data.EventQuery;
import app.data.PermissionHelper;
import app.data.ThemeUtils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Objects;

// This class displays contacts list for selection and adding new reservations.
// User may also choose To Select All contacts and import all. 

public class PhoneContactsListAct extends Activity
{

	/**
	 * Lets the inner tasks and anonymous listeners reach the activity without a qualified this.
	 */
	Activity activity = this;
	
	/**
	 * Written in ContactsLoader.doInBackground and read in onPostExecute. If the lookup throws, it
	 * keeps its previous value, which is null on the first load.
	 */
	private String[] contacts;
	/**
	 * Created in onCreate, shared by the loader, the save task and AlarmDefaults, and closed in
	 * onDestroy.
	 */
	BackupDatabaseHelper dbHelper = null;
	Handler handler;
	
	public PhoneContactsListAct()
	{
		// Built in the constructor, so it is tied to the thread that creates the activity. It is
		// passed to PermissionHelper for request and result handling.
		handler = new Handler();
	}
	
	
	/**
	 * Runs inside ContactsSaveTask.doInBackground. It visits every row of contactsLayout, and for
	 * each checked box with a real id it fetches that contact's details and inserts one row
	 * through EventQuery.insertRow. One ContentValues is cleared for each contact, so no field
	 * from an earlier contact carries over.
	 */
	private void saveSelectedContacts()
	{
		ContentValues cv = new ContentValues();
		LinearLayout contactBox = (LinearLayout) findViewById(R.id.contactsLayout);
		for (int i=0;i<contactBox.getChildCount();i++)
		{
			if (contactBox.getChildAt(i) instanceof LinearLayout)
			{
			  LinearLayout llRow = (LinearLayout) contactBox.getChildAt(i);
			  for (int j=0;j<llRow.getChildCount();j++)
			  {
				if (llRow.getChildAt(j) instanceof ContactCheckBox)
				{
					// The select-all box also sits in a row with id -1; it is skipped here so
					// only real contacts are looked up.
					if (((ContactCheckBox) llRow.getChildAt(j)).isChecked() && ((ContactCheckBox) llRow.getChildAt(j)).getContactId() != -1)
					{
						ContentValues contPairs = ContactsHelper.getContactValues(activity, ((ContactCheckBox) llRow.getChildAt(j)).getContactId());
						cv.clear();
						cv.put(getResources().getString(R.string.namesDescrContactId), ((ContactCheckBox) llRow.getChildAt(j)).getContactId());
						// Each looked-up value is trimmed, so the lookup must return a non-null
						// string for fn, nm, tn and em or the call throws and the remaining
						// contacts are not saved. An address without a street comes back null.
						cv.put(getResources().getString(R.string.namesDescrContactFormattedName), contPairs.getAsString("fn").trim());
						cv.put(getResources().getString(R.string.namesDescrContactName), contPairs.getAsString("nm").trim());
						cv.put(getResources().getString(R.string.namesDescrContactTelephone), contPairs.getAsString("tn").trim());
						cv.put(getResources().getString(R.string.namesDescrContactEmail), contPairs.getAsString("em").trim());
						cv.put(getResources().getString(R.string.namesDescrContactAddress), Objects.toString(contPairs.getAsString("ad"), "").trim());
						// The defaults are read again for each contact. When they are null or
						// empty, the alarm column is left out of that contact's row.
						ContentValues defaultAlarmSelected = AlarmDefaults.getSelectedValues(activity, dbHelper);
						if (defaultAlarmSelected!=null && defaultAlarmSelected.size() > 0)
						{
							cv.put(getResources().getString(R.string.namesDescrAlarmTime), defaultAlarmSelected.getAsLong(getString(R.string.eventPairsAlarmDaysBefore)));
						}
						EventQuery.insertRow(cv, activity, dbHelper);
						
					}
				}
			  }
			}
		}
	}
	
	
	/**
	 * Builds the top row: a ContactCheckBox with id -1 and a blank button. It is inserted at index
	 * 0 so it comes before every contact row. Its listener copies its checked state to every
	 * ContactCheckBox in every row, itself included. Setting the state it already has fires no new
	 * change event.
	 */
	private void addSelectAllRow(LinearLayout.LayoutParams layoutParam)
	{
		LinearLayout contactsLay = (LinearLayout) findViewById(R.id.contactsLayout);
		LinearLayout ln = new LinearLayout(this.activity); 
		ln.setOrientation(LinearLayout.HORIZONTAL); 
		ln.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		// The indent is the row indent plus the page margins, deeper than contact rows, which use
		// the row indent alone.
		int padLeft = activity.getResources().getDimensionPixelSize(R.dimen.genRowIndent) + activity.getResources().getDimensionPixelSize(R.dimen.genPageMargins);
		ln.setPadding(padLeft, 0, 0, 0);
																								
		// The id -1 marks this box as not a contact, so saveSelectedContacts skips it.
		ContactCheckBox cb = new ContactCheckBox(getApplicationContext(), -1);
		cb.setPadding(0, 0, 0, 0);
		
		cb.setButtonDrawable(ThemeUtils.getThemeResId(activity, R.attr.checkBoxDrawable));
	
		
		ln.addView(cb, layoutParam);
		
		Button bt = new Button(getApplicationContext());
		// 0xCCCCCC without alpha channel
		bt.setBackgroundColor(0xCCCCCC);
		ln.addView(bt,layoutParam);
		// Index 0 places this row ahead of the contact rows the loader has just added.
		contactsLay.addView(ln, 0);
		
		cb.setOnCheckedChangeListener(
			new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean checked)
				{
					// The layout is looked up on each change, so the listener covers every row
					// present at that moment.
					LinearLayout contactsLay = (LinearLayout) findViewById(R.id.contactsLayout);
					for (int i=0;i<contactsLay.getChildCount();i++)
					{
						if (contactsLay.getChildAt(i) instanceof LinearLayout)
						{
							LinearLayout ln = (LinearLayout) ((LinearLayout) findViewById(R.id.contactsLayout)).getChildAt(i);
							for (int j=0;j<ln.getChildCount();j++)
							{
								if (ln.getChildAt(j) instanceof ContactCheckBox)
								{
									// A failure on one box is ignored and the loop goes on to the
									// next box.
									try
									{
										((ContactCheckBox) ln.getChildAt(j)).setChecked(checked);
									}
									catch (Exception ex)
									{
									}
								}
							}
						}
					}
				}
			});
	}// addSelectAllRow ...
	
	
	private void loadContacts()
	{	
		new ContactsLoader().execute();
	}

	
    /**
     * Loads contact strings off the UI thread, then rebuilds the list on the UI thread.
     */
    private class ContactsLoader extends AsyncTask<Void, Integer, Void>
    {
    	
        @Override
        protected Void doInBackground(Void... params)
        {
        	try {
        		// The lock on the task object is what makes wait() legal. The loop runs i = 0 to
        		// 4, so there are five waits of 150 ms, about 750 ms, before the query.
        		synchronized (this)
        		{
        			for (int i=0; i<=4;i++)
        				wait(150);
        			Activity act = activity;
        	    	contacts = ContactsHelper.getUnlinkedContactNames(act, dbHelper);
        		}
        	}
        	catch (Exception ex)
        	{
        		ex.printStackTrace();
        	}
        	return null;
        } 

        
        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            
        }

        
        @Override
        protected void onPostExecute(Void result)
        {
        	int chboxTheme = ThemeUtils.getThemeResId(activity, R.attr.checkBoxDrawable);
        	int txColor = ThemeUtils.getThemeColor(activity, R.attr.contactDetailsTextColor);
        	LinearLayout contactsLay = (LinearLayout) findViewById(R.id.contactsLayout);
        	// Clears the old rows, so the reload on each onStart does not duplicate them.
        	contactsLay.removeAllViews();
        	
        	// All three layout params are one genVertListMargins tall. Multiplying by 1.f and
        	// casting back to int leaves the pixel size unchanged.
        	LinearLayout.LayoutParams layoutParamsLn = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (1.f * getResources().getDimensionPixelSize(R.dimen.genVertListMargins)));
        	layoutParamsLn.setMargins(getResources().getDimensionPixelSize(R.dimen.genPageMargins), 0, getResources().getDimensionPixelSize(R.dimen.genPageMargins), 0);
        	layoutParamsLn.gravity = Gravity.CENTER_VERTICAL;
        	
        	LinearLayout.LayoutParams layoutParamsCb = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (1.f * getResources().getDimensionPixelSize(R.dimen.genVertListMargins)));
        	layoutParamsCb.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.genPageMargins), 0);
        	layoutParamsCb.gravity = Gravity.CENTER_VERTICAL;
        	
        	LinearLayout.LayoutParams layoutParamsBt = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (1.f * getResources().getDimensionPixelSize(R.dimen.genVertListMargins)));
        	layoutParamsBt.setMargins(getResources().getDimensionPixelSize(R.dimen.genPageMargins), 0, getResources().getDimensionPixelSize(R.dimen.genPageMargins), 0);
        	layoutParamsBt.gravity = Gravity.CENTER_VERTICAL;
        	
        	
        	// With no result, the list stays empty and has no select-all row. Only the progress
        	// view is hidden.
        	if (contacts==null)
        	{
        		findViewById(R.id.progressLayout).setVisibility(View.GONE);
        		return;
        	}
        	
        	
        	// add select all one
        	addSelectAllRow(layoutParamsCb);
        	// select all ready ...
        	 
        	// add the rest one by one
        	for (int i=0; i<contacts.length;i++)
        	{
        		String column;
        		// The marker must come after at least one character, so entries without it, or
        		// starting with it, are skipped. Example: "Ann Lee cxn:42" has the marker at 8,
        		// giving id 42 and name "Ann Lee".
        		if (contacts[i].indexOf("cxn:")>0)
        		{
            	  column = contacts[i].substring(contacts[i].indexOf("cxn:")+4, contacts[i].length());
            	  // A non-numeric tail makes parseInt throw here, on the UI thread, outside any
            	  // catch.
            	  int contactId = Integer.parseInt(column);
            	  String nm = contacts[i].substring(0, contacts[i].indexOf("cxn:")).trim(); // name comes first
            	  // now add one row for the contact correspondent to contactId and named nm 
            	LinearLayout ln = new LinearLayout(activity); 
                ln.setOrientation(LinearLayout.HORIZONTAL); 
                int padLeft = activity.getResources().getDimensionPixelSize(R.dimen.genRowIndent);
				ln.setPadding(padLeft, 0, 0, 0);
			    
                
				ContactCheckBox cb = new ContactCheckBox(getApplicationContext(), contactId);
				cb.setPadding(0, 0, 0, 0);
				
				cb.setButtonDrawable(chboxTheme);
			
			
				ln.addView(cb, layoutParamsCb);
				
				TextView tv = new TextView(getApplicationContext());
				// Uses the index into contacts, so skipped entries leave gaps in the cn_
				// numbering.
				tv.setContentDescription("cn_" + i);
				tv.setText(nm);
				ThemeUtils.applyTextStyle(activity, tv, R.style.genButtonBlack);
				tv.setTextColor(txColor);
				tv.setBackgroundColor(0xCCCCCC);
				tv.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.genRowIndent) * 2, 0, 0, 0);
				tv.setGravity(Gravity.CENTER_VERTICAL);
				ln.addView(tv,layoutParamsBt);
			
				
				contactsLay.addView(ln, layoutParamsLn);
        		}
        		
        	} // for i ...

        	
        	contactsLay.invalidate();
        	findViewById(R.id.progressLayout).setVisibility(View.GONE);
        }
        
        
        @Override
        protected void onPreExecute()
        {
        	findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);
        }
    }
	
	
    
    /**
     * Waits 1100 ms, saves the checked contacts, then finishes the activity on success or shows a
     * toast on failure.
     */
    private class ContactsSaveTask extends AsyncTask<Void, Integer, Void>
    {
    	boolean saveFailed = false;
    	
        @Override
        protected Void doInBackground(Void... params)
        {
        	// pause briefly before attempting to save ...
        	try
        	{
        		// An interrupted sleep is ignored and the save goes ahead.
        		Thread.sleep(1100);
        	}
        	catch (Exception ex)
        	{
        	}
        	try {
        		synchronized (this)
        		{
        	    	saveSelectedContacts();
        		}
        	}
        	catch (Exception ex)
        	{
        		ex.printStackTrace();
        		// Rows inserted before the exception stay in the database. Only the finish step is
        		// skipped.
        		saveFailed = true;
        	}
        	return null;
        } 

        
        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            
        }

        
        @Override
        protected void onPostExecute(Void result)
        {
        	findViewById(R.id.progressLayout).setVisibility(View.GONE);
        	// A failed save keeps the screen and its selections open and says so.
        	if (saveFailed)
        	{
        		Toast.makeText(activity, R.string.contacts_not_saved, Toast.LENGTH_LONG).show();
        		return;
        	}
        	activity.finish();
        }
        
        
        @Override
        protected void onPreExecute()
        {
        	findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);
        }
    }
	
	
	
	/**
	 * Checkbox that carries the contact id it was built with. The id -1 marks the select-all box.
	 */
	class ContactCheckBox extends CheckBox
	{
		private int contactId;
		
		int getContactId()
		{
			return contactId;
		}
		
		public ContactCheckBox(Context context, int contactId)
		{
			super(context);
			this.contactId = contactId;
		}
	}

	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ThemeUtils.applyThemeWithDefault(activity);
		
		// The window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contacts_list_layout);
		findViewById(R.id.nami).setVisibility(View.GONE);
		try {
			// If the layout has no genDescrText view, the null result throws and is caught here.
			findViewById(R.id.genDescrText).setVisibility(View.GONE);
		} catch (Exception ex) { }
		dbHelper = new BackupDatabaseHelper(getApplicationContext());
		findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0)
			{
				new ContactsSaveTask().execute();
			}
			
		});
		// Request code 1. The outcome comes back in onRequestPermissionsResult.
		PermissionHelper.requestPermissions(this, handler, 1);
	}
	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (dbHelper!=null)
			dbHelper.close();
		findViewById(R.id.progressLayout).setVisibility(View.GONE);
	}

	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// A nonzero result from PermissionHelper ends handling here. On zero, after 400 ms the
		// activity sets RESULT_OK, finishes, and starts a fresh copy of itself in a new task with
		// a fade, so the contact load starts over.
		if (PermissionHelper.handlePermissionResult(this, handler, requestCode, permissions, grantResults)!=0)
			return;
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run()
			{
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
				activity.startActivity(new Intent(activity, activity.getClass()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		}, 400L);
	}
	
	
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Runs on every start, so returning to the screen rebuilds the list from a fresh lookup.
		loadContacts();
	}
} // [[ PhoneContactsListAct ]]
