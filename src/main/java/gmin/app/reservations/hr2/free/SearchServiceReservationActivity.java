/*
 * Shows the reservations of one item chosen from a popup that fall between two dates, as one row
 * per reservation in an output panel, with a matching checkbox row in a parallel input panel. The
 * search runs in LoadTask: its background step calls buildResults, which queries SQLite and posts
 * each view change to uiHandler, so clearing and adding happen in posting order. Tapping a row
 * returns that reservation's year, month, day and time as the activity result and finishes.
 * Closing, Back and onDestroy also set a result. The menu callback either toggles the filter panel
 * or exports an HTML report once an account exists. selectedId, fromDate, toDate and database are
 * shared by all these paths.
 */
package gmin.app.reservations.hr2.free;

import account.AccountPicker;

import app.data.AdConfig;
import app.data.BackupDatabaseHelper;
import app.data.ConfigStore;
import app.data.ConfirmDialog;
import app.data.EventQuery;
import app.data.FilterPopup;
import app.data.ItemPopups;
import app.data.AlarmDefaults;
import app.data.RecordLoader;
import app.data.ServantDao;
import app.data.ThemeUtils;
import app.data.TimeFormat;
import app.data.TimestampedMap;
import app.data.TrialPeriods;
import NetworkState.ScreenUtils;
import app.notify.HtmlReportExporter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

