/*
 * Shows one stored photo with zoom, its storage location and two description texts, and lets the
 * user edit the description, delete the record or share the file. The intent extras id, pfd and cn
 * supply the row id, photo directory and contact name. onCreate loads the row to build photoPath,
 * onStart loads the image 100 ms later, and onResume rereads the description columns so edits made
 * in EditDescrTextAct show on return. Delete goes through a confirm dialog whose callback removes
 * the row and finishes with RESULT_OK.
 */
package gmin.app.reservations.hr2.free;

import app.data.BackupDatabaseHelper;
import app.data.ConfirmDialog;
import data.FeatureFlags;
import app.data.PageQueries;
import app.data.PanelAnimator;
import app.data.PhotoThumbnails;
import app.data.ThemeUtils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

/* PhotoViewAct : zoom(!!) external image file view */

public class PhotoViewAct extends Activity
{

	Activity activity = this;
	private BackupDatabaseHelper dbHelper;
	/**
	 * The default -1 means no id was passed, and onCreate then stops before loading anything.
	 */
	long rowId = -1;
	private PanelAnimator animator;
	private String photoDir;
	/**
	 * Directory plus the file name stored in the row. It stays null when onCreate returns early,
	 * and onStart still passes it to loadImage.
	 */
	private String photoPath;
	private String contactName;
	
	/**
	 * Tracks whether the description panel is open; the description button flips it.
	 */
	boolean descrVisible;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ThemeUtils.applyThemeWithDefault(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photo_view_act);
		
		dbHelper = new BackupDatabaseHelper(getApplicationContext());
		
		
		Intent intent = getIntent();
		rowId = intent.getLongExtra("id", -1);
		photoDir = intent.getStringExtra("pfd");
		contactName = intent.getStringExtra("cn");
		
		
		activity.findViewById(R.id.descriptionLayout).setVisibility(View.GONE);
		
