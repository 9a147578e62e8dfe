package gmin.app.lib.modcsappcommon;

import NetworkState.ScreenUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import gmin.app.reservations.hr2.free.R;

public class ActHtmlViewerCL extends Activity {
	Activity activity = this;

	// Set before a report is opened and cleared when its page has been shown; read from other threads.
	static volatile boolean loading = false;

	public static void startLoading() {
		loading = true;
	}

	public static boolean isLoading() {
		return loading;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applied before setContentView so the layout inflates with the theme.
		ScreenUtils.applyTheme(activity, getIntent().getIntExtra("thx", -1));
		// requestWindowFeature must come before setContentView, or it throws
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_html_viewer);

		WebView webView = (WebView) findViewById(R.id.htmlView);
		// "fp" is a file:// uri, which a WebView opens only with file access allowed.
		webView.getSettings().setAllowFileAccess(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs on the UI thread; volatile makes the cleared flag visible to threads
				// polling isLoading.
				loading = false;
			}
		});
		showFile(getIntent());
	}

	// An open viewer brought back by FLAG_ACTIVITY_REORDER_TO_FRONT shows the new file.
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		showFile(intent);
	}

	private void showFile(Intent intent) {
		String filePath = intent.getStringExtra("fp");
		// A missing or empty path keeps the page already shown.
		if (filePath == null || filePath.isEmpty()) return;
		((WebView) findViewById(R.id.htmlView)).loadUrl(filePath);
	}
}
