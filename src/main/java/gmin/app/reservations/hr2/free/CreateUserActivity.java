/*
 * Backs a form for creating or editing one row of the user table, optionally mirrored to a device
 * contact, with a chosen servant, notes and photo thumbnails. onCreate reads the user_db_id and
 * servant_id extras and wires every button. onStart fills defaults for a new user and then calls
 * loadUser, which copies the stored row into any still-empty field and starts background thumbnail
 * loading. handleClick saves, cancels or asks to delete, and confirm and cancel end the activity
 * with a result intent carrying user_db_id. userDbId, userRank and servantDbId are shared by all
 * these paths, and child activities report back through onActivityResult keyed by request code.
 */
package gmin.app.reservations.hr2.free;

import app.data.AdBannerLoader;
import app.data.BackupDatabaseHelper;
import app.data.ConfigStore;
import app.data.ConfirmDialog;
import app.data.ContactsHelper;
import app.data.EventQuery;
import app.data.ItemPopups;
import app.data.PageQueries;
import app.data.AlarmDefaults;
import app.data.PanelAnimator;
import app.data.PermissionHelper;
import app.data.PhoneActions;
import app.data.PhotoThumbnails;
import app.data.PopupHelper2;
import app.data.ServantDao;
import app.data.ThemeUtils;
import app.data.TrialPeriods;
import app.data.CallLogHelper;
import NetworkState.DialogHelper;
import ui.PopupBuilder;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class CreateUserActivity extends Activity {

	/**
	 * Marker for a row that does not exist yet. It is static and only becomes -1 when onCreate
	 * runs, so every comparison against it relies on onCreate having assigned it before the intent
	 * extras are read.
	 */
	private static long NO_USER_ID;
	
	/**
	 * Shared helper opened in onCreate and closed in onDestroy; saving, deleting and loadUser also
	 * open their own short-lived BackupDatabaseHelper and close it when done.
	 */
	BackupDatabaseHelper dbHelper;
	ProgressDialog progressDialog;
	private String tableName;
	
	/**
	 * Settings snapshot read once in onCreate; its phone setting, trimmed and compared to "Y",
	 * gates contact removal and the SMS and phone actions.
	 */
	private ContentValues settingValues = null;
	ConfigStore appSettings;	
	private EditText firstNameEdit = null;
	private EditText lastNameEdit = null;
	private EditText callsignEdit = null;
	/**
	 * While true, focusing an empty callsign field opens the choice popup; the contacts choice
	 * clears it so its own programmatic focus does not reopen the popup, and losing focus sets it
	 * back to true.
	 */
	private boolean skipFocusPopup = true;
	
	private PanelAnimator sessionHelper;
	private AdView adView;

	private EditText emailEdit = null;
	private EditText notesEdit = null;
	private Button actionButton = null;

	/**
	 * Row id from the user_db_id extra; NO_USER_ID means a new user until the insert in
	 * handleClick replaces it with the new row id.
	 */
	private long userDbId;
	private String extraName;
	private String extraLastName;
	/**
	 * Value of the servant_id extra; it is only echoed back as servant_db_id in the result intents
	 * and is never written to the row.
	 */
	private long servantId;
	/**
	 * Servant shown on current_servant_button and saved with the row; -1 means none chosen yet,
	 * and onStart, loadUser and onActivityResult fill it from the row or the default.
	 */
	private long servantDbId = -1;
	/**
	 * Id of the linked device contact as stored in the join column; only values above 0 count as a
	 * linked contact, and -1 marks none.
	 */
	private int userRank = -1;
	
	/**
	 * Set when the camera is launched and cleared after its result, so a photo result is matched
	 * to the file created for that capture.
	 */
	String photoPath;
	Uri photoUri;


	/**
	 * arg1 carries the id of the chosen popup button; the callback always returns false.
	 */
	Handler.Callback popupCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			int selected;
			selected = message.arg1;
			if(selected == R.id.epm_callsign_button) {
				// Without the helper service the user gets the help dialog; otherwise its main
				// activity is started with the current theme index, and request code 21092 brings
				// a "cn" extra back into the callsign field.
				if(false == isHelperAppInstalled(activity)) {
					showLinkDialog(activity);
				}
				else {
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setClassName(getString(R.string.lib_hole_package),
							                getString(R.string.main_hole_class));
					intent.putExtra("thi", ThemeUtils.getThemeIndex(activity));
					startActivityForResult(intent, 21092);
				}
			}
			else if(selected == R.id.epm_contacts_button) {
				// The 30 ms delay lets the popup close before focus moves back to the callsign
				// field and the soft keyboard is shown; any exception there is ignored.
				final android.os.Handler handler1 = new android.os.Handler();
				handler1.postDelayed(new Runnable() {
					public void run() {
						try {
							// Cleared before requestFocus so the focus listener does not open the
							// popup again for this focus change.
							skipFocusPopup = false;
							EditText ce = (EditText) findViewById(R.id.ctt_callsign);
							ce.requestFocus();
							
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
						} 
						catch (Exception e) {
						}
					}
				}, 30);
			}
			return false;
		}
	};

	Handler.Callback servantCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			// obj holds the id of the item picked in ItemPopups; showServant both redraws the
			// button and stores the id in servantDbId.
			long new_slave_id = (long)message.obj;
			showServant(new_slave_id);
			return true;
		}
	};

	Handler.Callback deleteCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			int answer;
			answer = message.arg1;
	
			// Only the app_btn3 answer proceeds; every other answer leaves the row untouched.
			if(answer != R.id.app_btn3)
			{
				return false;
			}
	
			if(userDbId!=NO_USER_ID) {
					// Linked pages are removed first through the shared helper, before the row
					// itself is deleted with a separate helper.
					PageQueries.deletePage(userDbId, activity, dbHelper);
					
					SQLiteOpenHelper helper = new BackupDatabaseHelper(getApplicationContext());
					
					String [] whereArgs = { "" + userDbId };
					
					// The device contact is deleted only if the device can send SMS, the phone
					// setting is "Y", a contact is linked (userRank > 0) and arg2 is 1;
					// handleClick passes true to showConfirmDialog only when userRank > 0.
					if(true == PhoneActions.isSmsCapable(activity.getApplicationContext())) {
						if( settingValues.getAsString(getResources().getString(R.string.csv_with_phone_field))
		                        .trim().equals("Y") ) {
							if(userRank > 0 && message.arg2 == 1) {
								Activity wrk = activity;
								ContactsHelper.deleteContact(wrk, userRank);
							}
						}
					}
	
					// Deletes the user row by _ID, then below deletes rows of the callee table
					// whose slave-id column equals the same id.
					helper.getWritableDatabase().delete(tableName, BaseColumns._ID + " = ?" , whereArgs);
	
					// remove the rows linked to this user
					String iid = getApplicationContext().getResources().getString(R.string.csv_send_in_slave_id);
					String join_field = iid + " = ?";
					whereArgs[0] = "" + userDbId;
					String table3 = getApplicationContext().getResources().getString(R.string.csv_callee_table);
	
					helper.getWritableDatabase().delete(table3, join_field, whereArgs);
					helper.close();
					
					// Returning NO_USER_ID as user_db_id with RESULT_OK tells the caller the row
					// no longer exists.
					Intent intent = new Intent();
					intent.putExtra("user_db_id", NO_USER_ID);
					setResult(RESULT_OK, intent);
					finish();
			}
			
			return false;
		}
	};


	// Loads the user's photo thumbnails in the background.
	class LoadServantsTask extends AsyncTask<Void, Void, Integer> {
		
		/**
		 * Search text passed to loadThumbnails; loadUser builds it as the trimmed first name, a
		 * space and the trimmed last name, so "Ann" and "" give "Ann ".
		 */
		String searchText;
		long userId;
		
	    @Override
	    protected void onPreExecute() {
	    }

	    /**
	     * t is the search text and id the user row whose thumbnails are loaded.
	     */
	    public LoadServantsTask(String t, long id) {
	        searchText = t;
	        userId = id;
	    }

		@Override
		protected Integer doInBackground(Void... params) {
			return loadInBackground(params);
		}
		
	    /**
	     * Runs on the worker thread, so the progressor's visibility changes are posted to
	     * uiHandler: shown before loadThumbnails and hidden after it. Always returns 0, and no
	     * onPostExecute uses it.
	     */
	    protected Integer loadInBackground(Void... params) {
	    	uiHandler.post(new Runnable() {
		        @Override
		        public void run() {
		        	activity.findViewById(R.id.fcl_thumbnails_progressor)
	        				.setVisibility(View.VISIBLE);
		        }
		    });
	    	
	    	// Thumbnails are added to fcl_thumbnails_panel for userId, with progressDialog handed
	    	// over for progress display.
	    	PhotoThumbnails photoThumbnails = new PhotoThumbnails(activity, dbHelper);
	        photoThumbnails.loadThumbnails(uiHandler, progressDialog,
	        		(LinearLayout)findViewById(R.id.fcl_thumbnails_panel),
	        		userId, searchText);
	    	
	    	uiHandler.post(new Runnable() {
		        @Override
		        public void run() {
		        	activity.findViewById(R.id.fcl_thumbnails_progressor)
	        				.setVisibility(View.GONE);
		        }
		    });
	        
	        return 0;
	    }
	}


	/**
	 * Looks up the servant row; on null it returns without touching the button or servantDbId,
	 * otherwise it sets the icon, white text and the prefix joined directly to the name, e.g.
	 * prefix "A-" and name "Desk" give "A-Desk".
	 */
	private void showServant(long slaveRank) {
		
		ContentValues values = AlarmDefaults.getRowValues(slaveRank, activity, dbHelper);
		if(values == null)  return;
		
		Button btn = (Button) activity.findViewById(R.id.current_servant_button);
		btn.setBackgroundResource(AlarmDefaults.getIconResId(activity,
				values.getAsInteger(getString(R.string.csv_slave_icon)) ));
		btn.setTextColor(Color.WHITE);
		String name = values.getAsString(getString(R.string.csv_slave_prefix))
							+ values.getAsString(getString(R.string.csv_slave_name));
		btn.setText(name);
		
		// Stored only after the row was found, so servantDbId always names an existing servant
		// once set here.
		servantDbId = slaveRank;
	}
	

    /**
     *  @param activity
     */
	public static void showLinkDialog(Activity activity) {
        String title = "!";
        String msg = activity.getString(R.string.cuf_helpPhotoSay);
        String target = "http://www.helper-apps.example/apps/CallLogLib";
		// Shown by popupCallback when isHelperAppInstalled finds no matching service; the title is
		// a fixed "!".
		DialogHelper.showLinkDialog(activity, title, msg, target);
	}
	
	/**
	 * Kept as a field so anonymous listeners and runnables can reach the activity, since this
	 * inside them refers to the inner object.
	 */
	private final Activity activity = this;
	/**
	 * Created with the activity on the main thread, so runnables posted to it from
	 * LoadServantsTask run on the UI thread.
	 */
	final android.os.Handler uiHandler = new android.os.Handler();
	
	/**
	 * Dispatches on the clicked view id for confirm, cancel and delete, and always returns true.
	 */
	public boolean handleClick(View arg0) {
		

		Intent resultIntent = new Intent();

        if(arg0.getId() == R.id.ctt_confirm_button) {


	        // A save needs at least one trimmed name of two or more characters: first "A" with
	        // last "" returns without saving, while first "Al" passes.
	        if(firstNameEdit.getText().toString().trim().length() < 2
                    && lastNameEdit.getText().toString().trim().length() < 2)
	        {
	              return true;
	        }
        	
	        // Opened for this save and closed after the insert or update; the shared dbHelper is
	        // not used for the write.
	        BackupDatabaseHelper helper = new BackupDatabaseHelper(getApplicationContext());
			
	        ContentValues values = new ContentValues();
	        values.clear();
	
	        // Collects every form field, trimmed, under its column name; the contact join column
	        // is added later once userRank is final.
	        values.put(getResources().getString(R.string.csv_servant_user_id), servantDbId );
	        
	        values.put(getResources().getString(R.string.csv_first_name_field),
	        		firstNameEdit.getText().toString().trim());
	        values.put(getResources().getString(R.string.csv_last_name_field),
	        		lastNameEdit.getText().toString().trim());
	        values.put(getResources().getString(R.string.csv_lib_text_field),
	        		callsignEdit.getText().toString().trim());
	        
	        values.put(getResources().getString(R.string.csv_email_field),
	        		emailEdit.getText().toString().trim());
	        values.put(getResources().getString(R.string.csv_picture_uri_field),
	        		((EditText) findViewById(R.id.ctt_pic)).getText().toString().trim());
	        values.put(getResources().getString(R.string.csv_notes_field),
	        		notesEdit.getText().toString().trim());
	        
	        
		    if( ((CheckBox)findViewById(R.id.ctt_contacts_box)).isChecked() ) {
		
		    	// Because && binds tighter than ||, a contact is inserted for any new user, or for
		    	// an existing row whose userRank still equals NO_USER_ID (-1).
		    	if(userDbId != NO_USER_ID && userRank == NO_USER_ID || userDbId == NO_USER_ID) {
	    			// When requestPermissions returns true, handleClick returns before anything is
	    			// written, so nothing is saved on this click.
	    			if(true == PermissionHelper.requestPermissions(this,
	    					new android.os.Handler(), 1)) {
	    				return true;
	    			}
	    			// The id returned by insertContact becomes userRank and is stored in the join
	    			// column below.
	    			userRank = ContactsHelper.insertContact(activity,
	    					firstNameEdit.getText().toString().trim(), lastNameEdit.getText().toString().trim(),
	    					callsignEdit.getText().toString().trim(),
	    					emailEdit.getText().toString().trim(),
	    					((EditText)findViewById(R.id.ctt_pic)).getText().toString().trim());
		    	}
	   		}
		    else if(true == PhoneActions.isSmsCapable(activity.getApplicationContext())) {
				if( settingValues.getAsString(getResources().getString(R.string.csv_with_phone_field))
                        .trim().equals("Y") ) {
					if(userRank > 0) {
						if(true == PermissionHelper.requestPermissions(this,
								new android.os.Handler(), 1)) {
							return true;
						}
		    		ContactsHelper.deleteContact(activity, userRank);
		    		userRank = -1;
					}
				}
 	   		}
		    
			// Editing: the join column is written together with the other fields in one update,
			// and a linked contact is updated with the same values.
			if(userDbId != NO_USER_ID) {
				String [] whereArgs = { "" + userDbId };

		        values.put(getResources().getString(R.string.csv_contacts_join_field),
						userRank);

				if(userRank > 0) {
					ContactsHelper.updateContact(
							activity, userRank,
							firstNameEdit.getText().toString().trim(), lastNameEdit.getText().toString().trim(),
							callsignEdit.getText().toString().trim(),
			    	        emailEdit.getText().toString().trim(),
			    	        ((EditText)findViewById(R.id.ctt_pic)).getText().toString().trim()
							);
				}
				helper.getWritableDatabase().update(tableName, values, BaseColumns._ID + " = ?", whereArgs);
			} 
			else
			{
				// insertOrThrow throws on failure, so nothing after it runs and the activity stays
				// open; on success userDbId becomes the new row id.
				userDbId = helper.getWritableDatabase().insertOrThrow(tableName, null, values);

				String [] whereArgs = { "" + userDbId };
				values.clear();
                // The join column is written by a second update after the insert, because the
                // inserted values do not include it.
                values.put(getResources().getString(R.string.csv_contacts_join_field), userRank);

				helper.getWritableDatabase().update(tableName, values, BaseColumns._ID + " = ?", whereArgs);
				// Runs with the new id and the save helper, before that helper is closed.
				PageQueries.adoptOrphans(userDbId, activity, helper);
			}
			
			helper.close();
							
			// Names are returned untrimmed under their column names, and servant_db_id carries the
			// servant_id extra rather than servantDbId.
			resultIntent.putExtra("user_db_id", userDbId);
			resultIntent.putExtra(getApplicationContext().getResources().getString(R.string.csv_first_name_field),
				firstNameEdit.getText().toString() );
			resultIntent.putExtra(getApplicationContext().getResources().getString(R.string.csv_last_name_field),
					lastNameEdit.getText().toString() );
			resultIntent.putExtra("servant_db_id", servantId);
			
			setResult(RESULT_OK, resultIntent);
	        finish();
        }
		
		if(arg0.getId() == R.id.ctt_cancel_button) {	
			// An existing user is reported with RESULT_OK, its id and names; a new user cancels
			// with RESULT_CANCELED.
			if(userDbId != NO_USER_ID) {
				
				resultIntent.putExtra("user_db_id", userDbId);
				resultIntent.putExtra(getApplicationContext().getResources().getString(R.string.csv_first_name_field),
					firstNameEdit.getText().toString() );
				resultIntent.putExtra(getApplicationContext().getResources().getString(R.string.csv_last_name_field),
					lastNameEdit.getText().toString() );
				
				setResult(RESULT_OK, resultIntent);
			}
			else {
				setResult(RESULT_CANCELED, resultIntent);
			}
			resultIntent.putExtra("servant_db_id", servantId);
            finish();
		}
		
		
		// Delete is handled only for an existing row; the last argument to showConfirmDialog is
		// true only when a contact is linked.
		if( (arg0.getId() == R.id.fcl_delete_button) && userDbId != NO_USER_ID) {

        	if(userRank > 0) {
				ConfirmDialog.showConfirmDialog(arg0, "?", "", deleteCallback, true);
        	}
        	else {
				ConfirmDialog.showConfirmDialog(arg0, "?", "", deleteCallback, false);
        	}
		}
		
		return true;
	}
	
	public void showOptionsPopup(View anchor, final String title) {

		// Builds the contact-actions popup; the edit, remove, email and share panels are hidden
		// first and the rest depend on settings, device abilities and the row's field mask.
		PopupBuilder popup = new PopupBuilder();
		popup.inflate(activity, R.layout.popup_with_contacts);
		final View contentView = popup.getView();
		final PopupWindow popupWindow = popup.getPopupWindow();
        
		popup.setTitle(title);
		
		// hide at first.
		contentView.findViewById(R.id.epm_edit_panel).setVisibility(View.GONE);
		contentView.findViewById(R.id.epm_remove_panel).setVisibility(View.GONE);
		contentView.findViewById(R.id.epm_email_panel).setVisibility(View.GONE);
		contentView.findViewById(R.id.epm_share_panel).setVisibility(View.GONE);

		// Read fresh through ConfigStore.lookupValue, while the check further down uses the
		// settingValues snapshot from onCreate.
		boolean hasPhone = ConfigStore.lookupValue(activity, activity.getString(R.string.csv_with_phone_field))
				.trim().equals("Y");
		
		if(false == hasPhone || false == PhoneActions.isVoiceCapable(activity)) {
			contentView.findViewById(R.id.epm_phone_panel).setVisibility(View.GONE);
		}
		if(false == hasPhone || false == PhoneActions.isSmsCapable(activity)) {
			contentView.findViewById(R.id.epm_sms_panel).setVisibility(View.GONE);
		}
		
		// Bit value 1 of this mask gates SMS, phone and call-log actions, and bit value 2 decides
		// whether the email button gets a listener.
		int contactSettings = EventQuery.fieldMask(userDbId, activity, dbHelper);
		
		if( ( contactSettings & 2) != 0) {
			Button email = (Button) contentView.findViewById(R.id.epm_email_button);
			email.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handlePopupAction(v, popupWindow);
				}
    		});
		}
		else
		{			
			contentView.findViewById(R.id.epm_email_panel).setVisibility(View.GONE);
		}
		//
		if(!settingValues.getAsString(getResources().getString(R.string.csv_with_phone_field))
				.trim().equals("Y") ||
				( contactSettings & 1) == 0) {
			// E.g. a mask of 2, or a phone setting other than "Y", hides both SMS and phone panels
			// here.
			contentView.findViewById(R.id.epm_sms_panel).setVisibility(View.GONE);
			contentView.findViewById(R.id.epm_phone_panel).setVisibility(View.GONE);
		}
		else
		{
			Button sms = (Button) contentView.findViewById(R.id.epm_sms_button);
			sms.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handlePopupAction(v, popupWindow);
				}
    		});
			
			Button phone = (Button) contentView.findViewById(R.id.epm_phone_button);
			phone.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handlePopupAction(v, popupWindow);
				}
    		});
		}
		
		// call
		if(CallLogHelper.isEnabled(activity) && (contactSettings & 1) != 0) {
			
			// The call-log panel needs CallLogHelper enabled and bit value 1 set.
			contentView.findViewById(R.id.epm_calls_panel).setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.epm_calls_button).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handlePopupAction(v, popupWindow);
				}
    		});
		}
		else
		{
			contentView.findViewById(R.id.epm_calls_panel).setVisibility(View.GONE);
		}
		
		// With no SMS, phone or call-log panel visible the popup is never shown, e.g. a mask of 2
		// shows nothing.
		if(contentView.findViewById(R.id.epm_sms_panel).getVisibility() != View.VISIBLE
			&& contentView.findViewById(R.id.epm_phone_panel).getVisibility() != View.VISIBLE
			&& contentView.findViewById(R.id.epm_calls_panel).getVisibility() != View.VISIBLE
				) {

			return;
		}
		
		popup.show(activity, anchor, ThemeUtils.getThemeIndex(activity));
	}
	
	private void handlePopupAction(View actionView, PopupWindow popupWindow) {
		// Dismissed first so the popup is gone whichever action follows, including the paths that
		// do nothing.
		popupWindow.dismiss();
		
		switch(actionView.getId()) {
		case R.id.epm_phone_button:
		case R.id.epm_sms_button:
				// Loads the user row again; a missing row ends the action with nothing sent.
				ContentValues values = EventQuery.loadRow(userDbId, activity, dbHelper);
				if(values == null) break;
				
				// The address comes from the callsign column, trimmed.
				String address = (String) values.getAsString(
						getApplicationContext().getResources().getString(R.string.csv_lib_text_field)).trim();
				  
				String message = "";
				message = appSettings.getValue(activity.getString(R.string.csv_with_greeting_field));
	 			// The greeting template's three placeholders become the entries formatted at index
	 			// 0 and 1 and the configured from line.
	 			message = message
	 					.replace(activity.getString(R.string.csv_greeting_replace_1),
	 							EventQuery.formatEntry(activity, dbHelper, userDbId, 0))
	 					.replace(activity.getString(R.string.csv_greeting_replace_2),
	 							EventQuery.formatEntry(activity, dbHelper, userDbId, 1))
 						.replace(activity.getString(R.string.csv_greeting_replace_3),
 							appSettings.getValue(activity.getString(R.string.csv_from_line_field)));
   				
				if(actionView.getId() == R.id.epm_email_button) {
					address = (String) values.getAsString(activity.getString(R.string.csv_email_field)).trim();
					
					if(address.length() < 4)	break;
					
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
					intent.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
					intent.putExtra(Intent.EXTRA_TEXT, message);
					intent.setType("message/rfc822");
					activity.startActivity(Intent.createChooser(intent, getResources().getString(R.string.cuf_action_via)));
				}
				else if(actionView.getId() == R.id.epm_sms_button) {
					
					// Addresses shorter than 4 characters are skipped, e.g. "123" sends nothing.
					if(address.length() < 4)	break;
					PhoneActions.sendSms(activity, address, message);
				}
				else
				{
					// Reached for the phone button; the same length rule applies before dialing.
					if(address.length() < 4)	break;
					PhoneActions.dialNumber(activity, address);
				}
				break;

			case R.id.epm_calls_button:
			case R.id.epm_calls_panel:
					ContentValues values2 = EventQuery.loadRow(userDbId, activity, dbHelper);
					if(values2 == null)
						break;
				
					String phoneNumber = (String) values2.getAsString(
							getApplicationContext().getResources().getString(R.string.csv_lib_text_field)).trim();
					// Concatenating with "" turns a null first name into the text null, so the
					// last name is left off only when the first name is stored as an empty string.
					String contactName = "" + values2.getAsString(
							getString(R.string.csv_first_name_field));
					if(!contactName.isEmpty()) {
						contactName += " " + values2.getAsString(getString(R.string.csv_last_name_field));
					}
					
					CallLogHelper.openCallLog(activity,
							phoneNumber, contactName);
				break;

			default:
				
		}
	}
	
	/** 
	 *  Checks whether the helper app's service is installed.
	 */
	public static boolean isHelperAppInstalled(Context context) {
		Intent checkHelperApp = new Intent();
		checkHelperApp.setClassName(context.getString(R.string.lib_hole_package),
				                    context.getString(R.string.helper_service_class));
		PackageManager packageManager = context.getPackageManager();
		
		// The intent names one explicit service class, so the list is empty unless that service's
		// package is installed.
		List<ResolveInfo> resolveInfos = packageManager.queryIntentServices(checkHelperApp, 0);
		
		return resolveInfos.size() > 0;
	}
	

	private File createImageFile() throws IOException {
	    // Uses the app's own pictures folder, so no shared storage permission is needed for the
	    // capture file.
	    File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

		// remove earlier files from the pictures folder
		if(storageDir.isDirectory()) { 
			// Every file already in the folder is deleted first, leaving only the newest capture
			// there.
			File[] entries = storageDir.listFiles();
			for(File f : entries) {
				f.delete();
			}
		}
		// createTempFile inserts generated characters between "photo-" and ".jpg", so each capture
		// gets a fresh name.
		File image = File.createTempFile(
	        "photo-", ".jpg", storageDir);
	    // Remembered so onActivityResult can copy this exact file to the gallery.
	    photoPath = image.getAbsolutePath();
		return image;
	}

    /**
     * Reads one row by _ID and copies each column only into a field that is still empty, so text
     * the user typed or that onStart filled is kept.
     */
    private void loadUser(long id) {
    	
		BackupDatabaseHelper helper = new BackupDatabaseHelper(getApplicationContext());
		
		String [] columns = new String[] {
				BaseColumns._ID,
				getResources().getString(R.string.csv_servant_user_id),
				getResources().getString(R.string.csv_contacts_join_field),
				getResources().getString(R.string.csv_last_name_field),
				getResources().getString(R.string.csv_first_name_field),
				getResources().getString(R.string.csv_lib_text_field),
				getResources().getString(R.string.csv_email_field),	
				getResources().getString(R.string.csv_picture_uri_field),
				getResources().getString(R.string.csv_notes_field),
		};
		
		String where = BaseColumns._ID + " = ?";
		String [] whereArgs = new String[] {
				"" + id,
		};
		
		Cursor cursor = helper.getReadableDatabase().query(
				tableName, columns, where, whereArgs, null, null,
				null,	// order-by 
				null);	// limit
		
		if(cursor != null) {
			// moveToFirst on an empty result leaves the cursor after the last row, so the
			// isAfterLast check skips the whole fill when no row matches.
			cursor.moveToFirst();
			
			if(cursor != null && cursor.isAfterLast() != true){
				
				if(firstNameEdit.getText().toString().trim().length() == 0)
				{
					firstNameEdit.setText(cursor.getString(
						cursor.getColumnIndex(getResources().getString(R.string.csv_first_name_field))));
				}

				if(lastNameEdit.getText().toString().trim().length() == 0)
				{
					lastNameEdit.setText(cursor.getString(
						cursor.getColumnIndex(getResources().getString(R.string.csv_last_name_field))));
				}

				if(callsignEdit.getText().toString().trim().length() == 0)
				{
					callsignEdit.setText(cursor.getString(
							cursor.getColumnIndex(getResources().getString(R.string.csv_lib_text_field))));
				}

				if(emailEdit.getText().toString().trim().length() == 0)
				{
					emailEdit.setText(cursor.getString(
							cursor.getColumnIndex(getResources().getString(R.string.csv_email_field))));
				}
				
				if( ((EditText)findViewById(R.id.ctt_pic)).getText().toString().trim().length() == 0)
				{
					((EditText)findViewById(R.id.ctt_pic)).setText(cursor.getString(
							cursor.getColumnIndex(getResources().getString(R.string.csv_picture_uri_field))));
				}
				
				if(notesEdit.getText().toString().trim().length() == 0)
				{
					notesEdit.setText(cursor.getString(
							cursor.getColumnIndex(getResources().getString(R.string.csv_notes_field))));
				}
				
				// The join column decides the contacts box: checked only when the stored contact
				// id is above 0, and userRank takes that stored value.
				int contact_id = (int) cursor.getInt(
						cursor.getColumnIndex(getResources().getString(R.string.csv_contacts_join_field)));

				((CheckBox)findViewById(R.id.ctt_contacts_box)).setChecked(false);
				
				userRank = contact_id;
				if(userRank > 0)
					((CheckBox)findViewById(R.id.ctt_contacts_box)).setChecked(true);

				// A servant picked in this session wins over the stored one; the row's servant is
				// used only while servantDbId is still -1.
				if(servantDbId == -1) {
					servantDbId = cursor.getLong(
							cursor.getColumnIndex(getResources().getString(R.string.csv_servant_user_id)));
				}
				showServant(servantDbId);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		helper.close();
        // Thumbnail loading starts even when no row matched, using the current names as search
        // text.
        new LoadServantsTask(firstNameEdit.getText().toString().trim()
            + " " + lastNameEdit.getText().toString().trim(), id
        ).execute();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result from the helper app: when data is present, its "cn" extra becomes the callsign.
		if(requestCode == 21092) {
			if(data == null) {
				return;
			}
			if(data.hasExtra("cn") != true)	return;
			//
			callsignEdit.setText(data.getStringExtra("cn"));
		}
		else if( requestCode == getResources().getInteger(R.integer.cuf_take_photo_action_rank) ) {
			 // On success the captured file is copied to the gallery for this user and the URI
			 // permission granted before launch is revoked; failures are ignored.
			 if(resultCode == Activity.RESULT_OK) {
	    		    try {
	    		    	PhotoThumbnails photoThumbnails = new PhotoThumbnails(activity, dbHelper);
		    		 	photoThumbnails.copyPhotoToGallery(activity, userDbId, photoPath);
		    		 	
		    		 	getApplicationContext().revokeUriPermission(photoUri,
								  Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    		 	
	    		 	}
	    		 	catch(Exception e) {
	    		 		
	    		 	}
			 }
			 // Cleared whatever the result, so a later result cannot reuse this capture.
			 photoPath = null;
			 photoUri = null;
		}
		else if(requestCode == 21091) {
			
			// Request 21091 reloads the thumbnails on the calling thread with an empty search
			// text.
			try {
				PhotoThumbnails photoThumbnails = new PhotoThumbnails(activity, dbHelper);
				photoThumbnails.loadThumbnails(
						uiHandler, progressDialog, (LinearLayout)findViewById(R.id.fcl_thumbnails_panel),
						userDbId, "");
			}
			catch (Exception e) {
			}
		}
		else if(requestCode == getResources().getInteger(R.integer.cuf_notes_saveas_action_rank)
				&& resultCode == Activity.RESULT_OK) {
				
				// The text in "t" is used only when "dcn" names the notes column; it is posted so
				// it is set after the current result handling.
				if( data.getStringExtra("dcn").equals(activity.getString(R.string.csv_notes_field)) ) {
					final Intent data1 = data;
					new android.os.Handler().post(new Runnable() {
						@Override
						public void run() {
							((EditText)findViewById(R.id.ctt_notes)).setText(data1.getStringExtra("t"));
						}
					});								
				}
		}
        else {
    		// Any other request code, including the servant editor's, falls back to the default
    		// servant when none is chosen and redraws the servant button.
    		if(servantDbId == -1) {
				servantDbId = ServantDao.findDefaultServantId(getApplicationContext());
    		}
    		showServant(servantDbId);
        }
	}

	@Override
    public void onConfigurationChanged (Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before setContentView so the inflated form uses it.
		super.onCreate(savedInstanceState);  
		ThemeUtils.applyThemeWithDefault(activity);

		// requestWindowFeature has to run before setContentView, or the platform rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.create_user_form);
		// The banner is loaded only while TrialPeriods.isPromoDue returns false; otherwise its
		// container is hidden.
		if(!TrialPeriods.isPromoDue(activity)) {
			findViewById(R.id.lib_banner_container).setVisibility(View.VISIBLE);
			new AdBannerLoader().attachNonPersonalizedBanner( activity,
					((LinearLayout) findViewById(R.id.lib_banner_container)) );
		}
		else
		{
			findViewById(R.id.lib_banner_container).setVisibility(View.GONE);
		}
		
		photoPath = null;
		photoUri = null;
		
		// Settings, the shared helper and the progress dialog are created here, before any
		// listener below can use them.
		appSettings = new ConfigStore(getApplicationContext());
		settingValues = ConfigStore.readAll(getApplicationContext());	
		dbHelper = new BackupDatabaseHelper(activity);
		
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(activity.getString(R.string.cuf_progress_message));
		progressDialog.setCancelable(false);

	    firstNameEdit = (EditText)findViewById(R.id.ctt_first_name);
	    lastNameEdit = (EditText)findViewById(R.id.ctt_last_name); 
	    callsignEdit = (EditText)findViewById(R.id.ctt_callsign);
	    emailEdit = (EditText)findViewById(R.id.ctt_email);
	    notesEdit = (EditText)findViewById(R.id.ctt_notes);
	    actionButton = (Button) findViewById(R.id.current_servant_button);
	    
	    tableName = getApplicationContext().getResources().getString(R.string.csv_attached_table);

	    // Assigned before the extras are read so a missing user_db_id or servant_id defaults to
	    // -1.
	    NO_USER_ID = -1;
		userDbId = getIntent().getLongExtra("user_db_id", NO_USER_ID);
		extraName = "";	
		servantId = getIntent().getLongExtra("servant_id", NO_USER_ID);
		
		//
		findViewById(R.id.options_button).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			showOptionsPopup(v, "?");
    		}
    	 });
		//
		ImageButton icb = (ImageButton)findViewById(R.id.ctt_confirm_button);		
		icb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleClick(v);
			}
		});
		// A new user gets no delete button; only an existing row wires it to handleClick.
		if(userDbId == NO_USER_ID)	findViewById(R.id.fcl_delete_button).setVisibility(View.GONE);
		else
		{
			ImageButton idb = (ImageButton)findViewById(R.id.fcl_delete_button);		
			idb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {			    		
					handleClick(v);
					}
			});
		}
		//
		((ImageButton)findViewById(R.id.ctt_cancel_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleClick(v);
			}
		});
		
        // Choosing an item in the popup reaches servantCallback, which shows it and stores its id.
        actionButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		ItemPopups.showItemPopup(activity, v, dbHelper, servantCallback);
        	}
        });

		findViewById(R.id.ctt_take_photo).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
		    	// Without a camera the tap does nothing.
		    	if(!getPackageManager().hasSystemFeature(
		    			PackageManager.FEATURE_CAMERA)) {
		    		return;
		    	}
		    	
		    	// If a permission request is under way, the tap stops here;
		    	// onRequestPermissionsResult clicks this button again once the camera permission
		    	// is handled.
		    	if(true == PermissionHelper.requestPermissions(activity, new android.os.Handler(), 3)) {
					return;
				}
		    	
		    	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		    	File photoFile = null;
		    	try {
		    	    // A failed file creation leaves photoFile null, so the camera is not started.
		    	    photoFile = createImageFile();
		    	} catch (IOException ex) {
		    	    // Error occurred while creating the File
		    		ex.printStackTrace();
		    	}
		    	
		    	if (photoFile != null) {
		    		// The provider authority is the package name plus ".provider".
		    		photoUri = FileProvider.getUriForFile(activity,
				                  activity.getApplicationContext().getPackageName() + ".provider",
				                  photoFile);
		    		
		    		 // Every activity that can handle the capture intent is granted read and write
		    		 // access to the URI, since the chooser decides which one runs.
		    		 List<ResolveInfo> resInfoList =
		    	                activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		    	        for (ResolveInfo resolveInfo : resInfoList) {
		    	            String packageName = resolveInfo.activityInfo.packageName;
		    	            activity.grantUriPermission(packageName, photoUri,
		    	                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    	        }

		    		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		    	    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		    	    startActivityForResult(intent, getResources().getInteger(R.integer.cuf_take_photo_action_rank) );
		    	}
		    } 
		});
		
		((ImageButton)findViewById(R.id.current_servant_value_edit_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The servant editor's result comes back under fsa_result_code and reaches the
				// fallback branch of onActivityResult.
				Intent intent = new Intent(getApplicationContext(), UpdateServantActivity.class);
				intent.putExtra("servant_id", servantDbId);
				startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.fsa_result_code));
			}
		});
		
		((ImageButton)findViewById(R.id.fcl_erase_email_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Emailing needs a saved user and a typed address of at least two characters.
				if(userDbId == NO_USER_ID)	return;
				if( ((EditText)findViewById(R.id.ctt_email)).getText().toString().trim().length() < 2)
					return;

				String email_to = ((EditText)findViewById(R.id.ctt_email)).getText().toString().trim();					
				String address = email_to;
				// Builds the same greeting text as the popup actions and offers it through an
				// email chooser.
				String message = appSettings.getValue(activity.getString(R.string.csv_with_greeting_field));
	 			message = message
	 					.replace(activity.getString(R.string.csv_greeting_replace_1),
	 							EventQuery.formatEntry(activity, dbHelper, userDbId, 0))
	 					.replace(activity.getString(R.string.csv_greeting_replace_2),
	 							EventQuery.formatEntry(activity, dbHelper, userDbId, 1))
	 					.replace(activity.getString(R.string.csv_greeting_replace_3),
	 							appSettings.getValue(activity.getString(R.string.csv_from_line_field)));
	
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
				intent.putExtra(Intent.EXTRA_SUBJECT, "... ?");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				intent.setType("message/rfc822");
				activity.startActivity(Intent.createChooser(intent, getResources().getString(R.string.cuf_action_via)));
			}
		});

		((ImageView)findViewById(R.id.fcl_erase_search_button2)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands the trimmed notes text to SearchTextAct under the "tx" extra.
				Intent intent = new Intent(getApplicationContext(), SearchTextAct.class);
				intent.putExtra("tx", ((EditText) findViewById(R.id.ctt_notes)).getText().toString().trim() );
				startActivity(intent);
		    	
			}
		});
		
		((ImageView)findViewById(R.id.fcl_insert_line_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((EditText) findViewById(R.id.ctt_notes)).append("\n------\n");
			}
		});
		
		((ImageView)findViewById(R.id.fcl_insert_date_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The stamp uses the device's date and time formats and appends text such as " *
				// <date>  <time> *  " to the notes.
				DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
				DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
				
				((EditText) findViewById(R.id.ctt_notes)).append(
						" * " + dateFormat.format(new Date()) + "  " + timeFormat.format(new Date())
						+ " *  ");
			}
		});
		
		// an empty callsign field offers the helper app or contacts on focus
		callsignEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				// The popup opens only when the field gains focus while skipFocusPopup is true and
				// the field is empty; any other focus change resets skipFocusPopup to true.
				if(arg1 && skipFocusPopup)	{
					EditText et = (EditText) arg0;
					
					// The keyboard is hidden first so the popup offering the helper app or
					// contacts is not covered.
					if(et.getText().toString() == null || et.getText().toString().isEmpty() == true) {
						ThemeUtils.hideKeyboard(activity, arg0);
						
				    	PopupHelper2.showPopupMenu(activity, popupCallback, R.layout.epm_callsign_part,
				    			new int[] { R.id.epm_callsign_button, R.id.epm_contacts_button },
				    			getString(R.string.cuf_callsign_qna), callsignEdit);
					}
				}
				else {
					skipFocusPopup = true;
				}
			}
		});

		// Animations are set up last, after the layout and listeners exist.
		sessionHelper = new PanelAnimator();
    	sessionHelper.setupAnimations(activity);
	}

	@Override
	protected void onDestroy() {
		// Hides the dialog and closes the shared helper before the activity is destroyed.
		if(progressDialog != null)
			progressDialog.hide();

		if (adView != null) {
			adView.destroy();
		}
		
		if(dbHelper != null)
			dbHelper.close();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
		// A result of 0 with CAMERA among the permissions clicks the photo button again, so the
		// capture continues without another tap; a contacts permission does not repeat the save.
		if(0==PermissionHelper.handlePermissionResult(this,
				new android.os.Handler(), requestCode, permissions, grantResults)
				) {
			for(String p : permissions) {
				if( p.equals("android.permission.CAMERA") ) {
					findViewById(R.id.ctt_take_photo).callOnClick();
				}
			}
		}
    }

    @Override	
	protected void onResume() {
		
		super.onResume();
		// Hides any progress dialog still showing when the activity returns to the foreground.
		if(progressDialog != null)
			progressDialog.hide();

		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	protected void onStart() {
		// Runs every time the activity becomes visible again, including after child activities, so
		// loadUser refills empty fields and restarts thumbnail loading each time.
		super.onStart();
		
		if(userDbId == NO_USER_ID) {
			(findViewById(R.id.fcl_delete_button)).setEnabled(false);
			// get name for new user.
			  try {
				   // A new user's callsign comes from the intent extra keyed by the callsign
				   // column name, only while the field is empty.
				   if(callsignEdit.getText().toString().trim().length() == 0) {
					   extraName = getIntent().getStringExtra(getApplicationContext().getResources().getString(R.string.csv_lib_text_field));
				   		callsignEdit.setText(extraName);
				   }
			  }
			  catch(Exception e) { }
	
			  try {
				   if(firstNameEdit.getText().toString().trim().length() == 0
				     && lastNameEdit.getText().toString().trim().length() == 0) {
					   // Both name fields get the same last-name extra, only while both are empty;
					   // failures in either step are ignored.
					   extraLastName = getIntent().getStringExtra(getApplicationContext().getResources().getString(R.string.csv_last_name_field));
					   firstNameEdit.setText(extraLastName);
					   lastNameEdit.setText(extraLastName);
				   }
			  }
			  catch(Exception e) { }
	
				// With no servant chosen the default is looked up; if none exists the activity
				// finishes without calling setResult, so the caller gets RESULT_CANCELED.
				if(servantDbId == -1) {
					servantDbId = ServantDao.findDefaultServantId(getApplicationContext());
					if(servantDbId == -1) {
						finish();
						return;
					}
					showServant(servantDbId);
				}
		}
		// Also runs for a new user; when no row matches, only the thumbnail task does any work.
		loadUser(userDbId);
	}
	
}
