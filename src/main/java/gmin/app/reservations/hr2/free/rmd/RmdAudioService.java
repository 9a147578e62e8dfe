/*
 * Runs a repeating alarm from intents that carry one of three actions, which the service's worker
 * thread handles one at a time. "BW" only re-arms an exact wake-up alarm five seconds ahead that
 * broadcasts "BW" to ReminderReceiver2. "BB" sets the "alen" preference flag, re-arms that alarm
 * and starts a thread that rings, waits the configured loop time and rings again while the flag
 * stays true. "BE" clears the flag and waits for that thread. The "alen" flag in the package-named
 * SharedPreferences is the only signal between the intents and the ringing thread, and on Android
 * O and later every intent first puts the service in the foreground with a silent notification.
 */
package gmin.app.reservations.hr2.free.rmd;

import compat.ChannelFactory;
import compat.ChannelHelper;

import app.data.ConfigStore;

import android.Manifest;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import gmin.app.reservations.hr2.free.R;

public class RmdAudioService extends IntentService {

    /**
     * Stream volume read before a ring forces its own, or -1 when none was saved. The completion
     * listener and the failure path both restore from it. It is static, so every service instance
     * shares it.
     */
    static int savedVolume =  -1;

    /**
     * Partial wake lock held by the ringing thread until its loop ends. It is static, so a later
     * "BB" thread's assignment overwrites the reference.
     */
    private static PowerManager.WakeLock wakeLock;
    /**
     * Player for the current ring, or null between rings. The completion listener releases it and
     * sets it back to null, so the next ring builds a fresh one.
     */
    MediaPlayer player = null;

