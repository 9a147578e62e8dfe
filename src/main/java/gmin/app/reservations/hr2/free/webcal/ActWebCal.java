/*
 * Shows the stored web calendar address, user and password for editing and writes them back to the
 * app's private preferences. Save stores them and closes the screen. Sync stores them and then
 * asks SrvcWebCal for a schedule sync, so the sync reads what is on screen.
 */
package gmin.app.reservations.hr2.free.webcal;

import app.data.ThemeUtils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import gmin.app.reservations.hr2.free.R;

/**
 * Web calendar account: address, user and password kept in the app's preferences, where
 * SrvcWebCal reads them; "sync now" saves them and starts the schedule sync.
 */
public class ActWebCal extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyThemeWithDefault(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_webcal);

		// SrvcWebCal.hasCredentials checks this same preferences file and these keys; a key that
		// was never set shows as an empty field.
		SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		((EditText)findViewById(R.id.wc_address)).setText(prefs.getString("webcal_address", ""));
		((EditText)findViewById(R.id.wc_user)).setText(prefs.getString("webcal_user", ""));
		((EditText)findViewById(R.id.wc_password)).setText(prefs.getString("webcal_password", ""));

		findViewById(R.id.wc_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				save();
				finish();
			}
		});
		findViewById(R.id.wc_sync).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				save();
				// The save before this call is needed, because startSync returns at once unless
				// all three stored values are non-empty.
				SrvcWebCal.startSync(getApplicationContext(), "GDG");
			}
		});
	}

	private void save() {
		// commit writes synchronously, so the values are stored before the sync call that follows.
		// The address and user are trimmed, but the password is stored exactly as typed, spaces
		// included.
		getSharedPreferences(getPackageName(), MODE_PRIVATE).edit()
				.putString("webcal_address", ((EditText)findViewById(R.id.wc_address)).getText().toString().trim())
				.putString("webcal_user", ((EditText)findViewById(R.id.wc_user)).getText().toString().trim())
				.putString("webcal_password", ((EditText)findViewById(R.id.wc_password)).getText().toString())
				.commit();
	}
}