		findViewById(R.id.description).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0)
			{
				boolean wasVisible = descrVisible;
				View descrText = activity.findViewById(R.id.descriptionLayout);
				if (!wasVisible)
				{
					descrText.setVisibility(View.VISIBLE);
					descrVisible = true;
				}
				else
				{
					descrText.setVisibility(View.GONE);
					descrVisible = false;
				}
			}
		});
		
		
		((ImageView) findViewById(R.id.edtDescText)).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				Intent intent = new Intent(activity, EditDescrTextAct.class);
				// The row id is sent boxed as a Long. dcn1 and dcn2 name the two columns the
				// editor works on.
				intent.putExtra("rid", Long.valueOf(rowId));
				intent.putExtra("tl", contactName + " / " + activity.getString(R.string.toastFile));
				intent.putExtra("tn", activity.getString(R.string.ID_PHOTO));
				intent.putExtra("dcn1", activity.getString(R.string.eventPairsDescrTextCn1));
				intent.putExtra("dcn2", activity.getString(R.string.eventPairsDescrTextCn2));
				startActivity(intent);
			}
			
		});
		
		
		findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0)
			{
				finish();
			}
			
		});
		
		findViewById(R.id.delete).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The answer comes back through messageCallback, which deletes only for the
				// confirming button.
				ConfirmDialog.showConfirmDialog(v, "?", "", messageCallback, false);
			}
			
		});
		
		
		descrVisible = false;
		// With no id or an empty directory, setup ends here: no path, send button handling,
		// animator or round backgrounds.
		if ((rowId == -1) || (photoDir==null) || photoDir.trim().length()==0)
			return;
		
		ContentValues cv = PageQueries.loadPage(rowId, activity, dbHelper);
		if (cv==null)
			return;
		
		photoPath = photoDir + "/" +  cv.getAsString(activity.getString(R.string.eventPairsFileProxy));
		String rootDir = ContextCompat.getExternalFilesDirs(getApplicationContext(), null)[0].toString();
		// The root is the first app-specific external dir cut before "/Android". For example,
		// "/storage/emulated/0/Android/data/x/files" gives "/storage/emulated/0". The path must
		// contain "Android" or substring throws.
		String rootMarker = rootDir.substring(0, rootDir.indexOf("Android")-1);

		if (photoDir.startsWith(rootMarker))
			((TextView) findViewById(R.id.descrStoredFileDir)).setText(activity.getString(R.string.toastStorageDir).replace(":", " ") + "( "+this.getString(R.string.currentlyConnectedStorage).replace(":","") + " )" + ": ");
		else
			((TextView) findViewById(R.id.descrStoredFileDir)).setText(activity.getString(R.string.toastStorageDir) + ": ");
		((TextView) findViewById(R.id.storedFileDir)).setText(photoDir.replace(rootMarker, "") + "/" + cv.getAsString(activity.getString(R.string.eventPairsFileProxy)));
		
		File file = new File(photoPath);

		// The send button appears only when the feature flag is on; otherwise it is hidden.
		if (FeatureFlags.isEnabled(activity))
		{
			// only display send button if conditions are right
			findViewById(R.id.sendFile).setVisibility(View.VISIBLE);
			findViewById(R.id.sendFile).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v)
				{
					Intent send = new Intent(Intent.ACTION_SEND);
					File smallFile = new File(photoPath);
					// The authority is the package name plus ".provider", which must match a
					// provider declared by the app. The read-grant flag lets the receiving app
					// open the URI, and setPackage limits the chooser to the package named in
					// resources.
					send.setDataAndType(FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", smallFile), "image/*");
					send.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", smallFile));
					send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					send.setPackage(getString(R.string.whatsAppPkgName));
					startActivity(Intent.createChooser(send, getResources().getText(R.string.send_to)));
				}
			});
		}
		else
			findViewById(R.id.sendFile).setVisibility(View.GONE);
		
	
		animator = new PanelAnimator();
		animator.setupAnimations(activity);
		
		// Themes with an index above 4 get round backgrounds on all four buttons.
		if (ThemeUtils.getThemeIndex(activity) > 4)
		{
			findViewById(R.id.sendFile).setBackgroundResource(R.drawable.round_button_bckground);
			findViewById(R.id.description).setBackgroundResource(R.drawable.round_button_bckground);
			findViewById(R.id.delete).setBackgroundResource(R.drawable.round_button_bckground);
			findViewById(R.id.okButton).setBackgroundResource(R.drawable.round_button_bckground);
		}
	} // onCreate ..
	

	
	@Override
	protected void onDestroy()
	{
		// The helper is closed before super.onDestroy.
		if (dbHelper!=null)
			dbHelper.close();
		super.onDestroy();
	}
	
	

	
	@Override
	protected void onResume()
	{
		super.onResume();
		// dbHelper is created in onCreate before any early return, so this reload runs whenever a
		// row exists.
		if (dbHelper==null)
			return;

		ContentValues cv = PageQueries.loadPage(rowId, activity, dbHelper);
		if (cv==null)
			return;
		
		((TextView) findViewById(R.id.descrText)).setText(cv.getAsString(activity.getString(R.string.eventPairsDescrTextCn1)));
		((TextView) findViewById(R.id.descriptionText)).setText(cv.getAsString(activity.getString(R.string.eventPairsDescrTextCn2)));
	}

	
	
	Handler.Callback messageCallback = new Handler.Callback()
	{

		@Override
		public boolean handleMessage(Message msg)
		{
			// Any button but app_btn3 leaves the record untouched and returns false.
			if (msg.arg1!=R.id.app_btn3)
				return false;
			PageQueries.removePage(rowId, activity, dbHelper);
			setResult(Activity.RESULT_OK);
			finish();
			return false; 
		}
	};

	

	
	@Override
	protected void onStart()
	{
		super.onStart();

		findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);
		
		// The image load is posted 100 ms later, with progressLayout handed to the loader.
		// R.id.photo must be a ZoomImageView for the cast, and it allows up to 10x zoom.
		new Handler().postDelayed(new Runnable(){

			@Override
			public void run()
			{
				ImageView imageView = (ImageView) findViewById(R.id.photo);
				PhotoThumbnails.loadImage(activity, photoPath, imageView, findViewById(R.id.progressLayout));
				ZoomImageView photoView = (ZoomImageView) activity.findViewById(R.id.photo);
				photoView.setMaxZoom(10f);
			}
			
		}, 100L);
		

	}
	
	

	
	@Override
	protected void onStop()
	{
		// Adds nothing beyond the superclass call.
		super.onStop();
	}
	
	
} // [[ PhotoViewAct ]]
