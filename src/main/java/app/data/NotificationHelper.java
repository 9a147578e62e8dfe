/*
 * Builds and posts local notifications with a silent channel, a fixed large icon and auto-cancel.
 * On API 26 and above each method first registers a channel without badge or sound, then builds a
 * NotificationCompat notification and posts it under the caller's id, replacing any earlier
 * notification with that id. showNotification opens PurchaseProdAct and, for reminders, also
 * launches it at once. showScheduledReminder and showItemsReminder give each posting a time-based
 * content PendingIntent and a shared delete broadcast to ReminderReceiver2.
 * showDefaultNotification always uses the channel id held in resources.
 */
package app.data;

import compat.ChannelFactory;
import compat.ChannelHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import gmin.app.reservations.hr2.free.CsAppStartActivity;
import gmin.app.reservations.hr2.free.PurchaseProdAct;
import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.rmd.ReminderReceiver2;

import java.util.Calendar;

public abstract class NotificationHelper {
	/**
	 * reminder selects high importance, priority 1 and an immediate launch of PurchaseProdAct;
	 * pending decides whether tapping the notification opens that activity.
	 */
	public static void showNotification(Context ctxt, String channelId, String channelName, String message, int small_icon, int id, boolean pending, boolean reminder) {
         
		   // Below API 26 this value is never used, since channels are only created on newer
		   // releases.
		   int importance = NotificationManager.IMPORTANCE_HIGH;
		   if (Build.VERSION.SDK_INT >= 26) {
	        if (reminder)
	        	importance = NotificationManager.IMPORTANCE_HIGH;
	        else
	        	importance = NotificationManager.IMPORTANCE_DEFAULT;
               
	        final NotificationChannel channel = ChannelFactory.create(channelId, channelName, importance);
	           
	        channel.setShowBadge(false);
	        // A null sound makes the channel silent; the audio attributes are still supplied with
	        // it.
	        channel.setSound(null, new AudioAttributes.Builder()
	             .setUsage(AudioAttributes.USAGE_NOTIFICATION)
	             .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
	             .build());
	        
	        final NotificationManagerCompat notifyMgr = NotificationManagerCompat.from(ctxt);
	        notifyMgr.createNotificationChannel(channel);
		   }
			 
		final NotificationManagerCompat notifyMgr = NotificationManagerCompat.from(ctxt);
		  
		  Intent notificationIntent = new Intent(ctxt, PurchaseProdAct.class);
	      notificationIntent.putExtra("tt", "cxxxx");
	      notificationIntent.putExtra("bd", message);
	      // Request code 0 with FLAG_UPDATE_CURRENT means every notification from this method
	      // shares one PendingIntent, so the newest call's "bd" message replaces the extras of any
	      // older one still shown.
	      PendingIntent intent = PendingIntent.getActivity(ctxt, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	       
	      final NotificationCompat.Builder builder = new NotificationCompat.Builder(ctxt, channelId)
	      .setSmallIcon(small_icon)
	      .setLargeIcon(BitmapFactory.decodeResource(ctxt.getResources(), R.drawable.biglogobig))
	      .setContentTitle(message)
	      .setOngoing(false)
	      .setSound(null, AudioManager.STREAM_NOTIFICATION)
	      .setAutoCancel(true);
	      
	      // The builder already received channelId; this sets it again only on releases that use
	      // channels.
	      if (Build.VERSION.SDK_INT >= 26) {
	            builder.setChannelId(channelId);
	      }
	      
	      if (pending) {
	         builder.setContentIntent(intent);
	      }
	      
	     if (reminder) {
	    	 
	         // The activity is started directly, not only from the notification;
	         // FLAG_ACTIVITY_NEW_TASK is needed when ctxt is not an Activity.
	         final Intent i = new Intent(ctxt, PurchaseProdAct.class);
             i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
             ctxt.startActivity(i);
	    	 // 1 and 0 are the values of PRIORITY_HIGH and PRIORITY_DEFAULT, which only affect
	    	 // devices below API 26.
	    	 builder.setPriority(1);
             builder.setFullScreenIntent(null, true);
	      } else {
	    	 builder.setPriority(0);
	      }
	   
	      notifyMgr.notify(id, builder.build());
	   }
	 
	 
	/**
	 * Always uses a high-importance channel; tapping opens CsAppStartActivity with the message,
	 * and dismissing sends the "BE" broadcast.
	 */
	public static void showScheduledReminder(Context ctxt, String channelId, String channelName, int id, String message, int icon) {
	   if (Build.VERSION.SDK_INT >= 26) {
	        final NotificationChannel channel = ChannelFactory.create(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
	           
	        channel.setShowBadge(false);
	        channel.setSound(null, new AudioAttributes.Builder()
	             .setUsage(AudioAttributes.USAGE_NOTIFICATION)
	             .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
	             .build());
	        final NotificationManagerCompat notifyMgr = NotificationManagerCompat.from(ctxt);
	        notifyMgr.createNotificationChannel(channel);
	   }
	   
	   final NotificationManagerCompat notifyMgr = NotificationManagerCompat.from(ctxt);
	   Intent i = new Intent(ctxt, CsAppStartActivity.class);
       i.putExtra("tt", "cxxxx");
       i.putExtra("bd", message);
	   final Calendar cal = Calendar.getInstance();
       // Request code is minute*100+second, for example 14:07:35 gives 735, in the range 0 to
       // 5959. Reminders posted in different seconds of an hour keep their own extras, while two
       // in the same second, or exactly an hour apart, share one PendingIntent.
       PendingIntent cnt = PendingIntent.getActivity(ctxt, cal.get(Calendar.MINUTE)*100 + cal.get(Calendar.SECOND), i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
       Intent inte = new Intent(ctxt, ReminderReceiver2.class);
       inte.setAction("BE");
       // Fixed request code 0 and action "BE" give every reminder the same delete broadcast, which
       // carries no notification id.
       PendingIntent pendingIntent = PendingIntent.getBroadcast(ctxt.getApplicationContext(), 0, inte, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	   final NotificationCompat.Builder builder = new NotificationCompat.Builder(ctxt, channelId)
		  .setSmallIcon(icon)
		   .setLargeIcon(BitmapFactory.decodeResource(ctxt.getResources(), R.drawable.biglogobig))
		  .setContentTitle(message)
		  .setPriority(Notification.PRIORITY_HIGH)
		  .setFullScreenIntent(null, true)
		  .setContentIntent(cnt)
          .setDeleteIntent(pendingIntent)
		  .setSound(null, AudioManager.STREAM_NOTIFICATION)
		  .setLocalOnly(true)
          .setAutoCancel(true);
	   
	   if (Build.VERSION.SDK_INT >= 26) {
		   builder.setChannelId(channelId);
	   }
	   notifyMgr.notify(id, builder.build());
    }
	 
	 
	 
	/**
	 * The channel used is default_channel_id from resources; the channelId argument becomes the
	 * content title and channelName becomes both the big text and the "bd" extra.
	 */
	public static void showDefaultNotification(Context ctxt, String channelId, String channelName, int icon, int id) {
	        if (Build.VERSION.SDK_INT >= 26) {
	            ChannelHelper.prepare();
	            final NotificationChannel channel = ChannelFactory.create(ctxt.getString(R.string.default_channel_id), ctxt.getString(R.string.channel_description), NotificationManager.IMPORTANCE_DEFAULT);
	            channel.setShowBadge(false);
	            channel.setSound(null, new AudioAttributes.Builder()
	            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
	            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
	             .build());
	            
	           final NotificationManagerCompat notifyMgr = NotificationManagerCompat.from(ctxt);
	           // Channel name and description both come from resources here, not from the
	           // arguments.
	           notifyMgr.createNotificationChannel(channel);
		    }
	   
		   final NotificationManagerCompat notifyMgr = NotificationManagerCompat.from(ctxt);
		   Intent notificationIntent = new Intent(ctxt, CsAppStartActivity.class);
		   notificationIntent.putExtra("tt", "cxxxx");
		   notificationIntent.putExtra("bd", channelName);
	       // Request code 0 makes repeated default notifications share one content PendingIntent,
	       // so the latest "bd" text wins.
	       PendingIntent intent = PendingIntent.getActivity(ctxt, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	       final NotificationCompat.Builder builder = new NotificationCompat.Builder(ctxt, ctxt.getString(R.string.default_channel_id)) 
		      .setStyle(new NotificationCompat.BigTextStyle().bigText(channelName))
		      .setSmallIcon(icon)
		       .setLargeIcon(BitmapFactory.decodeResource(ctxt.getResources(), R.drawable.biglogobig))
		      .setContentTitle(channelId)
		      .setPriority(Notification.PRIORITY_DEFAULT)
		      .setFullScreenIntent(null, true)
		      .setContentIntent(intent)
		      .setSound(null, AudioManager.STREAM_NOTIFICATION)
		      .setLocalOnly(true)
	          .setAutoCancel(true);
	       if (Build.VERSION.SDK_INT >= 26) {
	           builder.setChannelId(ctxt.getString(R.string.default_channel_id));
	       }
	       notifyMgr.notify(id, builder.build());
	}
	 
	/**
	 * export switches the tap target from CsAppStartActivity to an items list addressed by class
	 * name; the rest matches showScheduledReminder.
	 */
	public static void showItemsReminder(Context ctxt, String channelId, String channelName, int id, String message, int icon, boolean export) {
		   if (Build.VERSION.SDK_INT >= 26) {
	        final NotificationChannel channel = ChannelFactory.create(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
	        channel.setShowBadge(false);
	        channel.setSound(null, new AudioAttributes.Builder()
	             .setUsage(AudioAttributes.USAGE_NOTIFICATION)
	             .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
	             .build());
	           
	        final NotificationManagerCompat notifyMgr = NotificationManagerCompat.from(ctxt);
	        notifyMgr.createNotificationChannel(channel);
		   }
	           
		   final NotificationManagerCompat notifyMgr = NotificationManagerCompat.from(ctxt);
		   
		   Intent i = null;
		   if (export) {
		   i = new Intent();
	       // The component is built from the pgName string resource plus ".ItemsListAct", so it
	       // can point into the package named there.
	       i.setClassName(ctxt.getString(R.string.pgName), ctxt.getString(R.string.pgName) + ".ItemsListAct");
	       i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	       i.putExtra("po", true);
	       // The theme index travels with the intent alongside the "po" flag.
	       i.putExtra("thi", ThemeUtils.getThemeIndex(ctxt));
		   } else {
			   i = new Intent(ctxt, CsAppStartActivity.class);
		       i.putExtra("tt", "cxxxx");
		       i.putExtra("bd", message);
		   }
	        
	       final Calendar cal = Calendar.getInstance();
	       // Same minute*100+second request code as the scheduled reminder, with the same sharing
	       // rule.
	       PendingIntent cnt = PendingIntent.getActivity(ctxt, cal.get(Calendar.MINUTE)*100 + cal.get(Calendar.SECOND), i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	       Intent inte = new Intent(ctxt, ReminderReceiver2.class);
	       inte.setAction("BE");
	       PendingIntent pendingIntent = PendingIntent.getBroadcast(ctxt.getApplicationContext(), 0, inte, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	       final NotificationCompat.Builder builder = new NotificationCompat.Builder(ctxt, channelId)
		       .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
		       .setSmallIcon(icon) 
		       .setLargeIcon(BitmapFactory.decodeResource(ctxt.getResources(), R.drawable.biglogobig))
		       .setContentTitle(ctxt.getString(R.string.show_itemlist))
		       .setPriority(Notification.PRIORITY_HIGH)
		       .setFullScreenIntent(null, true)
		       .setContentIntent(cnt)
	           .setDeleteIntent(pendingIntent)
	           .setLocalOnly(true)
		       .setAutoCancel(true);
	       
	       if (Build.VERSION.SDK_INT >= 26 ) {
	  	     builder.setChannelId(channelId);
	  	   }
	       notifyMgr.notify(id, builder.build());
	 }

}
