/*
 * An activity that shows one image file named by the "ifp" extra, with a title and a back button.
 * onCreate applies the theme, hides the option bar and shows the file name when the file is
 * readable and not a directory. It returns before wiring the back button when the file fails those
 * checks. onStart shows a loading indicator and, 100 ms later, loads imagePath through Picasso
 * into the zoomable image view, which it then limits to 10x zoom. imagePath is the state passed
 * from onCreate to onStart.
 */
package gmin.app.lib.modcsappcommon;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import NetworkState.LayoutIds;
import NetworkState.ScreenUtils;
import NetworkState.ViewIds;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class PhotoView2ActCL extends Activity {
    Activity activity = this;
    private String imagePath = null;

    public static void loadImage(Context context, String imagePath, ImageView imageView, final View loadingView) {
        Picasso.with(context)
                .load("file:///" + imagePath).fit()
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        loadingView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        loadingView.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtils.applyTheme(activity, getIntent().getIntExtra("thx", -1));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.photoView);
        findViewById(ViewIds.optionBar).setVisibility(View.GONE);

        // The path is taken only when the extra is present and non-empty. Otherwise imagePath
        // stays null and no title is set.
        if (getIntent().hasExtra("ifp") && getIntent().getStringExtra("ifp") != null && !getIntent().getStringExtra("ifp").isEmpty()) {
            imagePath = getIntent().getStringExtra("ifp");
            File imageFile = new File(imagePath);
            if (!imageFile.canRead()) return;
            if(imageFile.isDirectory()) return;
            TextView imageTitle = findViewById(ViewIds.titleText);
            imageTitle.setText(imageFile.getName());
        }
        //--------------------------------------------------
        //---------------- Buttons ------------------------
        //---------------------------------------------

        //返回按钮 : back button
        findViewById(ViewIds.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });	//返回按钮
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();
        findViewById(ViewIds.loadingIndicator).setVisibility(View.VISIBLE);

        // The load runs 100 ms after onStart, posted on a Handler for the main thread. The image
        // view is cast to ZoomImageViewCL so that its maximum zoom can be set after the load
        // starts.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadImage(activity, imagePath, ((ImageView) findViewById(ViewIds.imageView)), findViewById(ViewIds.loadingIndicator));
                ((ZoomImageViewCL) activity.findViewById(ViewIds.imageView)).setMaxZoom(10f);
            }
        }, 100);
    }
}
