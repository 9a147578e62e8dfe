/*
 * Fetches remote settings through Firebase Remote Config, copies five of them into the app's
 * package-named SharedPreferences, and judges from those stored values whether the device is
 * inside an enabled window. fetchConfig starts the fetch, and on success its listener passes the
 * values to saveConfig. saveConfig commits them and then, if a callback was given, posts a message
 * whose arg1 carries the isWithinWindow result. isWithinWindow only reads preferences, so it can
 * also be called on its own after any earlier save.
 */
package app.data;

import gmin.app.reservations.hr2.free.R;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.Locale;

public class RemoteConfigLoader
{

    private void saveConfig(final Context context,Handler.Callback callback,String languages,long adbStart,long adbEnd,long sref,long ntbcps)
    {

        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(context.getString(R.string.preference_enabled_languages),languages);
        editor.putLong(context.getString(R.string.preference_adb_start), adbStart);
        editor.putLong(context.getString(R.string.preference_adb_end), adbEnd);
        editor.putLong(context.getString(R.string.preference_install_reference), sref);
        editor.putLong(context.getString(R.string.preference_ntbcps_due), ntbcps);
        // commit writes synchronously, so the isWithinWindow check below already sees the values
        // just stored.
        editor.commit();
        if(callback!=null){
            // A Handler built without a Looper binds to the calling thread, here the one running
            // the fetch listener, so the callback runs later from that thread's queue and not
            // inside this call.
            Handler asynCallback = new Handler(callback);
            Message msg = new Message();
            // arg1 is 1 inside the window and 0 outside it.
            if(isWithinWindow(context)==false){
                msg.arg1 = 0;
            }else{
                msg.arg1 = 1;
            }
            asynCallback.sendMessage(msg);
        }
    }

    public boolean isWithinWindow(Context context)
    {
        SharedPreferences theSharedPreferences = context.getSharedPreferences(context.getPackageName(), context.MODE_PRIVATE);
        String languages = theSharedPreferences.getString(context.getString(R.string.preference_enabled_languages),null);
        long adbStart = theSharedPreferences.getLong(context.getString(R.string.preference_adb_start),-1);
        long adbEnd= theSharedPreferences.getLong(context.getString(R.string.preference_adb_end),-1);
        long sref = theSharedPreferences.getLong(context.getString(R.string.preference_install_reference),1);
        // languages stays null until a fetch has been saved, so before then the answer is always
        // false.
        if(languages==null){
            return false;
        }

        //languages
        String currentLang = Locale.getDefault().getLanguage();
        // Entries are matched whole and case-insensitively, with no trimming: "en,DE" matches a
        // device language of de, but "en, de" does not.
        String[] langarray = languages.split(",");
        boolean match = false;

        for(int i = 0;i< langarray.length;i++){
           if(langarray[i].toLowerCase().equals(currentLang.toLowerCase())){
                match = true;
                break;
            }
        }
        if(match==false){
            //not found in languages
            return false;
        }

        // Both bounds are exclusive and both default to -1, so with no stored end the check always
        // fails; with start 1000 and end 2000, only times 1001 to 1999 pass.
        if(System.currentTimeMillis()>adbStart&&System.currentTimeMillis()<adbEnd){
           return true;
        }
        return false;
    }




    /**
     * callback is reached only when fetchAndActivate succeeds; on failure nothing is saved and no
     * message is sent.
     */
    public void fetchConfig(final Activity activity,Handler.Callback callback){
        final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(60)
                .build();
        // The tasks returned by these two calls are not awaited before the fetch below starts.
        config.setConfigSettingsAsync(configSettings);
        config.setDefaultsAsync(R.xml.firebase_remote_config_defaults);

        config.fetchAndActivate()
                .addOnCompleteListener(activity, new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        if (task.isSuccessful()) {
                            //save
                            String languages = config.getString(activity.getString(R.string.firebase_remote_config_key_enabled_languages));
                            long adbStart = config.getLong(activity.getString(R.string.firebase_remote_config_key_adb_start));
                            long adbEnd = config.getLong(activity.getString(R.string.firebase_remote_config_key_adb_end));
                            long installref = config.getLong(activity.getString(R.string.firebase_remote_config_key_install_reference));
                            long ntbcps = config.getLong(activity.getString(R.string.firebase_remote_config_key_ntbcps_due));
                            saveConfig(activity,callback,languages,adbStart,adbEnd,installref,ntbcps);
                        }
                    }
                });



    }

}
