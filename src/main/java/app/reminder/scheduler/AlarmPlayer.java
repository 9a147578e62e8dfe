/*
 * Plays an alarm sound from a URI string at a requested music-stream volume and then puts the
 * earlier volume back. play raises STREAM_MUSIC and starts the shared MediaPlayer; the completion
 * listener, or a failed start, restores the saved level.
 */
package app.reminder.scheduler;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

public class AlarmPlayer {

        Context context;
        MediaPlayer player;
        int status = 4;
        /**
         * -1 means no volume has been saved yet; any other value is the STREAM_MUSIC level to
         * restore.
         */
        int saved_volume = -1;

        public AlarmPlayer(Context ctx) {
            context = ctx;
            player = new MediaPlayer();
        }

        public void play(int p_vol, String p_snd) {
            if (p_snd == null) { return; }
            Uri thrt = Uri.parse(p_snd);
            // Returns the player to its idle state so that setDataSource is accepted even after an
            // earlier sound.
            player.reset();
            player.setOnCompletionListener(onCompletionListener);
            AudioManager am = (AudioManager) context.getApplicationContext().getSystemService(
                    context.AUDIO_SERVICE
            );
            // The level is read only once, so a second play before completion does not save the
            // raised alarm volume. Since nothing clears it, the first saved level is the one
            // restored after every later play.
            if (saved_volume==-1) {
                saved_volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
            try {
                am.setStreamVolume(AudioManager.STREAM_MUSIC, p_vol, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                player.setDataSource(context, thrt);
                player.prepare();
                player.start();
            } catch (Exception e) {
                if (saved_volume != -1) { am.setStreamVolume(AudioManager.STREAM_MUSIC, saved_volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE); }
            }

        }

        MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
            @Override public void onCompletion(MediaPlayer mp) {
                AudioManager am;
                if (saved_volume !=-1) {
                    am = (AudioManager) context.getApplicationContext().getSystemService(
                            context.AUDIO_SERVICE
                    );
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, saved_volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                }
                // The reset leaves the player idle and ready for the next play.
                player.reset();
            }
        };




    }
