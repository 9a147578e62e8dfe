/*
 * Turns incoming Firebase Cloud Messaging pushes into at most one local notification. handleIntent
 * copies every intent extra into a RemoteMessage and hands it to onMessageReceived. On Android O
 * and later, onMessageReceived first deletes the message's notification channel and cancels all
 * shown notifications, then passes the notification title and body to showNotification.
 * showNotification reads angle-bracket tags from both strings: flag tags in the title decide
 * whether anything is shown and which conditions must hold, and text tags picked by device
 * language give the final title and body for NotificationHelper.
 */
package gmin.app.reservations.hr2.free.fcm;

import app.data.NotificationHelper;
import app.data.TrialPeriods;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;

import app.reminder.scheduler.SmsHelper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import gmin.app.reservations.hr2.free.R;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyFcmService extends FirebaseMessagingService
{
    private final String tag = "XXX_SrvcFCM";
	
	
	
    /**
     * True when the package manager resolves at least one service for the explicit package and
     * class names held in string resources; showNotification requires this only for messages
     * flagged CL.
     */
    private boolean isServiceAvailable( final android.content.Context context )
    {
        final android.content.Intent service = new android.content.Intent( );
        service.setClassName(context.getString(R.string.fpack_package) , context.getString(R.string.fpack_serv_cl) );

        final java.util.List<android.content.pm.ResolveInfo> ris = context.getPackageManager().queryIntentServices( service, 0 );

        return ( ris.size() > 0 ) ;
    }
    
    private boolean isNotifyAllowed()
    {
      return true;
    }
    
    
    
    @Override
    public void handleIntent(Intent intent) {
    	
        super.handleIntent(intent);
        
        
        try
        {
	       	 if (intent.getExtras() != null)
	         {
	       		 final RemoteMessage.Builder builder = new RemoteMessage.Builder("MyFirebaseMessagingService");
	             // Each extra becomes a string data entry; a null extra value throws here and
	             // sends control to the catch block.
	             for (String key : intent.getExtras().keySet()) 
	             {
	                 builder.addData(key, intent.getExtras().get(key).toString());
	             }
	             onMessageReceived(builder.build());
	         }
	       	 else
               super.handleIntent(intent);
	       	
        } catch (Exception e)
        {
			super.handleIntent(intent);
		}
    }    
    
    @Override
    public void onMessageReceived(RemoteMessage message) 
    {
    	// The channel id is null when the message has no notification part, so only a channel
    	// named by the push is deleted.
    	String s = message.getNotification() != null ? message.getNotification().getChannelId() : null;
    	
    	
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
    	{
    		if (s != null)
    			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).deleteNotificationChannel(s);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
        }
        

    	if (!isNotifyAllowed())
    		return;
        
        if ( message.getData().size( ) > 0 )
        {
        	String working_language = Locale.getDefault().getLanguage();
        }

        
      	// Data-only messages end here without showing anything.
      	if (message.getNotification() != null)
    		showNotification(message.getNotification().getTitle(), message.getNotification().getBody());
    }
    
    
    
    public void showNotification(String title, String msg)
    {
    	// Languages other than these eight fall back to "EN"; a kept code such as "de" stays lower
    	// case, and every later comparison upper-cases it.
    	String working_language = Locale.getDefault().getLanguage();
    	if (!working_language.toUpperCase().equals("ES")
    			&& !working_language.toUpperCase().equals("DE")
    			&& !working_language.toUpperCase().equals("FR")
    			&& !working_language.toUpperCase().equals("IT")
    			&& !working_language.toUpperCase().equals("PT")
    			&& !working_language.toUpperCase().equals("PL")
    			&& !working_language.toUpperCase().equals("RU")
    			&& !working_language.toUpperCase().equals("JA"))
    		working_language = "EN"; 
    	
    	
    	String s_title = null;
    	String s_msg = null;
    	boolean b_del = false;
    	boolean b_cl = false;
    	boolean b_sl = false;
    	boolean b_wc = false;
    	
    	
		Pattern tag_pattern = Pattern.compile("<TH:(.*?)></>",  Pattern.DOTALL);
		// title and body carry <TH:...> flag tags and <DF:...> or <language:...> text tags
		tag_pattern = Pattern.compile(
				Pattern.quote("<") + "(.*?)" + Pattern.quote(">"),
				Pattern.DOTALL);
		// The non-greedy pattern yields each tag's inner text, so a title "<TH:NTO:SL><EN:Hi>"
		// gives "TH:NTO:SL" and then "EN:Hi".
		final Matcher m_t = tag_pattern.matcher(title);
		while (m_t.find()) 
		{
			if (m_t.group(1) == null)
				continue;
			
			if (m_t.group(1).toUpperCase().startsWith("TH:"))
			{
				if (m_t.group(1).length( ) > m_t.group(1).indexOf(":")+1)
				{
					// Everything after the first colon is split into flags, so "TH:NTO:SL" gives
					// "NTO" and "SL" and sets b_del and b_sl; a bare "TH:" fails the length check
					// and sets none.
					String s_ids = m_t.group(1).substring(m_t.group(1).indexOf(":")+1);
					final String[] str_array = s_ids.split(":");
					
			        for (final String s : str_array)
			        {
			        	if (s.toUpperCase().equals("NTO" ))
			        		b_del = true;
			        	
			        	if (s.toUpperCase().equals("CL" ))
			        		b_cl = true;

			        	if (s.toUpperCase().equals("SL" ))
			        		b_sl = true;

			        	if (s.toUpperCase().equals("WC" ))
			        		b_wc = true;
			        }
				}
				continue;
			}
			
			
			// The first tag that starts with "DF" or the language code and has text after its
			// colon wins. A DF tag placed before the language tag therefore takes precedence, and
			// flag tags after the chosen text tag are never read.
			if ((m_t.group(1).toUpperCase().startsWith("DF") || m_t.group(1).toUpperCase().startsWith(working_language.toUpperCase()) )
					&& m_t.group(1).length( ) > m_t.group(1).indexOf(":")+1)
    		{
    			s_title = m_t.group(1).substring(m_t.group(1).indexOf(":")+1);
    			break;
    		}
		}
    	
    	// Without the NTO flag the message shows nothing.
    	if (!b_del)
    		return;
    	
    	// Each flag adds one requirement: CL needs the resolvable service, SL needs SmsHelper's
    	// service check, and WC needs an active webcal trial.
    	if (!isServiceAvailable(getApplicationContext()) && b_cl)
    		return ;
    	final SmsHelper smsHelper = new SmsHelper();
    	if (!SmsHelper.isServiceAvailable(getApplicationContext()) && b_sl)
    		return ;
    	if (!TrialPeriods.isWebcalActive(getApplicationContext()) && b_wc)
    		return ;
    	
    	if (s_title == null)
    		return;
    	
		
		// The body is scanned with the same pattern, but only for text tags; flag tags in it are
		// ignored.
		final Matcher m_b = tag_pattern.matcher(msg);
		while (m_b.find()) 
		{
			if (m_b.group(1) == null)
				continue;
			
			if ((m_b.group(1).toUpperCase().startsWith("DF") || m_b.group(1).toUpperCase().startsWith(working_language.toUpperCase()) )
					&& m_b.group(1).length( ) > m_b.group(1).indexOf(":")+1)
    		{
    			s_msg = m_b.group(1).substring(m_b.group(1).indexOf(":")+1);
    			break;
    		}
		}
    	
		if (s_msg == null)
    		return;
    	

    	final Calendar calendar = Calendar.getInstance( );
		// Both texts are the tag contents after the first colon, so "<EN:Hi>" gives "Hi".
		NotificationHelper.showDefaultNotification(getApplicationContext(), s_title, s_msg, R.drawable.ic_launcher, 3);
    }
    
    
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
	}


	@Override
	public void onRebind(Intent intent) 
	{
		super.onRebind(intent);
	}

}