@SuppressLint("Range")
public class SearchServiceReservationActivity
extends Activity
{
	                                                   // Teme culori
	static int colorAccent;
	/**
	 * Theme colours read once in onCreate and used by buildResults when styling the text views of
	 * each row.
	 */
	static int colorText;
	static int colorSecondaryText;
	static int colorHighlight;
	static int colorDivider;
	static int colorMuted;
	static int colorNotes;
	
	  // UI / background compute
    Handler uiHandler = new Handler();
    /**
     * The search currently running, if any. onSearchClick cancels it before starting a new one,
     * and onDestroy cancels it.
     */
    LoadTask loadTask = null;
    
    ConfigStore settings = null;
    BackupDatabaseHelper database = null;
    /**
     * Every stored setting read in onCreate. The export reads its report header from here.
     */
    ContentValues appValues = null;
	private Button pickerButton = null;
    private AdView adView;
    private int selectedColorIndex;
    /**
     * Filled by loadLabels with item id mapped to "first last" name.
     */
    private TimestampedMap labelsById = new TimestampedMap();
    
    /**
     * Only ever set to -1 here and in onCreate.
     */
    long pendingId = -1;
    /**
     * Id of the item picked in the popup, or -1 when nothing is picked. Used as the query filter
     * and as the guard for export.
     */
    long selectedId = -1;
    /**
     * Width of the last checkbox measured in buildResults. It stays -1 when the query produced no
     * row, and that -1 hides the checkbox controls.
     */
    int checkWidth = -1;
    /**
     * Inclusive date range for the query and the report name. Both are read from saved timestamps
     * in onCreate, and the filter popup receives them.
     */
    Calendar fromDate = null;
    Calendar toDate = null;
	
	 Activity host = this;
	 
	 /**
	  * Runs after an item is picked in the popup, with the item id in msg.obj.
	  */
	 Handler.Callback selectionCallback= new Handler.Callback()
	 {
			 
		    @Override
			public boolean handleMessage(Message msg)
			{
			 long id = (long)msg.obj;
			 
		     // Loads that item's record to build the button label and to find its icon index.
		     ContentValues servant = ServantDao.loadServant( getApplicationContext() , id);
		     
		     // First and last name are joined with no space between them, unlike the map built by
		     // loadLabels.
		     String label = servant.getAsString( getResources().getString( R.string.sql_servant_first_name )) +
				        	servant.getAsString( getResources().getString( R.string.sql_servant_last_name ));
					
		     
		     showSelection( id , servant.getAsInteger( getResources().getString( R.string.sql_servant_icon ) ) , label );
		     
		     ((Button)findViewById(R.id.picker_button)).setTextColor( Color.WHITE );

		     // showSelection has just stored id in selectedId, so the search starts for any picked
		     // id except -1.
		     if (selectedId != -1) 
		     	onSearchClick( (ImageView)findViewById( R.id.search_icon ) );
		     
			 return true;
			}
	   };
	 
	 final Handler.Callback menuCallback = new Handler.Callback()
	    {
				 @Override
				public boolean handleMessage(Message msg)
				{
					// msg.arg1 carries the id of the popup entry that was chosen.
					switch( msg.arg1 )
				    {
					    case R.id.date_picker :
							// Acts only when the checkbox panel already holds rows. It rebuilds
							// the results and then switches the filter panel.
							if ( ((LinearLayout) host.findViewById( R.id.input_panel ))
									.getChildCount() > 0 )     
							{  
								   findViewById( R.id.search_icon ).performClick();				     
							       UiHelper.toggleFilterPanel( host ); 
							}
							break;
							
					    case R.id.period_picker :
					    {
					    	// Export needs a picked item, so without one the message is consumed
					    	// and nothing happens.
					    	if (selectedId == -1)
					    		return true;
					    	
					    	AccountPicker ac = new AccountPicker();
  		   		     		// Without an account the picker is shown instead. onActivityResult
  		   		     		// replays this message once an account exists.
  		   		     		if (!ac.hasAccount( host ))
  		   		     		    ac.pickAccount(host);
  		   		     		else
						    	HtmlReportExporter.exportReservationHtml( host , database , selectedId ,
								fromDate , toDate ,
								appValues.getAsString(getResources().getString( R.string.sql_serviceaccounts_header ) ),
								pickerButton.getText().toString().replace( " " , "_" ) + "-" +
								String.format( Locale.getDefault() , "%tY%tm%td", fromDate , fromDate , fromDate) + "-" +
								String.format( Locale.getDefault() , "%tY%tm%td", toDate , toDate , toDate)+ ".html");
					    	
					    }
						    
						     
							 break;
					}

				     return true;
				}
	   };
	   
	   
	    /**
	     * Confirmation result for the close action. Only the OK button (app_btn3) is handled; any other id
	     * returns false.
	     */
	    final Handler.Callback closeCallback = new Handler.Callback()
	    {
				 @Override
				public boolean handleMessage(Message msg)
				{
					// Before re-running the search, countCheckedItems is called with false, unlike
					// the true passed by the click listener in onCreate.
					if( msg.arg1 == R.id.app_btn3 )
		   		     {
		   		      UiHelper.countCheckedItems(host, database,false);

		   		      onSearchClick( (ImageView)findViewById( R.id.search_icon ) );
		   		      
		   		      return true;
		   		     }   
				     return false; 
				}
	   };

	/**
	 * Runs one search off the UI thread. The search icon and close button are disabled while it
	 * runs, so a second search cannot start from them.
	 */
	class LoadTask extends AsyncTask<Void, Integer, Integer>
	{
	   private long filterId;
	   /**
	    * A null handler turns every phase of the task into a no-op.
	    */
	   private Handler postHandler; //  necesar pentru a executa metode atasate unui View prin post()

	   public LoadTask( Handler h , long filterId )  
	    { this.filterId = filterId; this.postHandler = h; }
	   
	    @Override 
	    protected void onPreExecute() 
	    { 
	      if (postHandler == null) return;
	      
	      // View changes are posted to the handler rather than made directly.
	      postHandler.post( 
	    	() -> { 
	         ((ImageView)host.findViewById( R.id.search_icon )).setEnabled(false);
	         ((ImageButton)host.findViewById( R.id.close )).setEnabled(false); 
	      } );  
	    }
	    
	   @Override
	   protected final Integer doInBackground(Void... params) 
	    { 
	        if (postHandler == null) return 0;
	        
	        // A short pause before querying. An interrupt during the pause is swallowed, and the
	        // query still runs.
	        try { Thread.sleep( 200 ); } 
	        catch (Exception ex) {} 
	        
			buildResults( filterId ); 

		  return 0;
	    }
	   
		/**
		 * AsyncTask does not call this for a cancelled task. A replaced task therefore leaves
		 * re-enabling to the task that replaced it.
		 */
		@Override
	  	protected final void onPostExecute( final Integer unused ) 
	     { 
			if (postHandler == null) return;
			
			postHandler.post( 
    		() -> { 
   		    ((ImageView)host.findViewById( R.id.search_icon )).setEnabled(true);
		    ((ImageButton)host.findViewById( R.id.close )).setEnabled(true);
			} );  
	     }
     }  // LoadTask
	
	 /**
	  * Reads the id, name, gender and icon columns of every item row and stores id to "first last"
	  * in labelsById. It always returns true, and a null or empty cursor leaves the map unchanged.
	  */
	 private boolean loadLabels()
	   {
		    String tab_h = getApplicationContext().getResources().getString( R.string.sql_servants );
			String[] cols_h = {
								"_id" ,
								getApplicationContext().getResources().getString( R.string.sql_servant_last_name ) ,
								getApplicationContext().getResources().getString( R.string.sql_servant_first_name ) ,
								getApplicationContext().getResources().getString( R.string.sql_servant_screen_name ) ,
								getApplicationContext().getResources().getString( R.string.sql_servant_gender ) ,
								getApplicationContext().getResources().getString( R.string.sql_servant_icon ) };

			SQLiteDatabase db = database.getReadableDatabase();   // o citesc ca sa pun in harta
		    Cursor cursor = db.query( tab_h ,  cols_h , 
		    		 null , null , null , null , null , null );

		    Long lastId = new Long(0);
		    
		    if (cursor != null) 
		    if (cursor.moveToFirst()) 
			    do
			    {
			        // put on an existing id replaces its label, so calling this again refreshes
			        // the map rather than duplicating entries.
			        labelsById.put( cursor.getLong( cursor.getColumnIndex( "_id" ) ) ,
			        cursor.getString( cursor.getColumnIndex( getApplicationContext().getResources().getString( R.string.sql_servant_first_name ) ) ) + 
			        " " +
			        cursor.getString( cursor.getColumnIndex( getApplicationContext().getResources().getString( R.string.sql_servant_last_name ) ) ) );
			    } 
			    while (cursor.moveToNext());

		    if (cursor != null) 
		    	cursor.close();
		    
		   return true;
	   }
	   
	 /**
	  * Shows the picked item on the picker button, using its icon as background and the label as
	  * text, and records it as the current selection.
	  */
	 private void showSelection( long id , int iconIndex , String label )
	 	{
                                   // Put the icon of the selected item on the selection button 
         pickerButton.setBackgroundResource( AlarmDefaults.getIconResId( getApplicationContext() , iconIndex ) );
		
		 pickerButton.setTextColor(Color.WHITE);
		 pickerButton.setText( label );
		 
		 selectedId = id;
	     selectedColorIndex = iconIndex;
	  }
	   
	   
	  @SuppressWarnings("deprecation")
	  public boolean onCloseClick(View v)
	  {
	      
		if ( v.getId() == R.id.close )
		{
		  Intent intent = new Intent();
          intent.putExtra( "to_year" , -1 );
       	  intent.putExtra( "to_month" , -1 );
		  intent.putExtra( "to_day" , -1 );
		  intent.putExtra( "to_time" , "" );
       	  setResult( Activity.RESULT_OK , intent );
          
          finish();

		}
		
	 return true;
	 }
	
	 
	 @SuppressWarnings("deprecation")
	 public boolean onSearchClick( View v)
	 {
		 
		  if ( v.getId()== R.id.search_icon )
          {

		      if (loadTask != null) 
				if (!loadTask.isCancelled())
		    	  loadTask.cancel(true);

		      loadTask = new LoadTask( uiHandler, selectedId );
		      loadTask.execute();
          } 
		  
	  return true;
	  }
	 
	 /**
	  * Builds the result rows for one item id. It first posts a runnable that clears both panels
	  * and unchecks "select all". Then, for each matching reservation in date order, it builds a
	  * checkbox row for input_panel and a detail row for output_panel and posts each addition. All
	  * posts go to the same handler, so the clear always runs before the new rows appear.
	  */
	 public void buildResults( long filterId)
	 {
		 // These layout params are shared by every view built below. Both row kinds get the same
		 // dim_x height, so checkbox rows and detail rows line up.
		 final LinearLayout.LayoutParams hparamText = new  LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT , LinearLayout.LayoutParams.MATCH_PARENT );
		 hparamText.setMargins(getResources().getDimensionPixelSize( R.dimen.margin_x ) * 2 , 0 , 0 , 0 );
		
		 final LinearLayout.LayoutParams fparamText = new  LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT , LinearLayout.LayoutParams.WRAP_CONTENT );
		 fparamText.gravity = Gravity.CENTER_VERTICAL;
		 fparamText.setMargins((int)(getResources().getDimensionPixelSize( R.dimen.margin_check ) * 0.73F) , 0 , 0 , 0 );

		 final LinearLayout.LayoutParams hparams = new  LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT , (int)(getResources().getDimensionPixelSize( R.dimen.dim_x ) * 1F));
		 hparams.setMargins( 0 , 0 , 0 , 0 );
		 hparams.gravity = Gravity.CENTER_VERTICAL;

		 final LinearLayout.LayoutParams hhparams = new  LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT , (int)(getResources().getDimensionPixelSize( R.dimen.dim_x ) * 1F));
		 hhparams.setMargins( 0 , 0 , 0 , 0 );
		 hhparams.gravity = Gravity.CENTER_VERTICAL;
		 
		 final LinearLayout.LayoutParams venparams = new  LinearLayout.LayoutParams( 1 , LinearLayout.LayoutParams.WRAP_CONTENT );
		 venparams.setMargins( 0 , 0 , 0 , 0 );
		 venparams.gravity = Gravity.CENTER_VERTICAL;

		 final LinearLayout.LayoutParams venparamsColor = new  LinearLayout.LayoutParams( getResources().getDimensionPixelSize( R.dimen.color_bar_width ) , getResources().getDimensionPixelSize( R.dimen.height ) );
		 venparamsColor.setMargins( getResources().getDimensionPixelSize( R.dimen.margin_check ) , 0 , getResources().getDimensionPixelSize( R.dimen.inner_margin ) , 0 );
		 venparamsColor.gravity = Gravity.CENTER_VERTICAL;
		 
		 
		uiHandler.post( new Runnable() { 
		
				public void run() 
			    {
					((LinearLayout) host.findViewById( R.id.input_panel ) ).removeAllViews();
					((LinearLayout) host.findViewById( R.id.output_panel ) ).removeAllViews();
					((CheckBox) findViewById(R.id.checkAll)).setChecked( false );
			    }
		     }
		);

            // Structura DB;
		     String table =  getApplicationContext().getResources().getString( R.string.sql_reservations );
		  String[] cols = {  
		    		        "_id" ,
		    		        getResources().getString( R.string.sql_reservation_servants ) ,
		    		        getResources().getString( R.string.sql_reservation_year ) ,
		    		        getResources().getString( R.string.sql_reservation_month ) ,
		    		        getResources().getString( R.string.sql_reservation_month_day ) ,
		    		        getResources().getString( R.string.sql_reservation_hour ) ,
		    		        getResources().getString( R.string.sql_reservation_minute ) ,
		    		        getResources().getString( R.string.sql_reservation_end_hour ) ,
		    		        getResources().getString( R.string.sql_reservation_end_minute ) ,
		    		        getResources().getString( R.string.sql_reservation_servant ) ,
		    		        getResources().getString( R.string.sql_reservation_indeterminate ) ,
		    		        getResources().getString( R.string.sql_reservation_title ) ,
		    		        getResources().getString( R.string.sql_reservation_notes ) ,
		    		        getResources().getString( R.string.sql_reservation_alarm_repeat ) };
		    
		  // Month is stored 0-based like Calendar.MONTH, so it is incremented and zero-padded, and
		  // the day is padded too, with substr('0'||x,-2). For example, 8 becomes "09" and 3
		  // becomes "03". Stored and range dates thus compare as YYYY-MM-DD text in an inclusive
		  // BETWEEN.
		  String where =  getResources().getString( R.string.sql_reservation_servant ) + " = ? AND " + 
				          getResources().getString( R.string.sql_reservation_indeterminate ) + " <> ? " + 
					  " AND ( strftime('%Y-%m-%d', " + getResources().getString( R.string.sql_reservation_year ) + "||'-'||substr('0' || (" + 
					  getResources().getString( R.string.sql_reservation_month ) + "+1), -2) ||'-'||substr('0' || (" + 
					  getResources().getString( R.string.sql_reservation_month_day )+ "), -2), " +
					  " '-0 day' ) " + 
					         "BETWEEN strftime('%Y-%m-%d', " + fromDate.get(Calendar.YEAR) + "||'-'||substr('0' || (" + fromDate.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" + fromDate.get(Calendar.DAY_OF_MONTH) + "), -2), " +
					  " '-0 day' ) " + 
					      "AND strftime('%Y-%m-%d', " + toDate.get(Calendar.YEAR) + "||'-'||substr('0' || (" + toDate.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" + toDate.get(Calendar.DAY_OF_MONTH) + "), -2), " +
					  " '-0 day' ) )";

		  // Ascending by year, month, day, hour and minute, so rows appear in time order.
		  String order = host.getString( R.string.sql_reservation_year ) + "," + host.getString( R.string.sql_reservation_month ) + "," +
	                     host.getString( R.string.sql_reservation_month_day ) + "," + host.getString( R.string.sql_reservation_hour ) + "," +
	                     host.getString( R.string.sql_reservation_minute );

		  // The first argument is the item id. The second excludes rows whose indeterminate column
		  // equals the active_int resource value.
		  String[] whereArgs = { "" + filterId , "" + getResources().getInteger( R.integer.active_int )};
		 
		  // Reused for every row. Only its date fields are set, and only they are formatted.
		  Calendar cr = Calendar.getInstance();
		   
		  SQLiteDatabase db = database.getReadableDatabase();  //  Citesc tabela pentru reservari

		  Cursor cursor = db.query( table , cols , where , whereArgs , null , null ,  order , null );;

		  int image_id = ThemeUtils.getThemeResId(host, R.attr.checkbox_style);
          checkWidth = -1;
		  
		  // Maps each item id to the drawable used for its colour bar.
		  HashMap<Long , Integer >  iconMap = AlarmDefaults.mapIconIds( host , database );;

		  if (cursor != null)
		  if (cursor.moveToFirst())
			  do
							    {
									 final long _id = cursor.getLong( cursor.getColumnIndex( "_id" ) );
											  
									 final int year = cursor.getInt(cursor.getColumnIndex( getApplicationContext().getResources()
											 .getString( R.string.sql_reservation_year ) ) );
									 final int month = cursor.getInt(cursor.getColumnIndex( getApplicationContext().getResources()
											 .getString( R.string.sql_reservation_month ) ) );
									 final int day = cursor.getInt(cursor.getColumnIndex( getApplicationContext().getResources()
											 .getString( R.string.sql_reservation_month_day ) ) );
									 final int hour = cursor.getInt(cursor.getColumnIndex( getApplicationContext().getResources()
											 .getString( R.string.sql_reservation_hour ) ) );
									 final int minute = cursor.getInt(cursor.getColumnIndex( getApplicationContext().getResources()
											 .getString( R.string.sql_reservation_minute ) ) );
									 final long service_id = cursor.getLong(cursor.getColumnIndex( getApplicationContext().getResources()
											 .getString( R.string.sql_reservation_servant ) ) );
									 final String servants = cursor.getString(cursor.getColumnIndex( getApplicationContext().getResources()
											 .getString( R.string.sql_reservation_servants ) ) );
									 final String title  = cursor.getString(cursor.getColumnIndex( getApplicationContext().getResources()
											 .getString( R.string.sql_reservation_title ) ) );
									 
									 // A repeat of the id filter. In a do/while, continue jumps to
									 // moveToNext, so such a row is skipped rather than ending the
									 // loop.
									 if ( service_id != filterId ) continue;

									    cr.set(year, month,day);
	
									    // Day of month without padding, short month name and
									    // four-digit year, in the device locale.
									    final String date = String.format( Locale.getDefault() , "%te %tb %tY", cr, cr, cr);									    
									    final String time = TimeFormat.formatClock(getApplicationContext(), hour, minute );
									    
									    
									TextView hint1 = new TextView( getApplicationContext());
						        	hint1.setPadding(getResources().getDimensionPixelSize( R.dimen.text_padding ) , 0 , 0 , 0 );
								    ThemeUtils.applyTextStyle(host , hint1, R.style.label);
								    hint1.setText(date + "  " + time);
								    hint1.setTextColor( colorText );
								    hint1.setSingleLine( true );
								    hint1.setEllipsize(TruncateAt.END);
								    hint1.setGravity( Gravity.RIGHT | Gravity.CENTER_VERTICAL );
								    
								    
								    // The duration is computed from start hour/minute to end
								    // hour/minute and then formatted as text.
								    String duration = TimeFormat.formatDuration( host,
								    TimeFormat.minutesBetween( cursor.getInt( cursor.getColumnIndex( host.getString( R.string.sql_reservation_hour ) ) ) ,
								              cursor.getInt( cursor.getColumnIndex( host.getString( R.string.sql_reservation_minute ) ) ) ,
								              cursor.getInt( cursor.getColumnIndex( host.getString( R.string.sql_reservation_end_hour ) ) ) ,
								              cursor.getInt( cursor.getColumnIndex( host.getString( R.string.sql_reservation_end_minute ) ) )
										) );
								    
								    TextView hint2 = new TextView( getApplicationContext());
								    hint2.setPadding(getResources().getDimensionPixelSize( R.dimen.text_padding ) , 0 , 0 , 0 );
								    ThemeUtils.applyTextStyle(host , hint2, R.style.label);
									hint2.setText( duration );
								    hint2.setTextColor( colorSecondaryText );
								    hint2.setSingleLine( true );
								    hint2.setEllipsize(TruncateAt.END);
								    hint2.setGravity( Gravity.CENTER_VERTICAL );

								    
								    View dividerHeader = new View( host );			   
								    dividerHeader.setClickable( false );
								    dividerHeader.setBackgroundResource( iconMap.get( service_id ) ); 
								    
								    
								    TextView hintSeparator = new TextView( getApplicationContext() );
									hintSeparator.setPadding(getResources().getDimensionPixelSize( R.dimen.text_padding ) , 0 , getResources().getDimensionPixelSize( R.dimen.text_padding ) , 0 );
									hintSeparator.setGravity( Gravity.CENTER_VERTICAL );
								    ThemeUtils.applyTextStyle(host , hintSeparator, R.style.label);
							        hintSeparator.setTextColor( colorMuted );
							        hintSeparator.setText( UiHelper.highlightText(host, title , "" , 35 ,false));
							        hintSeparator.setTypeface( Typeface.DEFAULT , Typeface.BOLD);
							        hintSeparator.setSingleLine( true );
							        hintSeparator.setEllipsize( TruncateAt.END );

							        // Becomes "( a, b, c )" built from each listed participant's
							        // prefix and name. It stays empty when the list is null, empty
							        // or resolves to no rows.
							        String participant = "";
							        
							        if (servants != null)  
							        if (!servants.isEmpty())
							       {
										ArrayList<Long> idList = RecordLoader.parseIds( servants );
	
										for ( Long __id : idList )
										{
									      // Ids whose row cannot be loaded return null and are
									      // skipped.
									      ContentValues rec = EventQuery.loadRow( __id , host, database );
				
				    					  if (rec != null)
				    					  {
				    						  String tip = "";
				    						  tip = rec.getAsString( host.getString( R.string.sql_e_prefix3 ) );
				    						  
				    						  // The prefix is followed by a space only when it is
				    						  // non-empty, so "Dr" plus "Ion" gives "Dr Ion", and
				    						  // an empty prefix gives just "Ion".
				    						  if (!tip.isEmpty()) tip += " ";
				    						  tip += rec.getAsString( host.getString( R.string.sql_e_name ) );

				    						  
											  if (!participant.isEmpty())
												   participant += ", ";
											  else
												   participant += "( ";
											  
											  participant += tip;
								     		  
								     		  // Once the text passes 100 characters it is cut to
								     		  // the first 100, "..." is added and no more names
								     		  // are read. The closing " )" is still appended after
								     		  // this.
								     		  if (participant.length() > 100)
								     		  {
								     			 participant = participant.substring(0 , 100 ) + "...";
								     			 break;
								     		  }
								     		
				    					  } 
										}                 // Compun textul despre participanti
							        	
										if (!participant.isEmpty()) participant += " )";
										
							       }
		
								    TextView hintServants = new TextView( getApplicationContext());
							        
								    if (!participant.isEmpty())
								    {
									    hintServants.setPadding(getResources().getDimensionPixelSize( R.dimen.text_padding ) , 0 , getResources().getDimensionPixelSize( R.dimen.text_padding ) , 0 );
									    hintServants.setGravity( Gravity.CENTER_VERTICAL );
									    ThemeUtils.applyTextStyle(host , hintServants, R.style.label);
								        
									    hintServants.setText( participant );
								        hintServants.setTextColor( colorMuted );
								        hintServants.setTypeface( Typeface.DEFAULT , Typeface.NORMAL );
								        hintServants.setSingleLine( true );
								        hintServants.setEllipsize( TruncateAt.END );
								    } 
								    
								    String noteText = cursor.getString( cursor.getColumnIndex( host.getString( R.string.sql_reservation_notes ) )).toString().replace("\n" , " "); 
									
								    TextView hint4 = new TextView( getApplicationContext());
							        hint4.setPadding(getResources().getDimensionPixelSize( R.dimen.text_padding ) , 0 , getResources().getDimensionPixelSize( R.dimen.text_padding ) , 0 );
							        hint4.setGravity( Gravity.CENTER_VERTICAL );
							        ThemeUtils.applyTextStyle(host , hint4, R.style.label);
							        hint4.setTextColor( colorNotes );
							        hint4.setText( UiHelper.highlightText(host, noteText , "" , 50 ,false));
							        hint4.setTypeface( Typeface.DEFAULT , Typeface.ITALIC);
							        hint4.setSingleLine( true );
							        hint4.setEllipsize( TruncateAt.END );

							        
							        // The checkbox carries the reservation id.
							        final ReservationCheckBox check = new ReservationCheckBox( host , _id); 

							        final int tmpStyle2 = image_id;
							        
									check.setButtonDrawable( tmpStyle2 );

									// Measured only to learn its width. A width recorded here also
									// shows that at least one row was built.
									check.measure( -2 , -2 );
							        checkWidth = check.getMeasuredWidth();

 							        // for separated panels 
							        // ---------------------
 								    TextView hintDummy = new TextView( getApplicationContext());
 								    
								    hintDummy.setPadding( 0 , 0 , 0 , 0 );
								    ThemeUtils.applyTextStyle(host , hintDummy, R.style.label);
								    hintDummy.setText( "" );
								    								    
								    // A 1-pixel-wide checkbox placed at the start of the detail
								    // row.
								    CheckBox dummy = new CheckBox( host );
								    
								    dummy.setButtonDrawable( tmpStyle2 );
								    dummy.setWidth( 1 );
								    dummy.setBackgroundColor( 0x112233 );
								    // ---------------------

				    		     
								    final LinearLayout v = new LinearLayout( host ); 
							        // The checkbox row for input_panel holds the real checkbox
							        // plus an empty spacer.
							        v.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT , LinearLayout.LayoutParams.WRAP_CONTENT ) ); 
							        v.setOrientation( v.HORIZONTAL );
							        v.setPadding( getResources().getDimensionPixelSize( R.dimen.panel_padding) , 0, 
							        getResources().getDimensionPixelSize( R.dimen.panel_padding) , 0 );
							        v.addView( check , fparamText );
							        v.addView( hintDummy , hparamText );
							        
							        uiHandler.post( new Runnable() { 
							        		   public void run() 
							        		    { 
							        		      ((LinearLayout) host.findViewById( R.id.input_panel ) ).addView( v , hparams);  // adaug panelul pentru separated panels
							        		    }
							       } );


									
									final LinearLayout v2 = new LinearLayout(host); 
									v2.setOrientation(v.HORIZONTAL);
								        
									// The detail row is stretched to the screen width minus 1.5
									// times the checkbox width when the checkbox panel is visible
									// (visibility 0), or minus twice the panel padding otherwise.
									// For example, a 1080-pixel screen with a 64-pixel checkbox
									// gives 1080 - 96 = 984. Widths of 10 or less are ignored.
									if (checkWidth > 10)
									{
										int width = ScreenUtils.getScreenWidth( host ) -
													   (findViewById( R.id.input_panel ).getVisibility() == 0 ? 
						                               (int)((float)checkWidth * 1.5F) :
						                               getResources().getDimensionPixelSize( R.dimen.panel_padding ) * 2);
										if (width > 10)
											v2.setMinimumWidth( width );
									}
									
								    v2.addView( dummy , venparams );
								    v2.addView( dividerHeader , venparamsColor );
								    v2.addView( hint1 , hparamText );
								    v2.addView( hint2 , hparamText  );
								    // Title and participant views are added only when they have
								    // text. Date, duration and notes are always added.
								    if (!title.isEmpty())
								    v2.addView( hintSeparator , hparamText );
								    if (!participant.isEmpty())
								    v2.addView( hintServants, hparamText  );
								    v2.addView( hint4, hparamText  );
								    v2.setBackgroundResource( ThemeUtils.getThemeResId(host, R.attr.selectable_item_background) );
								    v2.setPadding( 0, 0, 0, 0);
								    v2.setOnClickListener( new OnClickListener() 
								    {
								        public void onClick(View v)
								        {
											   // Hands back the tapped reservation's stored year,
											   // 0-based month, day and formatted time, then
											   // closes.
											   Intent intent = new Intent();
											   intent.putExtra( "to_year" , year );
											   intent.putExtra( "to_month" , month );
											   intent.putExtra( "to_day" , day );
											   intent.putExtra( "to_time" , time );
									       	   setResult( Activity.RESULT_OK , intent );
									          
											   finish();
								        } 
								     } );
			        
								    uiHandler.post( new Runnable() { 
							        		   public void run() 
							        		    { 
							        		      ((LinearLayout) host.findViewById( R.id.output_panel ) ).addView( v2 , hhparams );
							        		    }
							       } );
								}
							  while (cursor.moveToNext());

		          // No row was built, so the checkbox panel, its header and the confirm button are
		          // hidden and the close button is shown.
		          if (checkWidth == -1)
		          {
				          uiHandler.post( new Runnable() { 
		    		                   public void run() 
				        		      { 
				        		           findViewById( R.id.relative_layout ).setVisibility( View.GONE );
				        		           findViewById( R.id.input_panel ).setVisibility( View.GONE );
				        		           findViewById( R.id.relative_layout_1 ).setVisibility( View.GONE );
				        		           findViewById( R.id.close ).setVisibility( View.VISIBLE );	
				        		      }
				           });
		 
		          }		 
		    	 
				  if (cursor != null) 
				  cursor.close();
				  
	}			



	 @Override
	 protected void onActivityResult(int requestCode, 
			                         int resultCode, 
			                         Intent data) 
	 {
		  if (resultCode != RESULT_OK) 
			     return;
		  
		  // 17032 is the request code checked for the account picker's answer. After a successful
		  // pick the storage is relocated and the export message is replayed so the report is
		  // written.
		  if (requestCode == 17032)
			{
			  AccountPicker ac = new AccountPicker();
			  ac.handleResult( host , data );

			  if (ac.hasAccount( getApplicationContext() ))
			  {
   			     ConfigStore.relocateStorage( getApplicationContext() );
   			     
			     Message m = new Message();
			     m.arg1 = R.id.period_picker;
			     menuCallback.handleMessage( m );
			  }

			}
	 }      // onActivityResult
	 
	 @Override
	 public void onConfigurationChanged(Configuration newConfig) 
	{
	 super.onConfigurationChanged(newConfig);

	  	// Re-running the search rebuilds the rows, whose minimum width depends on the screen
	  	// width.
	  	View b = findViewById( R.id.search_icon );   // simulez apasarea
	 	b.performClick();
	}

	 
	 @SuppressLint("SimpleDateFormat")
	 @Override
	  protected void onCreate(Bundle savedInstanceState) 
	  {
		 super.onCreate( savedInstanceState );
		 
		 ThemeUtils.applyThemeWithDefault(host);

		 // Stored in static fields so that buildResults can read them.
		 colorAccent = ThemeUtils.getThemeColor( host, R.attr.colorAccent );
		 colorText = ThemeUtils.getThemeColor( host, R.attr.colorText );
		 colorSecondaryText = ThemeUtils.getThemeColor( host, R.attr.colorSecondaryText );
		 colorHighlight = ThemeUtils.getThemeColor( host, R.attr.colorHighlightText );
		 colorDivider = ThemeUtils.getThemeColor( host, R.attr.colorDivider );
		 colorMuted = ThemeUtils.getThemeColor( host, R.attr.colorMutedText );
		 colorNotes = ThemeUtils.getThemeColor( host, R.attr.colorNotesText );

	     requestWindowFeature( Window.FEATURE_NO_TITLE  );
	     setContentView( R.layout.search_servant_reservation); 
	     
		 // The banner ad is loaded and shown only when isPromoDue is false. Otherwise adView stays
		 // null, and the lifecycle methods skip it.
		 if (!TrialPeriods.isPromoDue(host))
	     {
	       AdConfig config = new AdConfig();

	       adView = (AdView)findViewById(R.id.ad_view);
	       adView.loadAd( config.createBannerAd( host ) );
	       findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
	     }
	     else
	       findViewById(R.id.ad_view).setVisibility(View.GONE);
		
		 settings = new ConfigStore(getApplicationContext());;
		 appValues = ConfigStore.readAll(getApplicationContext());
		 database = new BackupDatabaseHelper(getApplicationContext());
		 
		 pendingId = -1;

		 pickerButton = findViewById( R.id.picker_button );
		 pickerButton.setOnClickListener( (v) -> ItemPopups.showItemPopup( host , v , database , selectionCallback) );
	
		 final ImageView buttonSearch = (ImageView)findViewById( R.id.search_icon );   
		 buttonSearch.setOnClickListener( new OnClickListener() 
		 {	        		     
    	 public void onClick( View v )
    	  { onSearchClick( v ); }
		 }); 
		 
		     ((RelativeLayout) findViewById( R.id.relative_layout )).setVisibility( View.GONE );
		     ((LinearLayout) findViewById( R.id.input_panel )).setVisibility( View.GONE );
		     UiHelper.bindSelectAllCheckbox( host );
           	 
		     // The confirmation dialog opens only when countCheckedItems reports more than zero
		     // checked items.
		     final ImageButton buttonSearchClose = (ImageButton)findViewById( R.id.relative_layout_1 );
		     buttonSearchClose.setOnClickListener( new OnClickListener() 
		     {	        		     
		      public void onClick( View v )
			  {
			    if (UiHelper.countCheckedItems(host, database, true) > 0)
		        {
			      ConfirmDialog.showConfirmDialog( v, "?" , "" , closeCallback , false );
			    }
		      } 
		     }); 
		         
		     findViewById(R.id.relative_layout_1).setVisibility( View.GONE );
		     findViewById(R.id.close).setVisibility( View.VISIBLE );   
		     findViewById(R.id.close).setOnClickListener( (v) -> { onCloseClick(v); } );
		     

		    // The range comes from the saved timestamps, with true selecting the start and false
		    // the end.
		    if (fromDate == null)     // Ia data din setari
		    {  
		    	fromDate = Calendar.getInstance();
		    	fromDate.setTimeInMillis( UiHelper.loadTimestamp( getApplicationContext(), true));
		    }

		    if (toDate == null)
		    {  
		    	toDate = Calendar.getInstance();
		    	toDate.setTimeInMillis( UiHelper.loadTimestamp( getApplicationContext(), false));
		    }

		           // data referintei !
		    ((TextView)findViewById( R.id.pick_date_from )).setText( TimeFormat.formatDayMonthYear(host, fromDate) + "  -  " +
		         TimeFormat.formatDayMonthYear(host , toDate) );
	
	        // The settings button opens the filter popup with the current range. Its choices come
	        // back through menuCallback.
	        findViewById( R.id.settings ).setOnClickListener( (v) -> 
		         { (new FilterPopup()).showFilterPopup( host , menuCallback , fromDate , toDate , false ); } );

		        
		        // This local variable refers to the same view as the pickerButton field. "?" marks
		        // that no item is picked yet.
		        Button pickerButton = (Button)findViewById( R.id.picker_button );
				pickerButton.setText( "?" );
	
				selectedId = -1;
				selectedColorIndex = -1;

				// Fills labelsById from the database once the helper exists.
				loadLabels();

	}    // onCreate
	
	
	 @Override
	  public boolean onCreateOptionsMenu( Menu menu) 
	  {
		 FilterPopup filter = new FilterPopup();
		 filter.showFilterPopup( host, menuCallback,  fromDate , toDate , false );
        
	  return false;
	  }
		

	 @Override
	  protected void onDestroy() 
	  {			  
		   if (adView != null) 
		       adView.destroy();   
		   
		   // Cancels a running search before the database it reads is closed.
		   if (loadTask != null)
           if (!loadTask.isCancelled())
			   loadTask.cancel( true );
           loadTask = null;
		      if ( database != null ) database.close();

		      // Sets the same "nothing chosen" result as the close button.
		      Intent intent = new Intent();
                 intent.putExtra( "to_year" , -1 );
              	 intent.putExtra( "to_month" , -1 );
      		     intent.putExtra( "to_day" , -1 );
      		     intent.putExtra( "to_time" , "" );
              	 setResult( Activity.RESULT_OK , intent );
      		
		    super.onDestroy();
		    
	  }
	  
	    @Override
	    public boolean  onKeyDown( int keyCode , KeyEvent event ) 
	    {
		        switch( keyCode )
		    		{
		    			case KeyEvent.KEYCODE_BACK:
		    				
		    				       // While the checkbox panel is showing, Back rebuilds the
		    				       // results and switches the panel instead of leaving.
		    				       if ( host.findViewById( R.id.input_panel ).getVisibility() == View.VISIBLE ) 
	    				           {   // fortez vizualizarea rezultatelor
		    				    	   findViewById( R.id.search_icon ).performClick();
		    				    	   UiHelper.toggleFilterPanel( host );
					       			   return true;
			    				   }
		    				    	   
		    				    // Here the result carries no extras, unlike the close button and
		    				    // onDestroy.
		    				    setResult( Activity.RESULT_OK );   	   
				    			finish();

		    				    return true;
		    				    
		    			default:
		    				return  super.onKeyDown(keyCode, event);
		    	  }
	    }	  
	  
	    @Override
	    protected void onPause()
	    {
	        if (adView != null) adView.pause();
	  
	        super.onPause();
	    }

	    @Override
	    protected void onResume()
	    {
	    	super.onResume();
	  
	    	if (adView != null) adView.resume();
	    	 
	    }
		 
	    /**
	     * Every start clears both panels and searches again with the current selectedId, which is
	     * -1 before any pick. An empty result then hides the checkbox controls.
	     */
	    @Override
		 protected void onStart() 
		  {
			 super.onStart();
			        		      ((LinearLayout) host.findViewById( R.id.input_panel ) ).removeAllViews();
			        		      ((LinearLayout) host.findViewById( R.id.output_panel ) ).removeAllViews();
				  
			      onSearchClick( findViewById( R.id.search_icon ) );        // va da search
		  }
}
