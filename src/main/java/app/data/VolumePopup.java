/*
 * Shows a seek bar popup for choosing a volume. Moving the bar stores the level in a static field,
 * plays a sample through AlarmPlayer with the alarm tag, and updates the title's percentage.
 * Closing the popup sends the last level to the caller. All state is kept in static fields shared
 * by showVolumePopup and VolumeSeekListener, so the listener depends on showVolumePopup having set
 * them first, and a newer popup overwrites the state of an older one.
 */
package app.data;

import gmin.app.reservations.hr2.free.R;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import app.reminder.scheduler.AlarmPlayer;
import ui.PopupBuilder;

public abstract class VolumePopup {
 static Activity  activity;
 static BackupDatabaseHelper searchCriteria;
 /**
  * Starts at currVol, so dismissing without moving the bar reports the original level.
  */
 static int         volume;
 static String          tag;

 private  static PopupBuilder popupBuilder;
 private  static View popupView;
 static AlarmPlayer volumeStore;
 /**
  * A single listener instance reused by every popup, reading the shared static state.
  */
 static VolumeSeekListener  seekListener = new VolumeSeekListener();
 
 
 /**
  * Sends the current static volume in Message.arg1, queued on the calling thread's Looper. It
  * always returns true.
  */
 public static boolean sendVolume(Handler.Callback resultReceiver) {
	Handler h = new Handler(resultReceiver); 
	Message result = new Message();
	result.arg1 = VolumePopup.volume;
	h.sendMessage(result);
	return true;
 }//sendVolume 
 
 public static void showVolumePopup(
		 final Activity act, 
		 View parentView, 
		 BackupDatabaseHelper criteria, 
		 int currVol,
                 String alarmTag,
		 final Handler.Callback resultReceiver){
	
	activity = act;
        tag = alarmTag;
	searchCriteria = criteria;
	volume = currVol;
	
	volumeStore = new AlarmPlayer(activity);

	popupBuilder = new PopupBuilder(); 
	popupBuilder.create(activity, R.layout.popup_volume);
	
	popupView = popupBuilder.getView();
	PopupWindow window = popupBuilder.getWindow();

	AudioManager audioManager =  (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

	SeekBar sb = (SeekBar) popupView.findViewById(R.id.volume_seeker);
	// The bar's range is the music stream's maximum volume, so progress values are raw stream
	// volume steps, not percentages.
	sb.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
	sb.setProgress(currVol);
	// The listener is attached after setProgress, so setting the initial value does not trigger
	// playback.
	sb.setOnSeekBarChangeListener(seekListener);
	
	// The percentage uses integer division. For example, currVol 7 with max 15 gives 700/15 = 46
	// %.
	popupBuilder.setTitle(activity.getString(R.string.volume)+"   "+(currVol*100/sb.getMax())+" %"); 
	
	//report the chosen volume when the popup closes
	window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			// Runs on every kind of dismissal, so the caller always receives the final level.
			public void onDismiss() {
				VolumePopup.sendVolume(resultReceiver);
			}
	});

	int theme = ThemeUtils.getThemeIndex(activity);
	popupBuilder.show(activity, parentView, theme);
}//showVolumePopup 
 

 static class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
	 /**
	  * Also fires for programmatic changes, not only user drags. Each change plays the alarm sound
	  * at the new level.
	  */
	 public void onProgressChanged(SeekBar v, int newVol, boolean fromUser) {
		volume = newVol;
		volumeStore.play(volume, VolumePopup.tag);
                
		popupBuilder.setTitle(
				activity.getString(R.string.volume)+"   "+
					newVol*100/v.getMax()+" %"); 
	 }//onProgressChanged
		
	 public void onStartTrackingTouch(SeekBar v) {}
	 public void onStopTrackingTouch(SeekBar v) {}
 
 } //class VolumeSeekListener
 
} // VolumePopup
