/*
 * Shows a themed, untitled info screen whose text view holds the application author string; its
 * close button finishes with RESULT_CANCELED, so a caller that started it for a result gets no
 * data back.
 */
package gmin.app.reservations.hr2.free;

import app.data.ThemeUtils;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class InfoDialogAct extends Activity {
	Activity	activity = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyThemeFromPrefs(activity);
		// requestWindowFeature has to run before setContentView, otherwise Android throws when the
		// feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.info_dlg);
		
		((TextView) findViewById(R.id.tvInfo)).setText(getString(R.string.application_author));
		
		findViewById(R.id.ibClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