    /**
     * Gives one alert matched to the phone's ringer mode: nothing when silent, a 350 ms buzz on
     * vibrate, and in normal mode the configured sound on the music stream at the configured
     * volume. The ringing thread calls it once per loop pass.
     */
    private void ringAlarm() {
        AudioManager audio = (AudioManager) getSystemService(getApplicationContext().AUDIO_SERVICE);
        switch( audio.getRingerMode() ){
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (v == null) {
                    break;
                }
                if (v.hasVibrator()) {
                    try {
                        v.vibrate(350);
                    } catch (Exception ex) {
                    }
                }
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                // A player left over from a pass that found no sound URI is not playing, so it is
                // reused here.
                if(player == null ) {
                    player = new MediaPlayer();
                } else if (player.isPlaying()) {
                    // The previous ring still holds the forced volume; let it finish.
                    break;
                }
                ContentValues cv = ConfigStore.readAll(getApplicationContext());
                String sUri = cv.getAsString(getApplicationContext().getString(R.string.setup_alarm_sound_key));
                // With no sound configured nothing plays, and the new player is kept for the next
                // pass.
                if(sUri== null || sUri.trim().length() == 0)
                    break;
                int volume = cv.getAsInteger(getApplicationContext().getString(R.string.setup_alarm_sound_volume_key));
                Uri sound = Uri.parse(sUri);
                // Reset first, so a failure before the volume is read leaves nothing to restore.
                savedVolume = -1;
                AudioManager audioManager;
                try {
                    audioManager = (AudioManager) getSystemService(getApplicationContext().AUDIO_SERVICE);
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // The forced volume stays on the music stream until completion or failure
                    // restores savedVolume.
                    audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE );
                    player.setDataSource(getApplicationContext(), sound);
                    // The listener is registered before prepare and start, so the first completion
                    // already restores the volume and frees the player.
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // restore audio volume
                            if(savedVolume != -1) {
                                AudioManager audioManager = (AudioManager) getSystemService(getApplicationContext().AUDIO_SERVICE);
                                audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE  );
                            }
                            player.reset();
                            player.release();
                            player = null;
                        }
                    });
                    player.prepare();
                    player.start();
                } catch (Exception ex) {
                    // Any failure from reading the volume through to start lands here. The forced
                    // volume is undone if one was saved, and the player is dropped so the next
                    // pass starts with a new one.
                    if (savedVolume != -1) {
                        audioManager = (AudioManager) getSystemService(getApplicationContext().AUDIO_SERVICE);
                        audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE  );
                    }
                    player.release();
                    player = null;
                }
                break;
        }
    }

    /**
     * Arms an exact RTC wake-up five seconds from now, unless "alen" is stored as false; a missing
     * flag counts as enabled. For example, now = 1,000,000 ms fires at 1,005,000 ms. The intent
     * has a fixed request code, action and data URI, so each call replaces the earlier pending
     * alarm instead of adding another.
     */
    private void scheduleAlarm(Context context ){
        SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        if( !prefs.getBoolean("alen", true) ){
            return;
        }

        Long timeMillis = System.currentTimeMillis() + 5000;

        Intent resultIntent = new Intent(context,  ReminderReceiver2.class);
        resultIntent.setAction("BW");
        Uri uriData = Uri.parse("myalarms://" + 1011);
        resultIntent.setData(uriData);
        PendingIntent pending = PendingIntent.getBroadcast(context, 1011 ,resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
        AlarmManager alarm = (AlarmManager)(context.getApplicationContext()).getSystemService(ALARM_SERVICE);
        AlarmManagerCompat.setExactAndAllowWhileIdle(alarm, AlarmManager.RTC_WAKEUP, timeMillis, pending);
    }

    /**
     * Stores the "alen" flag synchronously with commit, so the ringing thread sees the change on
     * its next read.
     */
    private void setAlarmEnabled(boolean enable ){
        SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = prefs.edit();
        if(enable) {
            spe.putBoolean("alen", true);
        }else {
            spe.putBoolean("alen", false);
        }
        spe.commit();
    }

    public RmdAudioService() {
        super("RmdAudioService");
    }

    Thread alarmThread;


    /**
     * Runs on the IntentService worker thread, and each intent finishes before the next starts.
     * The thread started for "BB" outlives this call.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        String channel_id = getString(R.string.alarmclock_channel_id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            ChannelHelper.prepare();
            // The channel and the notification are both made silent and minimal, so being in the
            // foreground adds no sound, badge or visible priority.
            NotificationChannel channel = ChannelFactory.create(channel_id, getString(R.string.alarmclock_channel_desc), NotificationManager.IMPORTANCE_NONE);

            channel.setShowBadge(false);


            AudioAttributes att = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            Uri sound = null;
            channel.setSound(sound, att);

            NotificationManagerCompat notificationManager =
                    NotificationManagerCompat.from(getApplicationContext());

            notificationManager.createNotificationChannel(channel);

            Notification notification = new NotificationCompat.Builder(getApplicationContext(), channel_id)
                    .setContentTitle(getString(R.string.alarmclock_channel_name))
                    .setSmallIcon(R.drawable.clock_alarm_notif)
                    .setSound(null, AudioManager.STREAM_NOTIFICATION)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setFullScreenIntent(null, true)
                    .setAutoCancel(true)
                    .setContentText(
                            getString(R.string.alarmclock_channel_name) + "-" + getString(R.string.rmd_audio_starting_txt).replace(":","")
                    )
                    .build();
            // Fixed notification id 100, the same for every intent this service handles.
            startForeground(100, notification);
        }


        if (action.equals("BW")) {
            scheduleAlarm(getApplicationContext());
        } else if (action.equals("BB")) {
            setAlarmEnabled(true);
            scheduleAlarm(getApplicationContext());
            // Ringing thread: it raises its priority, holds the wake lock and loops until the
            // "alen" flag reads false.
            alarmThread = new Thread( new Runnable(){
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                    // Without the wake-lock permission the thread ends before ringing at all.
                    if (checkSelfPermission(Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK, "hr2f:AL7A43k93aU");
                    if(wakeLock != null ) {
                        try { wakeLock.acquire(); } catch (Exception ex ){}
                    }
                    try {
                    // Loop delay from the config store, added as is to a millisecond timestamp; a
                    // stored 10000 gives about ten seconds between rings.
                    long delay  = Long.parseLong(ConfigStore.lookupValue(getApplicationContext(), getApplicationContext().getString(R.string.setup_alarm_loop_sec_key)));
                    SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
                    boolean enabled = prefs.getBoolean("alen", false);
                    while( enabled ) {
                        ringAlarm();
                        long tout = System.currentTimeMillis();
                        // Busy poll that re-reads the flag on every pass, so a cleared flag cuts
                        // the wait short instead of waiting out the delay.
                        while( enabled && System.currentTimeMillis() < tout + delay ) {
                            prefs = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
                            enabled = prefs.getBoolean("alen", false);
                        }
                    }
                    } finally {
                    // Reached once the flag reads false or the loop throws. The wake lock is held
                    // for the whole ringing period.
                    if(wakeLock != null ) {
                        try {wakeLock.release(); } catch (Exception ex ) {}
                    }
                    }
                }
            });
            alarmThread.start();
        } else if (action.equals("BE")) {
            // Clearing the flag is what ends the thread's loop. The spin below waits up to 30
            // seconds for that, then interrupts the thread.
            setAlarmEnabled(false);
            long timeout=System.currentTimeMillis();
            // alarmThread belongs to this service instance; if another instance handled the
            // earlier "BB", only the cleared flag stops its thread.
            if (alarmThread != null) {
            while( alarmThread.isAlive() && System.currentTimeMillis() < timeout + 30000 ){
                // waiting alarm thread to finish
            }
            alarmThread.interrupt();
            }
        }
    }

}
