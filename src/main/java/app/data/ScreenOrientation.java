/*
 * Locks an activity to its current physical orientation, or releases that lock. It compares the
 * configuration orientation with the display rotation to tell whether the device's natural
 * orientation is landscape or portrait, then maps the rotation to a fixed SCREEN_ORIENTATION
 * constant. Any exception is caught and dropped, which leaves the requested orientation unchanged.
 */
package app.data;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

public abstract class ScreenOrientation {

	@SuppressWarnings("deprecation")
	public static void applyAutoRotation(Activity context) {
		try {
			WindowManager windowService = (WindowManager) context.getApplicationContext().getSystemService(Activity.WINDOW_SERVICE);

			Configuration config = context.getResources().getConfiguration();
			int rotation = windowService.getDefaultDisplay().getRotation();

			// A mismatch means the device's natural orientation is landscape: it reports landscape
			// at rotation 0 or 180, or portrait at rotation 90 or 270. For example, such a device
			// turned to rotation 90 reports portrait and is locked to REVERSE_PORTRAIT.
			if ((config.orientation == Configuration.ORIENTATION_LANDSCAPE && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180))
					|| (config.orientation == Configuration.ORIENTATION_PORTRAIT
						&& (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {
				if (rotation == Surface.ROTATION_0) context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				else if (rotation == Surface.ROTATION_90) context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				else if (rotation == Surface.ROTATION_180) context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				else if (rotation == Surface.ROTATION_270) context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			} else {
				// Natural-portrait devices: rotation 0 locks portrait, 90 locks landscape, 180
				// locks reverse portrait, and 270 locks reverse landscape.
				if (rotation == Surface.ROTATION_0) context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				else if (rotation == Surface.ROTATION_90) context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				else if (rotation == Surface.ROTATION_180) context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				else if (rotation == Surface.ROTATION_270) context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

			}

		} catch (Exception ignored) {

		}
	}//applyAutoRotation(Activity context) 
        
        /**
         * SCREEN_ORIENTATION_UNSPECIFIED lets the system choose orientation again, undoing a lock
         * set by applyAutoRotation.
         */
        public static void resetOrientation(Activity ctx){
          try {
            ctx.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
          } catch (Exception ignored){
            
          }
        }//resetOrientation
	
}//ScreenOrientation
