/*
 * Displays a text file whose path arrives in the "fp" intent extra, with the file's name above its
 * contents. onCreate applies the theme from the "thx" extra, sets the layout and stores the path.
 * onStart then reads the file each time the activity becomes visible, so the text is reloaded on
 * return.
 */
package gmin.app.lib.modcsappcommon;

import NetworkState.ViewIds;
import NetworkState.LayoutIds;
import NetworkState.ScreenUtils;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class ActViewTxtFileCL extends Activity {
	Activity activity = this;
	
	String filePath = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    ScreenUtils.applyTheme(activity,getIntent().getIntExtra("thx", -1));
	    
        //請啟動自己的非ActionBar標題列
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        //在 onCreate() 中呼叫參考自訂XML畫面佈置檔
        setContentView(LayoutIds.textFileViewer);
        
        //確認至少有傳入檔名或自訂建置的檔案本身
        if(getIntent() == null)return;
        if(getIntent().hasExtra("fp") == false)return;
        filePath = getIntent().getStringExtra("fp");
        // An empty path stops setup before the close button is wired.
        if(filePath.isEmpty())return;
		findViewById(ViewIds.closeButton).
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// -1 equals Activity.RESULT_OK, the result the caller receives.
				setResult(-1);
                finish();
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Null means no "fp" extra reached onCreate, so nothing is shown.
		if (filePath == null) return;
		
		File f = new File(filePath);
		((TextView)findViewById(ViewIds.fileNameText)).setText(f.getName());
		try {
			FileInputStream fis = new FileInputStream(f);
			BufferedReader
			brRd = new BufferedReader(new InputStreamReader(fis));
			StringBuilder sb = new StringBuilder();
			String liStr = null;
			while((liStr=brRd.readLine())!=null){
				// Every line, the last included, gets a newline, because readLine strips line
				// endings.
				sb.append(liStr + "\n");
			}
			brRd.close();
			fis.close();
			
			((TextView)findViewById(ViewIds.fileContentText)).setText(sb.toString());
			
		} catch (Exception e) {}
	}
}
