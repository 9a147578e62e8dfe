/*
 * Shows history records in a list with sorting, text filtering, a detail panel and deletion of
 * selected rows. reloadList asks PageDao.queryRecent for records in the current sortMode and
 * displayMode. It drops those that lack filterText in every searched column, turns each remaining
 * record into a HistoryItem with a shortened text, and installs a new HistoryAdapter. showDetail
 * fills and fades in the detail panel, whose edit button opens ActEditHistoryEntry. The list
 * reloads in onResume and after a filter change, a new sort choice, a confirmed delete, or an edit
 * that returns RESULT_OK; the chosen sort mode is kept in the app's private SharedPreferences.
 */
package gmin.app.reservations.hr2.free.history;

import NetworkState.ScreenUtils;

import app.data.BackupDatabaseHelper;
import app.data.ConfirmDialog;
import app.data.EventQuery;
import app.data.PageDao;
import app.data.PendingRecord;
import app.data.PopupHelper2;
import app.data.RecordLoader;
import app.data.ThemeUtils;
import app.data.TimeFormat;

import app.history.DetailLoader;
import app.history.HistoryAdapter;
import app.history.HistoryItem;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.hr2.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class ActHistoryLog extends Activity
{	
    
    
    
	/**
	 * Request code for ActEditHistoryEntry; onActivityResult reloads only for this code.
	 */
	private final int requestCode =  6895;
	
	
	private Activity activit = this;
	

	private BackupDatabaseHelper dbHelper;
	private Handler handler;
	
	
	/**
	 * Null or empty means no filtering; afterTextChanged sets it to "" for input shorter than two
	 * characters.
	 */
	private String filterText = null;
	private boolean searchEnabled = false;
	
	/**
	 * Values 1 to 5, set by menuCallback and stored under gpref_HISTORY_SORT; 3 is used when
	 * nothing is stored.
	 */
	private int sortMode = 3;
	
	
	/**
	 * Passed unchanged to PageDao.queryRecent; the "md" launch extra overrides the default 3.
	 */
	private int displayMode = 3;
	
	
	private RecyclerView historyList; 
	private RecyclerView.LayoutManager layoutManager;
	/**
	 * Replaced with a new HistoryAdapter on every reload; the delete button and deleteCallback
	 * cast it back to read the selection.
	 */
	private RecyclerView.Adapter adapter;
	
    
    
    private void adjustHeight()
    {
    	// Heights of 20 pixels or less are ignored; otherwise the panel takes 40%, so a 2000-pixel
    	// screen gives 800.
    	int h = ScreenUtils.getScreenHeight(activit);
    	if (h > 20 )
			findViewById(R.id.Page_diary_Frame).setMinimumHeight( (int) ( (float)h * 0.4f) );
    	
    	
    	if (h > 20 )
    		findViewById(R.id.Page_diary_Frame).getLayoutParams().height =  (int) ((float)h * 0.4f);
    	
    }

    private void adjustWidth()
    {
    	// The list gets the screen width minus basic_margin on both sides, so 1080 with a 16-pixel
    	// margin gives 1048.
    	int w = ScreenUtils.getScreenWidth(activit);
    	if (w > 10 )
			findViewById(R.id.AProg_Header_R).setMinimumWidth( w - getResources().getDimensionPixelSize(R.dimen.basic_margin)*2 ); 	
    }
	
    
   
    
    
    private void reloadList() 	
	{
    	hideDetailPanel( activit );
    	
    	updateSortIcon( );
    	
		final SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName(), android.content.Context.MODE_PRIVATE);    	
        final ArrayList<HistoryItem> itemsList = new ArrayList<HistoryItem>();
        int pointer = 0;
        
        
        
        final Calendar today = Calendar.getInstance();
		// Records come back already ordered, and the loop keeps that order because pointer always
		// equals the list size.
		final ArrayList<PendingRecord> records = PageDao.queryRecent(activit, dbHelper, sortMode, this.displayMode);
		
		for (Iterator<PendingRecord> it = records.iterator(); it.hasNext();)
		{
			final PendingRecord record = it.next();
			
			// Matching is a case-sensitive substring test, and a record is kept if any checked
			// column contains the filter; "ab" matches "Table", but "AB" does not.
			if (filterText != null && !filterText.isEmpty())
			{
				boolean validRecord = false;
				if (record.getValues( ).getAsString( getString(R.string.dbc_NOTE_IMG_PATH)) != null)
				{
					if (record.getValues( ).getAsString( getString(R.string.dbc_NOTE_IMG_PATH)).contains(filterText))
						validRecord = true;
				}
				if (record.getValues( ).getAsString( getString(R.string.dbc_TAG_LIST_STR)) != null)
				{
					if (record.getValues( ).getAsString( getString(R.string.dbc_TAG_LIST_STR)).contains(filterText))
						validRecord = true;
				}
				if (record.getValues( ).getAsString( getString(R.string.dbc_NODE_TEXT)) != null)
				{
					if (record.getValues( ).getAsString( getString(R.string.dbc_NODE_TEXT)).contains(filterText))
						validRecord = true;
				}
				if (record.getValues( ).getAsString( getString(R.string.dbc_DEL_EV_IDS_STR)) != null  && !record.getValues( ).getAsString( getString(R.string.dbc_DEL_EV_IDS_STR)).isEmpty())
				{
					// The ids in DEL_EV_IDS_STR are turned into texts by EventQuery.formatEntry
					// and joined with ", ", so the filter is matched against that text rather than
					// the ids. ENTRY_EV_IDS_STR below is matched as the raw string.
					final ArrayList<Long> ids = RecordLoader.parseIds(record.getValues( ).getAsString( getString(R.string.dbc_DEL_EV_IDS_STR)));
					String eventTxt = "";
					for (long id :ids)
					{
						final String evoText = EventQuery.formatEntry(activit, dbHelper, id, 2);
						if (evoText != null && !evoText.isEmpty())
						{
							if (!eventTxt.isEmpty())
								eventTxt += ", ";
							eventTxt += evoText;
						}
					}
					
					if (eventTxt.contains(filterText))
						validRecord = true;
				}
				if (record.getValues( ).getAsString( getString(R.string.dbc_ENTRY_EV_IDS_STR)) != null)
				{
					if (record.getValues( ).getAsString( getString(R.string.dbc_ENTRY_EV_IDS_STR)).contains(filterText))
						validRecord = true;
				}
				if (record.getValues( ).getAsString( getString(R.string.dbc_ENTRY_INFO_STR)) != null)
				{
					if (record.getValues( ).getAsString( getString(R.string.dbc_ENTRY_INFO_STR)).contains(filterText))
						validRecord = true;
				}
				if (record.getValues( ).getAsString( getString(R.string.dbc_ENTRY_TEXT)) != null)
				{
					if (record.getValues( ).getAsString( getString(R.string.dbc_ENTRY_TEXT)).contains(filterText))
						validRecord = true;
				}
				if (!validRecord)
					continue;
			}
			
			
			
			String s_oneLine = record.getValues().getAsString( getString(R.string.dbc_ENTRY_TEXT));
			// Texts over 50 characters are cut to 47 plus "...", so a 60-character text becomes
			// exactly 50; texts of 50 or fewer stay whole.
			if (s_oneLine != null && s_oneLine.length() > 50)
			{
				s_oneLine = s_oneLine.substring(0, 47)+"...";
			}
			
			final HistoryItem hi = new HistoryItem(
					record.getRowId( ),  
					record.getValues( ).getAsLong( getString(R.string.dbc_ENTRY_MOOD)), 
					record.getValues( ).getAsLong( getString(R.string.dbc_EVENT_TIME)),
					record.getValues( ).getAsString( getString(R.string.dbc_NOTE_IMG_PATH)), 
					s_oneLine); 
			
			itemsList.add(pointer++, hi);
		}
		
		
		adapter = new HistoryAdapter(activit, dbHelper, itemsList );
		historyList.setAdapter(adapter);
	}

    private void hideDetailPanel(final Activity activit )
    {
    	// The panel is set to GONE only when the fade-out ends, so it stays visible while fading;
    	// nothing happens if it is already hidden.
    	if (((View)findViewById(R.id.Page_diary_Container)).getVisibility( ) == View.VISIBLE)
    	{
    		final Animation animationFadeOut = AnimationUtils.loadAnimation(activit.getApplicationContext(), R.anim.fadeout);
    		animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
    			
    			@Override
    			public void onAnimationStart(Animation animation) {
    				
    			}
    			
    			@Override
    			public void onAnimationRepeat(Animation animation) {
    				
    			}
    			
    			@Override
    			public void onAnimationEnd(Animation animation) {
    				activit.findViewById(R.id.Page_diary_Container).setVisibility(View.GONE);
    			}
    		});
			activit.findViewById(R.id.Page_diary_Container).startAnimation(animationFadeOut);
    	}
    }
    
	private void updateSortIcon()  
	{
		int soritingIco = -1;
    	
		// Each sort mode picks a theme attribute for the icon; any other value returns before the
		// button is touched.
		switch (sortMode)
		{
		case 1:
			soritingIco = R.attr.ic_sort_abc_asc2;
			break;
			
		case 2:
			soritingIco = R.attr.ic_sort_icn_desc;
			break;
			
		case 3:
			soritingIco = R.attr.ic_sort_date_desc;
			break;
			
		case 4:
			soritingIco = R.attr.ic_sort_smf_desc;
			break;
			
		case 5:
			soritingIco = R.attr.ic_sort_abc_desc;
			break;
		}
		
		
		if (soritingIco == -1)
			return;
		
		// Attributes are resolved against the theme applied in onCreate, so the icon follows that
		// theme.
		findViewById(R.id.HistoryLog_menu_btn).setBackgroundResource(ThemeUtils.getThemeResId(activit, R.attr.bg_clickable_dark ));
        findViewById(R.id.HistoryLog_menu_btn).setClickable(true);
        ((ImageView) findViewById(R.id.HistoryLog_menu_btn)).setImageResource(ThemeUtils.getThemeResId(activit, soritingIco ));
	}
	
    
	
	
	/**
	 * Does nothing when the row cannot be loaded; otherwise it sizes the panel, shows the date,
	 * and shows the body only when it is non-empty.
	 */
	public void showDetail(long _id)
	{
		final ContentValues values = PageDao.loadValues(_id, activit, dbHelper);
		if (values == null)
			return;
			
		adjustHeight();
		
		final Calendar instance = Calendar.getInstance();
		instance.setTimeInMillis( values.getAsLong( getString(R.string.dbc_EVENT_TIME )) );
		
		
		((TextView)findViewById(R.id.Page_diary_Date)).setText( TimeFormat.formatDayMonthYear(activit, instance)  );
		
		
		String tx_t = values.getAsString( getString(R.string.dbc_ENTRY_TEXT ));
		if (tx_t != null && !tx_t.isEmpty())
		{
			((TextView)findViewById(R.id.Page_diary_Body)).setText(  tx_t );
			((TextView)findViewById(R.id.Page_diary_Body)).setVisibility(View.VISIBLE);
		}
		else
		{
			((TextView)findViewById(R.id.Page_diary_Body)).setText( "" );
			((TextView)findViewById(R.id.Page_diary_Body)).setVisibility(View.GONE);
		}
		
		
		new DetailLoader().load(activit, dbHelper, _id);
		
		
		// The listener is replaced on each call, so the edit button opens the record shown last.
		findViewById(R.id.Page_diary_Edit).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				hideDetailPanel( activit );
				final Intent intent = new Intent(activit, ActEditHistoryEntry.class);
				intent.putExtra("id", _id );
	        	startActivityForResult(intent, requestCode);
			}
		});
		
		
		((View)findViewById(R.id.Page_diary_Container)).setVisibility(View.VISIBLE);
		

		
		// One animation instance drives both the header and the edit button.
		final Animation animationFadeIn = AnimationUtils.loadAnimation(activit, R.anim.fadein );
		
		((LinearLayout)activit.findViewById(R.id.Page_diary_HeaderLayout)).startAnimation(animationFadeIn);
		((ImageView)activit.findViewById(R.id.Page_diary_Edit)).startAnimation(animationFadeIn);
	}
	
	
	
	
	
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		
		ThemeUtils.applyThemeWithDefault(activit);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activ_history_log);
		
		
		
      	// The panel starts hidden, so hideDetailPanel does nothing until the first showDetail.
      	findViewById(R.id.Page_diary_Container).setVisibility(View.GONE);
      	
      	
		
	    dbHelper = new BackupDatabaseHelper(getApplicationContext());
		
		handler = new Handler();
		searchEnabled = false;
		
	    if (getIntent() != null && getIntent().hasExtra("md"))
		{
			displayMode = getIntent().getIntExtra("md", 3);
		}
	    
		try
		{
			final SharedPreferences prefs = getSharedPreferences( getPackageName(), Context.MODE_PRIVATE);
			// Any failure reading preferences keeps the default sort mode 3.
			sortMode = prefs.getInt( getString(R.string.gpref_HISTORY_SORT ), 3 );
		} catch (Exception e)
		{
		}
		
		
		updateSortIcon( );
		
		
		layoutManager = new LinearLayoutManager(this);
    	
        historyList = (RecyclerView) findViewById(R.id.AProg_Header_R);
        historyList.setLayoutManager(layoutManager);
        
        
		findViewById(R.id.HistoryLog_menu_btn_container).setOnClickListener( new View.OnClickListener()
  		{
  			@Override
  			public void onClick(View v)
  			{
  				
  				// menuCallback receives one of these five item ids in arg1 and maps it to a sort
  				// mode.
  				PopupHelper2.showPopupMenu(activit,menuCallback, R.layout.sort_menu2, new int[]{
  						R.id.sort_menu_title_asc,
  						R.id.sort_menu_smf_desc,
  						R.id.sort_menu_date_desc,
  						R.id.sort_menu_icn_desc,
  						R.id.sort_menu_title_desc
  				}, activit.getString(R.string.def_tooltip_sort_no), v );
  			}
  		});
		
		
		((EditText)findViewById(R.id.AProg_Header_Filter)).addTextChangedListener(new TextWatcher() 
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) 
			{
				if (s.toString( ) == null)
					return;
				
				// Fewer than two characters clears the filter, so a single typed letter still
				// shows the full list.
				if (s.toString( ).length( ) >= 2)
					filterText = s.toString( );
				else
					filterText = "";
				
				reloadList( );
			}
		});
		
		
		((EditText)findViewById(R.id.AProg_Header_Filter)).setOnFocusChangeListener( new View.OnFocusChangeListener() {
			  @Override
			  public void onFocusChange(View v, boolean hasFocus) {
				    // Runs on both gaining and losing focus, hiding any open detail panel.
				    hideDetailPanel( activit );
				  }
			});
		findViewById(R.id.HistoryLog_menu_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Without a selection in the adapter, no dialog is shown.
				if (!((HistoryAdapter)adapter).hasSelection())
				{
					return;
				}

				ConfirmDialog.showConfirmDialog(v, "?", "", deleteCallback, false);
			}
		});
		
	}
	
	Handler.Callback deleteCallback = new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			// The dialog's confirm button, as ActEditHistoryEntry checks, and each selected
			// id is deleted one at a time before a single reload.
			if (msg.arg1 == R.id.app_btn3)
			{
				final ArrayList<Long> i_s = ((HistoryAdapter)adapter).getSelectedIds();
				
				for (Long id: i_s)
				{
					PageDao.deleteById(id, activit, dbHelper);
				}
				
				reloadList();
			}
			return false;
		}
	};
	
	
	final Handler.Callback menuCallback = new Handler.Callback() 
	{
		@Override
		public boolean handleMessage(Message msg) 
		{
			// An id not listed leaves sortMode as it was, but the mode is still saved and the list
			// reloaded.
			switch(msg.arg1)
			{
			case R.id.sort_menu_date_desc:
				sortMode = 3;
				break;
				
				
			case R.id.sort_menu_smf_desc:		 
				sortMode = 2;
				break;
				
				
				
			case R.id.sort_menu_icn_desc:		
				sortMode = 4;
				break;
				
				
			case R.id.sort_menu_title_desc:		
				sortMode = 5;
				break;
				
				
			case R.id.sort_menu_title_asc:		
				sortMode = 1;
				break;
			}
			
			
			try
			{
				final SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(getString(R.string.gpref_HISTORY_SORT), sortMode);
				// commit writes synchronously, so the choice is stored before the reload below.
				editor.commit();
			} catch (Exception e)
			{
			}
			
			updateSortIcon();
			
			reloadList();
			return true;
		}
	};
	
	
	
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// ActEditHistoryEntry returns RESULT_OK only after a save or delete, so a cancelled edit
		// skips this reload.
		if (resultCode != Activity.RESULT_OK)
			return;
		
		
		if (requestCode == this.requestCode ){
			reloadList();
		}
	}
	
	
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{ 
		super.onConfigurationChanged(newConfig);
		adjustWidth( );
		adjustHeight( );
	} 
	
	
	
	@Override
	protected void onStart() {
		super.onStart();
		
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Runs on every resume, including the return from ActEditHistoryEntry.
		reloadList();
		adjustWidth( );
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// With the panel open, back only hides the panel and the activity stays.
			if (findViewById(R.id.Page_diary_Container).getVisibility( ) == View.VISIBLE)
			{
				hideDetailPanel( activit );
				return false;
			}
			
			// Otherwise back closes the list with RESULT_OK.
			setResult(Activity.RESULT_OK);
	        finish();
		}

		super.onKeyDown(keyCode, event);
		return false;
	}
	

	
	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}

	
}
