/*
 * Shows the stored customers as a list of rows filtered by the search box, and either opens a
 * per-customer action popup or, in pick mode, returns the tapped customer's id to the caller.
 * populateList rebuilds every row from RecordQueries.listRecordNames each time the search text
 * changes, and also on start, resume, configuration change and after a child activity returns. In
 * normal mode, tapping a row stores its CustomerChip in selectedItem. showCustomerItemMenuPopup
 * and handleMenuAction then read selectedItem to decide which buttons to show and which customer
 * to act on. The database helper is created in onCreate and closed in onDestroy, so all these
 * paths share it for the activity's lifetime.
 */
package gmin.app.reservations.hr2.free;

import app.data.BackupDatabaseHelper;
import app.data.CallLogHelper;
import app.data.ConfigStore;
import app.data.EventQuery;
import app.data.AlarmDefaults;
import app.data.PanelAnimator;
import app.data.PermissionHelper;
import app.data.PhoneActions;
import app.data.RecordQueries;
import app.data.ThemeUtils;

import ui.PopupBuilder;
import NetworkState.ScreenUtils;

import widget.CustomerChip;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.reservations.hr2.free.srch2.SearchRsv_v2;
import gmin.app.reservations.hr2.free.timeline.ActTimeLine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class CustomersActivity extends Activity {
	
	/**
	 * Every query in this class is passed this helper, so it must stay open until onDestroy.
	 */
	private BackupDatabaseHelper dbHelper=null;
	private ConfigStore settingsStore=null;
	private Handler handler=null;
	
	// customer rows, '|'-separated, id first
	String[] customerRows = null;

	/**
	 * Parent of the generated customer rows; populateList clears and refills it on every call.
	 */
	LinearLayout listContainer = null;
	AutoCompleteTextView searchInput = null; 
	Activity activity = this; 

	/**
	 * Set from the "ppm" extra; when true, rows hand back their id instead of opening the action
	 * menu.
	 */
	private boolean pickMode = false;

	/**
	 * Chip of the last row tapped in normal mode; the popup and handleMenuAction read its
	 * customerId, so a row tap must come first.
	 */
	CustomerChip selectedItem = null;
	/**
	 * Filled once from ConfigStore.readAll in onCreate; the popup's second phone-option check
	 * reads it, while the first queries ConfigStore directly.
	 */
	static ContentValues settings = null;
	private PanelAnimator startupHelper;
	private final int requestCode = 12934;

	/**
	 * Runs when any child activity returns (create, edit or timeline) and rebuilds the list
	 * unfiltered so changes appear; the request code is not checked.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// The catch absorbs the case where the layout has no progress bar and findViewById returns
		// null.
		try {
			findViewById(R.id.topLevelProgressBar).setVisibility(View.GONE);
		} catch (Exception e) {
		}

		EventQuery.reserve(activity, dbHelper);

		populateList("");
	}
	
	/**
	 * Rebuilds with the current trimmed search text so the row minimum width follows the new
	 * screen width.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		TextView edittextSearch=searchInput;
		String searchText="";
		if (edittextSearch!=null && edittextSearch.getEditableText().toString()!=null) {
			searchText=edittextSearch.getEditableText().toString().trim();
		}
		populateList(searchText);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ThemeUtils.applyThemeWithDefault(activity);
		
		Intent thisi = getIntent();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.actcustomers);

		// Pick mode is read only when the extra is present; it also hides the phone-contacts
		// button, which then gets no listener below.
		if (thisi !=null && thisi.hasExtra("ppm")) {
			pickMode=thisi.getBooleanExtra("ppm", false);
			findViewById(R.id.ibtnPhoneContact).setVisibility(View.GONE);
		}
		
		dbHelper = new BackupDatabaseHelper(getApplicationContext());
		settingsStore=new ConfigStore(getApplicationContext());
		settings=ConfigStore.readAll(getApplicationContext());

		setTitle(getApplicationContext().getResources().getString(R.string.label_actCustomers));
		this.handler = new Handler();

		listContainer = (LinearLayout) findViewById(R.id.advancedContainer);
		searchInput = (AutoCompleteTextView) findViewById(R.id.etSearchEntry);
		searchInput.setHint(getApplicationContext().getResources().getString(R.string.label_hlp_custsearch));

		// register events
		
		// register search editbox events
		
 		searchInput.addTextChangedListener(new TextWatcher() {
		    @Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    @Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
 	    	   populateList(""+s);
		    }
		    @Override
			public void afterTextChanged(Editable s) {
		    }
	  	});
		
		ImageButton addCustomer = (ImageButton) findViewById(R.id.btnAddItem);
		addCustomer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// start create user activity
				Intent emptyUserIntent = new Intent(getApplicationContext(),CreateUserActivity.class);
				// An id of -1 opens the create screen empty; its result reaches onActivityResult,
				// which refreshes the list.
				emptyUserIntent.putExtra("user_db_id", -1);
				startActivityForResult(
						emptyUserIntent,
						getApplicationContext().getResources().getInteger(
								R.integer.editcustomer_activity));
			}
		});
		
		if (!pickMode) {
			
			findViewById(R.id.ibtnPhoneContact).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// start Phone contacts list activity
					Intent phoneContacts = new Intent(getApplicationContext(), PhoneContactsListAct.class);
					startActivity(phoneContacts);
					
				}
			});
		}
		
		this.startupHelper = new PanelAnimator();
		startupHelper.setupAnimations(this.activity);
	}

	/**
	 * Clears the container and adds one row per record whose id parses to a non-negative number
	 * and whose field 1, 2 or 3, lowercased, contains the filter. For example, filter "Al" with
	 * record "7|Alba|Reed|VIP|3" builds the pattern ".*\Qal\E.*", which matches "alba", so a row
	 * reading "Alba Reed  /  VIP" is added.
	 */
	private void populateList(String filterByName) {

		LinearLayout.LayoutParams rightItemParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		rightItemParams.setMargins(0, 0, 0, 0);

		LinearLayout.LayoutParams leftItemParams = new LinearLayout.LayoutParams(
				getResources()
						.getDimensionPixelSize(R.dimen.divColor_btnWidth),
				getResources().getDimensionPixelSize(R.dimen.divColor_btnHeight));
		leftItemParams.setMargins(getResources().getDimensionPixelSize(
				R.dimen.divColor_leftMargin), 0, getResources()
				.getDimensionPixelSize(R.dimen.divColor_left_btnWidth), 0);
		leftItemParams.gravity = Gravity.CENTER_VERTICAL;
		// Maps a number parsed from a record's fifth field to the drawable used as that row's
		// color icon.
		HashMap<java.lang.Long, java.lang.Integer> uidResIds = AlarmDefaults
				.mapIconIds(activity, this.dbHelper);

		final int customerTextColor = ThemeUtils.getThemeColor(activity, R.attr.cusNameColor);

		this.customerRows = RecordQueries.listRecordNames(this.getApplicationContext(),	this.dbHelper);
		this.listContainer.removeAllViews();

		if (customerRows != null) {

			// With ".*" every record passes the name test.
			String patternString = ".*";
			if (filterByName != "") {
				// Quoting makes characters such as "." or "+" in the typed text match literally
				// rather than as regex syntax.
				patternString = ".*" + Pattern.quote(filterByName.toLowerCase()) + ".*";
			}
			// Screen width minus twice the margin; it is used as the row minimum width only when
			// above 100 pixels.
			int availableTextWidth = ScreenUtils.getScreenWidth(activity) - getResources().getDimensionPixelSize(R.dimen.vwDivMargin) * 2;
					
			for (String customer : this.customerRows) {

				// The bracketed pipe splits on a literal '|'; a bare "|" would be regex
				// alternation and split between every character.
				String[] custDetails = customer.split("[|]");

				// Records with fewer than four fields are skipped, so fields 0 to 3 can be read
				// below without bounds checks.
				if (custDetails.length >= 4) {

					long customerId = -1;

					try {
	
						// A non-numeric id leaves the value at -1, which the filter test below
						// rejects.
						customerId = Long.parseLong(custDetails[0]);

					} catch (Exception e) {}

					if ((customerId >= 0)	&& ((custDetails[1].toLowerCase().matches(patternString)) || (custDetails[2].toLowerCase().matches(patternString)) || (custDetails[3].toLowerCase().matches(patternString)))) {
						
						
						View colorIcon = new View(activity);
						colorIcon.setClickable(false);
						// A missing fifth field or an unmapped key throws here, and the icon is
						// left without a background.
						try {
							colorIcon.setBackgroundResource(uidResIds.get(Long.parseLong(custDetails[4].trim())));
						} catch ( Exception ee) {
						}
		
						final LinearLayout rowLayout = new LinearLayout(activity);
						rowLayout.setOrientation(LinearLayout.HORIZONTAL);
						
						rowLayout.setBackgroundResource(ThemeUtils.getThemeResId(activity, R.attr.smallItemSelectedShadowBg));

						// In normal mode the row listener finds the row's CustomerChip child and
						// opens the popup for it.
						if (!this.pickMode) {
							rowLayout.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {

									for (int i = 0; i < rowLayout.getChildCount(); i++) {
										if (rowLayout.getChildAt(i) instanceof CustomerChip) {

											selectedItem = (CustomerChip) rowLayout.getChildAt(i);
											showCustomerItemMenuPopup(selectedItem);
											break;
										}
									}
								}
							});
						} else	{
							// The id is copied into a final local so the listener can capture it;
							// a tap returns it as "pid" with RESULT_OK and closes the activity.
							final long finalId = customerId;

							rowLayout.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {

									Intent resultIntent = new Intent();
									resultIntent.putExtra("pid", finalId);
									setResult(Activity.RESULT_OK, resultIntent);		
									finish();				
								}
							});
						}
						rowLayout.setPadding(
								activity.getResources().getDimensionPixelSize(R.dimen.actcustomers_item_hpad),
								activity.getResources().getDimensionPixelSize(R.dimen.actcustomers_item_hpad),
								activity.getResources().getDimensionPixelSize(R.dimen.actcustomers_item_hpad),
								activity.getResources().getDimensionPixelSize(R.dimen.actcustomers_item_hpad));

						rowLayout.addView(colorIcon, leftItemParams);

						// The display text is fields 1 and 2, followed by " / " and field 3 when
						// field 3 is not blank.
						String initials = custDetails[1] + " " + custDetails[2];
						
						if (custDetails.length > 3 && !custDetails[3].trim().isEmpty()) {

							initials += "  /  " + custDetails[3];
						}

						CustomerChip cuName = new CustomerChip(getApplicationContext(), customerId);

						ThemeUtils.applyTextStyle(activity, cuName,	2131755481);

						cuName.setTextColor(customerTextColor);
						cuName.setSingleLine(true);
						cuName.setGravity(Gravity.CENTER_VERTICAL);

						cuName.setText(initials);
						// This call must follow setText, because highlightMatches reads the text
						// back from the chip.
						highlightMatches(cuName);

						cuName.setContentDescription("cu_"+custDetails[0]);

						cuName.setPadding(	activity.getResources().getDimensionPixelSize(R.dimen.divColor_leftMargin),
								activity.getResources().getDimensionPixelSize(R.dimen.actcustomers_item_hpad),
								activity.getResources().getDimensionPixelSize(R.dimen.actcustomers_item_hpad),
								activity.getResources().getDimensionPixelSize(R.dimen.actcustomers_item_hpad));

						// add name
						if (availableTextWidth > 100) {

							rowLayout.setMinimumWidth(availableTextWidth);
						}

						rowLayout.addView(cuName);
						
						listContainer.addView(rowLayout, rightItemParams);
					}
				}
			}
		}

		this.listContainer.invalidate();
	}

	/**
	 * Colors every case-insensitive occurrence of the search-box text in the view's text. A term
	 * with fewer than two non-blank characters leaves the text unchanged. After each hit the
	 * search resumes one character later, so overlapping hits are all colored; for example, "aa"
	 * in "aaa" is found at 0 and 1.
	 */
	private void highlightMatches(TextView tv) {

		Spannable spannableMessage = new SpannableString(tv.getText());
		// The raw untrimmed text is used for matching, so a trailing space typed in the box must
		// also appear in the name.
		String term = ((AutoCompleteTextView) findViewById(R.id.etSearchEntry)).getText().toString();

		if ((term != null) && (!term.isEmpty())) {

			int textSelectionColor = ThemeUtils.getThemeColor(activity, R.attr.textBoxHighlightColor);

			if(term.trim().length()>=2) {

				ArrayList<Integer> strPositions = new ArrayList<Integer>();

				strPositions.clear();

				int ofs = 0, id = 0, count = 0;

				while (ofs < tv.getText().length()) {

					id = tv.getText().toString().toLowerCase().indexOf(term.toLowerCase(), ofs);

					if (id >= 0) {

						strPositions.add(count, new Integer(id));

						spannableMessage.setSpan(
								new ForegroundColorSpan(textSelectionColor),
								id, id + term.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						ofs = id + 1;
						count++;
					} else {

						// When no further hit is found, the offset jumps to the end and the loop
						// stops.
						ofs = tv.getText().length();
					}
				}

				tv.setText(spannableMessage);
			}
		}
	}

	/**
	 * These constants are the popup buttons' view ids, which lets handleMenuAction switch on the
	 * clicked view's id.
	 */
	final private int MENUACTION_TABRESERVATIONS 	= R.id.btnSearchRsv;
	final private int MENUACTION_TIMELINE 			= R.id.btnCustomerHistory;
	final private int MENUACTION_PENCIL			= R.id.btnEditUser;
	final private int MENUACTION_PHONECALL 			= R.id.btnPhoneCust;
	final private int MENUACTION_SENDSMS 			= R.id.btnMMS;
	final private int MENUACTION_SENDEMAIL 			= R.id.btnEmail;
	final private int MENUACTION_CALLLOG 			= R.id.btnCallHistoryEntry;
	final private int MENUACTION_SMSLOG 			= R.id.btnSmsHistoryEntry;

	/**
	 * Runs the action of the clicked popup button against selectedItem's customer. It always
	 * returns true, including the early exits taken when the record or a contact field is missing.
	 */
	public boolean handleMenuAction(View v) {
		
		switch (v.getId())	{
		case MENUACTION_TABRESERVATIONS: {
			// open Reservations search tab ....
			Intent theIntent = new Intent(
					getApplicationContext(), SearchRsv_v2.class);
			theIntent.putExtra("cid",selectedItem.customerId);
			startActivity(theIntent);
			break;
		}
		case MENUACTION_TIMELINE: {
			Intent timelineIntent = new Intent(activity, ActTimeLine.class);
			
			// put person id and start activity

			timelineIntent.putExtra("pi", new Long(selectedItem.customerId));
			// The timeline is started for a result, so returning from it refreshes the list
			// through onActivityResult.
			startActivityForResult(timelineIntent, 19492);
			break;
		}
		case MENUACTION_PENCIL: {
			// start create user activity
			Intent emptyUserIntent = new Intent(getApplicationContext(),
					CreateUserActivity.class);

			emptyUserIntent.putExtra("user_db_id", selectedItem.customerId);
			startActivityForResult(
					emptyUserIntent,
					getApplicationContext().getResources().getInteger(
							R.integer.editcustomer_activity));

			break;
		}
		case MENUACTION_PHONECALL:
		case MENUACTION_SENDEMAIL:
		case MENUACTION_SENDSMS: {
			// If no record is found for the customer, the action does nothing.
			ContentValues details = EventQuery.loadRow(selectedItem.customerId, activity, dbHelper);
			if (details == null) return true;
			
			// The mobile number is looked up using a label string as the ContentValues key; the
			// trim fails if that key is absent.
			String contactNo=details.getAsString(getApplicationContext().getResources().getString(R.string.label_custmobile)).trim();

			String theMsg=ConfigStore.lookupValue(activity, activity.getString(R.string.config_smsTxt));

			// The three placeholders in the configured message are replaced in turn with the
			// customer's first name, last name and configured name; placeholders absent from the
			// text are left alone.
			theMsg=theMsg.replace(
					activity.getString(R.string.label_hlpSms_Date), 
					EventQuery.formatEntry(activity, dbHelper, selectedItem.customerId,0));			
			theMsg=theMsg.replace(
					activity.getString(R.string.label_hlpSms_Time), 
					EventQuery.formatEntry(activity, dbHelper, selectedItem.customerId,1));
			theMsg=theMsg.replace(
					activity.getString(R.string.label_hlpSms_CualtorName), 
					ConfigStore.lookupValue(activity, activity.getString(R.string.config_geRsvMail)));

			if (v.getId() == MENUACTION_SENDEMAIL) {

				String mailTo=details.getAsString(activity.getString(R.string.label_custemail)).trim();
				
				// An address shorter than four characters is treated as absent and no mail is
				// composed.
				if (mailTo.length()<4) return true;

				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mailTo});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, " ... ?");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,theMsg);
				emailIntent.setType("message/rfc822");
				Intent whichAppChooser = Intent.createChooser(emailIntent, getResources().getString(R.string.which_application_mail_prompt));
				startActivity(whichAppChooser);
				break;
			}

			// SMS returns right after sending so it never falls through to the dialing step below.
			if (v.getId() == MENUACTION_SENDSMS) {

				if (contactNo.length()<4) return true;

				PhoneActions.sendSms(CustomersActivity.this,  contactNo, theMsg);
				return true;
			}

			// Only the phone-call button reaches here; like SMS, it needs a number of at least
			// four characters.
			if (contactNo.length()<4) return true;

			PhoneActions.dialNumber(CustomersActivity.this,contactNo);
			break;
		}
		// Both log buttons pass the same number and display name to CallLogHelper.openCallLog.
		case MENUACTION_CALLLOG: 
		case MENUACTION_SMSLOG: {
			ContentValues details = EventQuery.loadRow(selectedItem.customerId, activity, dbHelper);
			if (details == null) return true;
		
			String contactNo=details.getAsString(getApplicationContext().getResources().getString(R.string.label_custmobile)).trim();
			
			String custName=""+details.getAsString(this.getString(R.string.label_custnamesurname));
			// The last name is appended only when the first-name string is non-empty.
			if (!custName.isEmpty()) {
				custName+=" "+details.getAsString(this.getString(R.string.label_custnamelastname));
			}
			CallLogHelper.openCallLog(activity, contactNo, custName);
			
		}
		}
		
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	
		// Same refresh as onConfigurationChanged, preceded by EventQuery.reserve, as in onStart
		// and onActivityResult.
		EventQuery.reserve(activity, dbHelper);
		
		TextView edittextSearch=searchInput;
		String searchText="";
		if (edittextSearch!=null && edittextSearch.getEditableText().toString()!=null) {
			searchText=edittextSearch.getEditableText().toString().trim();
		}

		populateList(searchText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		try {
			findViewById(R.id.topLevelProgressBar).setVisibility(View.GONE);
		} catch (Exception e) {
		}
		EventQuery.reserve(activity, dbHelper);
		populateList("");
	}

	@Override
	protected void onStop() {
		super.onStop();
    }
	  	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the helper opened in onCreate; nothing in this class uses it afterwards.
		this.dbHelper.close();
	}
	  	

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
		int resultHandled = PermissionHelper.handlePermissionResult(this,
				new Handler(), requestCode, permissions, grantResults);

		// When PermissionHelper returns 0 and a row was chosen, performClick is invoked on that
		// chip.
		if (resultHandled == 0 && this.selectedItem != null) {

			this.selectedItem.performClick();
		}
	}
	
	/**
	 * Builds the popup for the given chip, titled with its text. Every visible button dismisses
	 * the popup before passing itself to handleMenuAction. Call and SMS entries need the phone
	 * option set to "Y", device support and a phone number; the e-mail entry needs an e-mail
	 * address.
	 */
	public void showCustomerItemMenuPopup(View v) {

		TextView itemText = (TextView) v;
		PopupBuilder uiHelper = new PopupBuilder();
		final Activity act = activity;

		uiHelper.inflate(activity, R.layout.actcustomers_options);
		View menuContent = uiHelper.getView();
		final PopupWindow actPopup = uiHelper.getPopupWindow();
		uiHelper.setTitle(itemText.getText().toString());

		menuContent.findViewById(R.id.btnEditUser).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					actPopup.dismiss();
					handleMenuAction(v);
				}
		});
		
		menuContent.findViewById(R.id.btnSearchRsv).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
	
					actPopup.dismiss();
					handleMenuAction(v);
			}
		});

		menuContent.findViewById(2131296994).setVisibility(View.VISIBLE);
		View viewTimeLine = menuContent.findViewById(R.id.btnCustomerHistory);
		viewTimeLine.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				actPopup.dismiss();
				handleMenuAction(v);
			}
		});

		
		// The phone option is read from ConfigStore here and from the static settings below; both
		// must be "Y" for call and SMS to stay visible.
		final boolean isPhoneUsed=ConfigStore.lookupValue(act, act.getString(R.string.config_operatePhones)).trim().equals("Y");

		if (!isPhoneUsed || !PhoneActions.isVoiceCapable(activity))	{ 
			menuContent.findViewById(2131296459).setVisibility(View.GONE);
		}

		if (!isPhoneUsed || !PhoneActions.isSmsCapable(activity))	{ 
			menuContent.findViewById(2131297033).setVisibility(View.GONE);
		}

		// bit 0: phone number present, bit 1: e-mail present
		int fieldsPresence = EventQuery.fieldMask(this.selectedItem.customerId, activity, dbHelper);
		if ((fieldsPresence & 2)==0) {
			menuContent.findViewById(2131296576).setVisibility(View.GONE );
		} else {
			((Button)menuContent.findViewById(R.id.btnEmail)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
		
					actPopup.dismiss();
					handleMenuAction(v);
					
                }
			});
		} 
		
		// Example: a mask of 2 (e-mail only) hides the call and SMS entries but keeps e-mail.
		if (!((settings.getAsString(getResources().getString(R.string.config_operatePhones)).trim().equals("Y"))
			  &&	((fieldsPresence & 1)!=0)
			   )) {
	        menuContent.findViewById(2131297033).setVisibility(View.GONE);
			menuContent.findViewById(2131296459).setVisibility(View.GONE );
		} else {
			((Button)menuContent.findViewById(R.id.btnMMS)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
		
					actPopup.dismiss();
					handleMenuAction(v);
					
				}
			});

			((Button)menuContent.findViewById(R.id.btnPhoneCust)).setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v) {
		
					actPopup.dismiss();
					handleMenuAction(v);
				}
			});
		}
		// The log entries depend on CallLogHelper.isEnabled and on the customer having a phone
		// number.
		if (CallLogHelper.isEnabled(activity) && ((fieldsPresence & 1)!=0)) {
				
			menuContent.findViewById(R.id.btnSmsHistoryEntry).setVisibility(View.VISIBLE);
			menuContent.findViewById(R.id.btnCallHistoryEntry).setOnClickListener(new OnClickListener() {
					
				@Override
				public void onClick(View v) {
			
						actPopup.dismiss();
						handleMenuAction(v);
					}
			});
		} else {
				
			menuContent.findViewById(R.id.btnSmsHistoryEntry).setVisibility(View.GONE);
		}
	// The popup is anchored to the tapped chip and styled with the current theme index.
	uiHelper.show(activity, itemText, ThemeUtils.getThemeIndex(activity));
	}
}
