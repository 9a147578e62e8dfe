/*
 * Gives each placed timeline widget's list a factory that builds its rows, and lets other code
 * tell every placed widget's list to reload.
 */
package gmin.app.reservations.hr2.free.wdg;

import app.widget.timeline.TimelineWidgetFactory;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

import gmin.app.reservations.hr2.free.R;

/**
 * Serves the timeline widget's list; updateWidgets makes every placed widget redraw its data.
 */
public class WidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// Each list gets its own factory, built from the intent MyAppWidgetProvider set as the
		// remote adapter, which carries the widget id.
		return new TimelineWidgetFactory(getApplicationContext(), intent);
	}

	public static void updateWidgets(Context context) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// With no widget placed the id array is empty and no list is told to reload.
		manager.notifyAppWidgetViewDataChanged(manager.getAppWidgetIds(new ComponentName(context, MyAppWidgetProvider.class)), R.id.wdg_list);
	}
}
