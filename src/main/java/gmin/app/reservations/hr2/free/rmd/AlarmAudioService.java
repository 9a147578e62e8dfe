/*
 * Service that plays the configured alarm sound repeatedly until the shared preference flag "alen"
 * turns false. startAlarmThread starts at most one live thread per instance. That thread takes a
 * static wake lock and reads the repeat interval from ConfigStore. It then plays the sound, sleeps
 * for the interval, and re-reads the flag until it is false, and finally releases the lock.
 * playAlarmSound follows the ringer mode: in normal mode it plays the sound at the configured
 * volume on the music stream and later restores the old volume; in vibrate mode it vibrates
 * briefly; in silent mode it does nothing. The lock can also be released from outside through
 * releaseWakeLock.
 */
package gmin.app.reservations.hr2.free.rmd;

import NetworkState.NotificationPermission;

import app.data.ConfigStore;

import gmin.app.reservations.hr2.free.R;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;

public class AlarmAudioService extends Service {
    /**
     * Music-stream volume saved before playback; -1 means nothing is saved, so completion and
     * error handling leave the volume alone.
     */
    static int savedVolume = -1;

    /**
     * Kept so a second start does not begin a second loop while this one is alive.
     */
    Thread alarmThread;
    MediaPlayer player = null;
    /**
     * The binder has no methods; binding only gives clients a handle to the running service.
     */
    private final IBinder binder = new AlarmBinder();
    Context context = null;

    /**
     * Static, so the static acquire and release methods and every instance share one lock.
     */
    private static PowerManager.WakeLock wakeLock;


    public class AlarmBinder extends Binder {
    }

    public AlarmAudioService() {
    }

    /**
     * Used when the class is created with new instead of started by the system; onCreate does not
     * run then, so the context is set here.
     */
    public AlarmAudioService(Context contextCl) {
        context = contextCl;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this.getApplicationContext();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // The wake lock is released only when this instance has a context to pass to the helper.
        if (context != null) {
            final PowerManager.WakeLock wli = wakeLock;
            if (wli != null && wli.isHeld()) {
                new NotificationPermission().releaseWakeLock(context, wakeLock);
                wakeLock = null;
            }
        }

        super.onDestroy();
    }


    private void playAlarmSound() {
        // No context means the service was neither created by the system nor given one.
        if (context == null) {
            return;
        }

        //--------------------
        //get the Ringer mode and only when is not silent and not vibrate, play the sound

        AudioManager audioManagerObj = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        int ringerMode = audioManagerObj.getRingerMode();
        // RINGER_MODE_NORMAL falls through to playback below; any mode not listed also falls
        // through.
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_NORMAL: //play sound
                break;
            case AudioManager.RINGER_MODE_VIBRATE: //vibrate
                // Vibrate mode gives one 350 ms buzz instead of sound; a missing vibrator or an
                // exception simply ends the call.
                Vibrator v = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
                if(v==null){
                    return;
                }
                if (v.hasVibrator()) {
                    try {
                        v.vibrate(350);
                    } catch (Exception exd) {
                    }
                }
                return;
            case AudioManager.RINGER_MODE_SILENT: //nothing to do
                return;
        }


        // The player is created lazily, and again after the completion listener has released it
        // and set it to null.
        if (player == null) {
            player = new MediaPlayer();
        } else if (player.isPlaying()) {
            // The previous playback still holds the forced volume; let it finish.
            return;
        }

        //--------------------

        //------------
        ContentValues cvValues = ConfigStore.readAll(context);

        // A blank or missing sound URI means no sound is configured, so nothing plays.
        String soundUriStr = cvValues.getAsString(context.getString(R.string.cfgSoundUr));
        if (soundUriStr == null || soundUriStr.trim().length() == 0) {
            return;
        }
        //
        int volumeLevel = cvValues.getAsInteger(context.getString(R.string.cfgAudioVol));
        // The volume level is stored as an integer in the config values.
        Uri uriSound = Uri.parse(soundUriStr);
        //

        savedVolume = -1;
        // savedVolume is reset just before this block, so the catch restores the volume only if it
        // was actually read.
        try {

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Example: with music volume 3 and a configured level 10, the stream plays at 10 and
            // goes back to 3 when playback ends.
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // FLAG_REMOVE_SOUND_AND_VIBRATE stops the volume change from making its own feedback
            // sound.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

            this.player.setDataSource(context, uriSound);

            // When playback ends, the listener restores the volume, frees the player and clears
            // the field, so the next play builds a fresh one.
            this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {

                    if (savedVolume != -1) {
                        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }


                    player.reset();
                    player.release();

                    player = null;
                }

            });
            // prepare is synchronous, so the alarm thread blocks here until the media source is
            // ready.
            this.player.prepare();
            this.player.start();

        } catch (Exception ex) {

            // Any failure from setDataSource, prepare or start frees the player and restores the
            // volume, so the next round starts clean.
            if (player != null) {
                player.release();
                player = null;
            }

            if (savedVolume != -1) {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }
        }
    }

    /**
     * Tag passed to the helper when the static wake lock is acquired.
     */
    public static String getWakeLockTag(){
        return "hr2:lt:ALS643k93aU";
    }

    /**
     * Releases the lock only while it is held, then clears the field so the next acquire creates a
     * new one.
     */
    public static void releaseWakeLock(Context context) {
        final PowerManager.WakeLock wli = wakeLock;
        if (wli != null && wli.isHeld()) {
            new NotificationPermission().releaseWakeLock(context, wakeLock);
            wakeLock = null;
        }
    }

    /**
     * A lock is acquired only when none is held, so repeated calls from the loop or from callers
     * do not stack.
     */
    public static void acquireWakeLock(Context context) {
        final PowerManager.WakeLock wli = wakeLock;
        if (wli == null || !wli.isHeld()) {
            wakeLock = new NotificationPermission().acquireWakeLock(context, getWakeLockTag());
        }
    }

    private void startAlarmThread() {
        // A thread that is still alive means the alarm loop is already running for this instance.
        if (alarmThread != null && alarmThread.isAlive()) {
            return;
        }

        alarmThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (context == null) {
                    return;
                }

                // Urgent-audio priority helps the thread keep to its timing under load.
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

                acquireWakeLock(context);

                // The interval between plays, in milliseconds, read from the config store.
                String valueStr = ConfigStore.lookupValue(context, context.getString(R.string.cfgAlarmRepM));
                long repeatDurationMilis = Long.parseLong(valueStr);

                SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE);
                // The flag is read from the preferences file named after the package; it defaults
                // to false, so an unset flag ends the loop at once.
                boolean enabledFlg = prefs.getBoolean("alen", false);

                while (enabledFlg) {
                    playAlarmSound();

                    //wait few seconds and play again
                    long timeStartedMillis = System.currentTimeMillis();

                    // Example: with an interval of 5000, the thread plays, sleeps 5 s, re-reads
                    // the flag, and then plays again if the flag is still true. Clearing the flag
                    // takes effect within one interval.
                    while (enabledFlg && System.currentTimeMillis() < (timeStartedMillis + repeatDurationMilis)) {
                        try {
                            Thread.sleep(repeatDurationMilis);
                        } catch (Exception ik) {
                        }
                        enabledFlg = prefs.getBoolean("alen", false);
                    }
                }

                // Reached once the flag is false; the lock taken at the start of the thread is
                // released.
                releaseWakeLock(context);
            }
        });
        alarmThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command only makes sure the loop thread is running.
        startAlarmThread();

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Entry point for callers that build the object directly, such as BgWorkerAudio.
     */
    public void startAlarm() {
        startAlarmThread();
    }

}
