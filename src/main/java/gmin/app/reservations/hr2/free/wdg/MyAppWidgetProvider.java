package gmin.app.reservations.hr2.free.wdg;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import gmin.app.reservations.hr2.free.CsAppMl21Activity;
import gmin.app.reservations.hr2.free.R;

/**
 * Home-screen timeline widget: a list fed by WidgetService, whose one row is the day's
 * timeline drawn by TimelineWidgetFactory. A tap opens the main screen.
 */
public class MyAppWidgetProvider extends AppWidgetProvider {
	// The factory draws the day of the last update.
	private static long lastUpdateMillis = System.currentTimeMillis();

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Set before the views are built, so the factory draws the day of this update and not the
		// day the class was loaded.
		lastUpdateMillis = System.currentTimeMillis();
		for(int appWidgetId : appWidgetIds) {
			// Each widget gets its own service intent that carries its id for the factory.
			Intent intent = new Intent(context, WidgetService.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.wdg_timeline);
			views.setRemoteAdapter(R.id.wdg_list, intent);
			// mutable, so the factory's fill-in intents can be merged in
			views.setPendingIntentTemplate(R.id.wdg_list, PendingIntent.getActivity(context, 0,
					new Intent(context, CsAppMl21Activity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	public static long getLastUpdateMillis() {
		return lastUpdateMillis;
	}

	public static int getWidgetWidth(Context context) {
		// The default of 250 x 110 dp applies when no widget is placed or its options hold no
		// size.
		return getSizePx(context, AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
	}

	public static int getWidgetHeight(Context context) {
		return getSizePx(context, AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110);
	}

	// Size of the first placed widget from its options (dp), else the default of appwidget_info; in px.
	private static int getSizePx(Context context, String option, int dp) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		int[] ids = manager.getAppWidgetIds(new ComponentName(context, MyAppWidgetProvider.class));
		// Only the first placed widget's options are read, so every placed widget is drawn at that
		// size.
		if(ids.length > 0 && manager.getAppWidgetOptions(ids[0]).getInt(option) > 0) {
			dp = manager.getAppWidgetOptions(ids[0]).getInt(option);
		}
		// The dp are turned into px, e.g. 250 dp at density 2.0 gives 500 px.
		return (int)(dp * context.getResources().getDisplayMetrics().density);
	}
}
