package NetworkState;

import android.app.Activity;
import android.util.DisplayMetrics;

import app.data.ThemeUtils;

/**
 * Screen size in pixels, and the theme for the screens started with a "thx" extra.
 */
public class ScreenUtils {

	// {width, height}
	public static int[] getScreenSize(Activity activity) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		return new int[]{metrics.widthPixels, metrics.heightPixels};
	}

	public static int getScreenWidth(Activity activity) {
		// Each call reads the metrics again; nothing is cached here.
		return getScreenSize(activity)[0];
	}

	public static int getScreenHeight(Activity activity) {
		return getScreenSize(activity)[1];
	}

	/**
	 * The "thx" extra carries ThemeUtils.getThemeIndex, the stored index, so ThemeUtils applies that
	 * theme from its own table. -1, no extra, keeps the theme the activity has.
	 */
	public static void applyTheme(Activity activity, int themeIdx) {
		// Only the sign of themeIdx matters; any non-negative value applies the stored theme.
		if (themeIdx >= 0) ThemeUtils.applyThemeWithDefault(activity);
	}
}
