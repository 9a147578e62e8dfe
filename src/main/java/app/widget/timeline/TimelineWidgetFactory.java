/*
 * Supplies a home-screen collection widget whose only row is a bitmap timeline of one day's
 * entries. The backing list is reset to a single placeholder on onCreate and onDataSetChanged, so
 * the host asks getViewAt for one position, and all drawing happens there. getViewAt reads the
 * time scale from config and loads color and label maps plus that day's entries through a database
 * helper. It then derives the visible hour range, sizes a bitmap to the widget width, and draws
 * time labels, a frame and one gradient block per entry with icons and text. Entry text comes from
 * resolveNote and buildNames, which read the same helper, so the helper is closed only after the
 * entry loop or before an early empty-layout return.
 */
package app.widget.timeline;

import app.data.BackupDatabaseHelper;
import app.data.ConfigStore;
import app.data.EventQuery;
import app.data.AlarmDefaults;
import app.data.PendingRecord;
import app.data.RecordLoader;
import app.data.TimeFormat;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.wdg.MyAppWidgetProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Factory bound to one widget instance; it draws the whole timeline as a single image item rather
 * than one list row per entry.
 */
public class TimelineWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
	/**
	 * Holds exactly one placeholder after a reset, so the widget collection has one row; its
	 * content is never read.
	 */
	private List items = new ArrayList();
	private Context appContext = null;
	/**
	 * Taken from the launching intent, falling back to AppWidgetManager.INVALID_APPWIDGET_ID when
	 * the extra is absent.
	 */
	private int appWidgetId;
	
	String tdpKey = "tdp";
	String lmKey = "lm";

	public TimelineWidgetFactory(Context context, Intent intent) {
		this.appContext = context;
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	}
	
	/**
	 * Replaces the list contents with a single Integer 0, giving a count of 1 whatever was there
	 * before.
	 */
	private void resetItems(Context context) {
		ArrayList tempList = new ArrayList();
		tempList.clear();
		items.clear();
		tempList.add(0, 0);
		items.addAll(tempList);
	}
	
	/**
	 * Bare widget layout with no bitmap and no click fill-in, returned whenever the timeline
	 * cannot be drawn.
	 */
	private RemoteViews buildEmptyViews() {
		RemoteViews emptyViews = new RemoteViews(appContext.getPackageName(), R.layout.listgradwidget_layout);
		return emptyViews;
	}
	
	/**
	 * Turns a stored id list into a display string: each id's partial row supplies a first and a
	 * second name part, joined by a space, and rows are separated by ", ". For example, rows
	 * ("Ann","Lee") and ("","Bo") give "Ann Lee, Bo"; ids whose row loads as null are skipped, and
	 * an empty id list yields "".
	 */
	private static String buildNames(Context context, BackupDatabaseHelper myDbHelper, String nameIdsOfEntity) {
		String entityNameString = "";
		String thisNameString = "";
		ContentValues thisRowValues;
		ArrayList entityNameIds = RecordLoader.parseIds(nameIdsOfEntity);
		if(entityNameIds.size() > 0) {
			Iterator entityNameIdsIterator = entityNameIds.iterator();
			while (entityNameIdsIterator.hasNext()) { 
				Long rowId = (Long) entityNameIdsIterator.next();
				thisRowValues = EventQuery.loadPartialRow(rowId, context, myDbHelper);
				if(thisRowValues == null) {
					continue;
				}
				thisNameString = "";
				// The separator goes in front of a name only when something has already been
				// collected, so the result never starts with ", ".
				if (entityNameString.length() > 0) {
					thisNameString = thisNameString + ", ";
				}
				if (thisRowValues.getAsString(context.getString(R.string.name1p_profile_backup)).length() > 0) {
					thisNameString = thisNameString + thisRowValues.getAsString(context.getString(R.string.name1p_profile_backup));
					// The space is added only when a second part follows, avoiding a trailing
					// blank for first-name-only rows.
					if (thisRowValues.getAsString(context.getString(R.string.name2p_profile_backup)).length() > 0) {
						thisNameString = thisNameString + " ";
					}
				}
				if (thisRowValues.getAsString(context.getString(R.string.name2p_profile_backup)).length() > 0) {
					thisNameString = thisNameString + thisRowValues.getAsString(context.getString(R.string.name2p_profile_backup));
				}
				entityNameString = entityNameString + thisNameString;
			}
		}
		return entityNameString;
	}
	
	/**
	 * Chooses the text drawn inside an entry block from a config mode: in single mode the note
	 * wins, then the joined names, then the title; in multi mode the names win, then the title;
	 * any other mode keeps the title. The config value must parse as an integer, otherwise
	 * Integer.parseInt throws out of getViewAt.
	 */
	private String resolveNote(Context context, BackupDatabaseHelper backupDatabaseHelper, long rowId, String note, String nameIds, String title) {
		String noteToShow = title;
		int settingSlotType = Integer.parseInt(ConfigStore.lookupValue(context, context.getString(R.string.slot_marked_as_key)));
		if (settingSlotType == context.getResources().getInteger(R.integer.entry_name_box_single)) {
			if(note.length() == 0) {
				noteToShow = buildNames(context, backupDatabaseHelper, nameIds);
			} else {
				noteToShow = note;
			}
			if(noteToShow.length() == 0) {
				noteToShow = title;
			}
		} else if (settingSlotType == context.getResources().getInteger(R.integer.entry_name_box_multi)) {
			noteToShow = buildNames(context, backupDatabaseHelper, nameIds);
			if(noteToShow.length() == 0) {
				noteToShow = title;
			}
		}
		// The title comes from a map lookup and can be null, so null becomes "" here because the
		// caller measures the text.
		if (noteToShow == null) {
			noteToShow = "";
		} 
		return noteToShow;
	}


	/**
	 * Fills the three gradient stops for one block: index 0 is the top color and indexes 1 and 2
	 * share the lower color. A palette number matching no branch leaves the array untouched, so a
	 * block then reuses the colors of the previous entry, because the caller shares one array
	 * across the loop.
	 */
	private void applyColors(int[] colors, int colorNumber) {
		if (colorNumber == appContext.getResources().getInteger(R.integer.color_gradient_1)) {
			colors[0] = appContext.getResources().getColor(R.color.cgul);
			colors[1] = appContext.getResources().getColor(R.color.cgum);
			colors[2] = appContext.getResources().getColor(R.color.cgum);
		} else if (colorNumber == appContext.getResources().getInteger(R.integer.color_gradient_2)) {
			colors[0] = appContext.getResources().getColor(R.color.cgu2l);
			colors[1] = appContext.getResources().getColor(R.color.cgu2m);
			colors[2] = appContext.getResources().getColor(R.color.cgu2m);
		} else if (colorNumber == appContext.getResources().getInteger(R.integer.color_gradient_3)) {
			colors[0] = appContext.getResources().getColor(R.color.cgu3l);
			colors[1] = appContext.getResources().getColor(R.color.cgu3m);
			colors[2] = appContext.getResources().getColor(R.color.cgu3m);
		} else if (colorNumber == appContext.getResources().getInteger(R.integer.color_gradient_4)) {
			colors[0] = appContext.getResources().getColor(R.color.cgu4l);
			colors[1] = appContext.getResources().getColor(R.color.cgu4m);
			colors[2] = appContext.getResources().getColor(R.color.cgu4m);
		} else if (colorNumber == appContext.getResources().getInteger(R.integer.color_gradient_5)) {
			colors[0] = appContext.getResources().getColor(R.color.cgu5l);
			colors[1] = appContext.getResources().getColor(R.color.cgu5m);
			colors[2] = appContext.getResources().getColor(R.color.cgu5m);
		} else if (colorNumber == appContext.getResources().getInteger(R.integer.color_gradient_6)) {
			colors[0] = appContext.getResources().getColor(R.color.cgu6l);
			colors[1] = appContext.getResources().getColor(R.color.cgu6m);
			colors[2] = appContext.getResources().getColor(R.color.cgu6m);
		} else if (colorNumber == appContext.getResources().getInteger(R.integer.color_gradient_7)) {
			colors[0] = appContext.getResources().getColor(R.color.cgu7l);
			colors[1] = appContext.getResources().getColor(R.color.cgu7m);
			colors[2] = appContext.getResources().getColor(R.color.cgu7m);
		} else if (colorNumber == appContext.getResources().getInteger(R.integer.color_gradient_8)) {
			colors[0] = appContext.getResources().getColor(R.color.cgu8l);
			colors[1] = appContext.getResources().getColor(R.color.cgu8m);
			colors[2] = appContext.getResources().getColor(R.color.cgu8m);
		} else if (colorNumber == appContext.getResources().getInteger(2131361835)) {
			colors[0] = appContext.getResources().getColor(2131099807);
			colors[1] = appContext.getResources().getColor(2131099808);
			colors[2] = appContext.getResources().getColor(2131099808);
		} else if (colorNumber == appContext.getResources().getInteger(R.integer.color_desaturated_palette_0)) {
			colors[0] = appContext.getResources().getColor(R.color.cdsl0u);
			colors[1] = appContext.getResources().getColor(R.color.cdsm0u);
			colors[2] = appContext.getResources().getColor(R.color.cdsm0u);
		} else if (colorNumber == appContext.getResources().getInteger(R.integer.color_desaturated_palette_1)) {
			colors[0] = appContext.getResources().getColor(R.color.cdsl0d);
			colors[1] = appContext.getResources().getColor(R.color.cdsm0d);
			colors[2] = appContext.getResources().getColor(R.color.cdsm0d);
		} else if (colorNumber == appContext.getResources().getInteger(R.integer.color_desaturated_palette_2)) {
			colors[0] = appContext.getResources().getColor(R.color.cdsl1u);
			colors[1] = appContext.getResources().getColor(R.color.cdsm1u);
			colors[2] = appContext.getResources().getColor(R.color.cdsm1u);
		} else if (colorNumber == appContext.getResources().getInteger(R.integer.color_desaturated_palette_3)) {
			colors[0] = appContext.getResources().getColor(R.color.cdsl1d);
			colors[1] = appContext.getResources().getColor(R.color.cdsm1d);
			colors[2] = appContext.getResources().getColor(R.color.cdsm1d);
		} else if (colorNumber == appContext.getResources().getInteger(R.integer.color_desaturated_palette_4)) {
			colors[0] = appContext.getResources().getColor(R.color.cdsl2u);
			colors[1] = appContext.getResources().getColor(R.color.cdsm2u);
			colors[2] = appContext.getResources().getColor(R.color.cdsm2u);
		} else if (colorNumber == appContext.getResources().getInteger(R.integer.color_desaturated_palette_5)) {
			colors[0] = appContext.getResources().getColor(R.color.cdsl2d);
			colors[1] = appContext.getResources().getColor(R.color.cdsm2d);
			colors[2] = appContext.getResources().getColor(R.color.cdsm2d);
		}
	}
	
	/**
	 * Only resets the placeholder list; no data is loaded until getViewAt runs.
	 */
	private void refresh() {
		resetItems(appContext);
	}
	
	
	/**
	 * 1 after onCreate or onDataSetChanged, 0 after onDestroy.
	 */
	public int getCount() {
		return items.size();
	}
	/**
	 * The position doubles as the id; with hasStableIds false the host does not rely on ids across
	 * refreshes.
	 */
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Returning null lets the host show its default loading view.
	 */
	public RemoteViews getLoadingView() {
		return null;
	}
	/*
	 * (non-Javadoc)
	 * @see android.widget.RemoteViewsService.RemoteViewsFactory#getViewAt(int)
	 */
	public RemoteViews getViewAt(int position) {

		BackupDatabaseHelper myDbHelper;
		
		HashMap mapIntValues = null;
		HashMap mapLabels;
		// Minutes represented by one row height of vertical space; it is replaced by the config
		// value when that parses, and must be positive because it divides minute spans below.
		int timeScale = 30;
		int leftLabelLeftPadding = 0;
		String timeString;
		// Fallback 10:00 to 18:00 range; both branches below overwrite it, and the empty-day catch
		// restores it.
		int startOfDayHour = 10;
		int endOfDayHour = 18;
		int startOfDayMinute = 0;
		int endOfDayMinute = 00;
		Paint smallerDateLabelPaint, paint;
		int rowHeight;
		Path p;
		int nowHour = -1;
		int nowMin = -1;
		int nowDate = -1;
		int nowYear = -1;
		boolean isCurrentWeek = false;
		long nowMillis;
		long startOfDayMillis;
		long endOfDayMillis;
		long lastUpdateTimeMillis = -1;
		Calendar cal;
		Typeface boldTypeface = Typeface.DEFAULT;
		boldTypeface = Typeface.create(boldTypeface, Typeface.BOLD);
		Typeface regularTypeface = Typeface.DEFAULT;
		regularTypeface = Typeface.create(regularTypeface, Typeface.NORMAL);
		// The width becomes the bitmap width; the height only matters for an empty day.
		int widgetWidth = MyAppWidgetProvider.getWidgetWidth(appContext);
		int widgetHeight = MyAppWidgetProvider.getWidgetHeight(appContext);
		// Pixel height of one time-scale step, used for label spacing, block placement and the
		// bitmap height.
		int defaultRowHeight = appContext.getResources().getDimensionPixelSize(R.dimen.widget_table_row_height);
		int defaultLeftPadding = appContext.getResources().getDimensionPixelSize(R.dimen.timeline_widget_left_padding);
		
		
		try {
			timeScale = Integer.parseInt(ConfigStore.lookupValue(appContext, appContext.getString(R.string.time_scale_key)));
		} catch (Exception exception) {
			// keep the default time scale
		}
		
		LinearLayout layout = new LinearLayout(appContext);
		
		
		// Current time, used later to highlight the first label at or after now.
		cal = Calendar.getInstance();
		nowYear = cal.get(Calendar.YEAR);
		nowDate = cal.get(Calendar.DAY_OF_YEAR);
		nowHour = cal.get(Calendar.HOUR_OF_DAY);
		nowMin = cal.get(Calendar.MINUTE);
		
		// The displayed day is the calendar date of the provider's last update time; the highlight
		// applies only when that date is today.
		lastUpdateTimeMillis = MyAppWidgetProvider.getLastUpdateMillis();
		cal.setTimeInMillis(lastUpdateTimeMillis);
		if((cal.get(Calendar.YEAR) == nowYear) && (cal.get(Calendar.DAY_OF_YEAR) == nowDate)) {
			isCurrentWeek = true;
		}

		// 9:00 of the displayed day, the reference point for the calendar resets below
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, 9);
		nowMillis = cal.getTimeInMillis();
		
		// Opened here and closed before each early return and after the drawing loop, because
		// resolveNote still queries it per entry.
		myDbHelper = new BackupDatabaseHelper(appContext);
		
		// mapIntValues maps an entry's color id to a palette number for applyColors; mapLabels
		// maps the same id to the fallback title.
		try {
			mapIntValues = AlarmDefaults.mapIntValues(appContext, myDbHelper);
			mapLabels = AlarmDefaults.mapLabels(appContext, myDbHelper);
		} catch (Exception exception) {
			mapLabels = null;
		}
		
		// Without a color mapping no block could be colored, so the empty layout is returned.
		if (mapIntValues == null || mapIntValues.size() == 0) {
			myDbHelper.close();
			return buildEmptyViews();
		}
		// Uses the displayed day's date; Calendar.MONTH is zero-based.
		ArrayList entriesArray = RecordLoader.getEntriesForTime(appContext, myDbHelper, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

		// Minutes since midnight: the start begins at 1440 and the end at 0 so the first entry
		// replaces both.
		int entryStartMin = 1440;
		int entryStartMinHours;
		int entryStartMinRemainer;
		int entryEndMin = 0;
		int entryEndMinHours;
		int entryEndMinRemainer;
		boolean containOz = false;
		boolean containOwl = false;
		
		Iterator entryIterator = entriesArray.iterator();
		PendingRecord nextEntry;
		while (entryIterator.hasNext()) { 
			nextEntry = (PendingRecord) entryIterator.next();
			// A field value above -1 marks an entry that shows that icon; the flags let the
			// bitmaps be decoded only when some entry needs them.
			if((nextEntry.getValues().getAsInteger(appContext.getString(R.string.oz_field_profile_backup))) > -1) {containOz = true;}
			if((nextEntry.getValues().getAsInteger(appContext.getString(R.string.owl_field_profile_backup))) > -1) {containOwl = true;}
			// For example, a start of 9:45 gives 9*60+45 = 585 minutes.
			int entryStart = (nextEntry.getValues().getAsInteger(appContext.getString(R.string.start_hour_profile_backup)) * 60) + 
					nextEntry.getValues().getAsInteger(appContext.getString(R.string.start_minute_profile_backup));
			if(entryStart < entryStartMin) {
				entryStartMin = entryStart;
			}
			int entryEnd = entryStart +
					TimeFormat.minutesBetween(nextEntry.getValues().getAsInteger(appContext.getString(R.string.start_hour_profile_backup)), 
							nextEntry.getValues().getAsInteger(appContext.getString(R.string.start_minute_profile_backup)), 
							nextEntry.getValues().getAsInteger(appContext.getString(R.string.end_hour_profile_backup)), 
							nextEntry.getValues().getAsInteger(appContext.getString(R.string.end_minute_profile_backup)));
			// entries running past midnight end the day at 24:00
			if (entryEnd > 1440) {
				entryEnd = 1440;
			}
			if (entryEnd > entryEndMin) {
				entryEndMin = entryEnd;
			}
		}

		// Splits the span back into hour and minute, e.g. 585 becomes 9 h 45 min and a clamped
		// 1440 becomes 24 h 0 min.
		entryStartMinHours = entryStartMin / 60;
		entryStartMinRemainer = entryStartMin % 60;
		entryEndMinHours = entryEndMin / 60;
		entryEndMinRemainer = entryEndMin % 60;
		
		// An empty day starts at the configured hour (the part before ":") and spans six steps:
		// with a scale of 30 that is 180 minutes, so 10:00 ends at 13:00; with 45 it is 270
		// minutes, ending at 14:30.
		if(entriesArray.size() == 0) {
			try {
				startOfDayHour = Integer.parseInt(
						ConfigStore.lookupValue(appContext, appContext.getString(R.string.start_hour_appconfig_table_key)).split(":")[0].trim());
				int minutes = (6 * timeScale);
				endOfDayHour = (minutes / 60) + startOfDayHour;
				endOfDayMinute = minutes % 60;
			} catch (Exception exception) {
				endOfDayHour = 18;
				startOfDayHour = 10;
			}
		} else {
			// With entries, the range runs exactly from the earliest start to the latest clamped
			// end.
			endOfDayHour = entryEndMinHours;
			startOfDayHour = entryStartMinHours;
			startOfDayMinute = entryStartMinRemainer;
			endOfDayMinute = entryEndMinRemainer;
		}
		
		// Both ends share the displayed date because cal is reset to nowMillis before the end is
		// set; an end hour of 24 rolls over to the next day's midnight under the lenient Calendar.
		cal.set(Calendar.MINUTE, startOfDayMinute);
		cal.set(Calendar.HOUR_OF_DAY, startOfDayHour);
		startOfDayMillis = cal.getTimeInMillis();
		cal.setTimeInMillis(nowMillis);
		cal.set(Calendar.MINUTE, endOfDayMinute);
		cal.set(Calendar.HOUR_OF_DAY, endOfDayHour);
		endOfDayMillis = cal.getTimeInMillis();
		cal.setTimeInMillis(nowMillis);
		
		// Bitmap height is whole steps times the row height plus half a row, e.g. 10:00 to 12:30
		// at scale 30 with 60 px rows gives 5*60+30 = 330 px; a partial last step is truncated.
		rowHeight = ((int)((endOfDayMillis - startOfDayMillis) / (long)60000) / timeScale) * defaultRowHeight + (defaultRowHeight / 2);
		// An empty day fills the widget height minus one and a half rows, provided the widget is
		// taller than two rows.
		if(entriesArray.size() == 0) {
			if(widgetHeight > (defaultRowHeight * 2)) {
				rowHeight = widgetHeight - (int)((double)defaultRowHeight * (double)1.5);
			}
		}
		// A span shorter than one step cannot show even one label, so the empty layout is
		// returned.
		if(rowHeight < defaultRowHeight) {
			myDbHelper.close();
			return buildEmptyViews();
		}
		if(rowHeight == 0 || defaultRowHeight == 0) {
			myDbHelper.close();
			return buildEmptyViews();
		}
		
		// inScaled false decodes the icons at their stored pixel size without density scaling;
		// they are later drawn into explicit rectangles anyway.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;

		Bitmap bitmapOz = null;
		if (containOz) {
			bitmapOz = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.gfx_ehrengell, options);
		}
		Bitmap bitmapOwl = null;
		if (containOwl) {
			bitmapOwl = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.guart, options);
		}

		// Right-aligned, so each label's x coordinate is its right edge; one shared RectF is
		// reused for both icons.
		RectF rect = new RectF();
		smallerDateLabelPaint = new Paint();
		smallerDateLabelPaint.setColor(Color.WHITE);
		smallerDateLabelPaint.setStyle(Paint.Style.FILL);
		smallerDateLabelPaint.setTextAlign(Paint.Align.RIGHT);
		smallerDateLabelPaint.setTextSize((int)(((double)appContext.getResources().getDimensionPixelSize(R.dimen.widget_main_text_size)) * 1.0));
		smallerDateLabelPaint.setAntiAlias(true);
		cal.setTimeInMillis(startOfDayMillis);
		// During measurement the paint takes the larger bold style used for the highlighted label,
		// so the widest possible label decides the gutter width.
		if(isCurrentWeek) {smallerDateLabelPaint.setTypeface(boldTypeface);smallerDateLabelPaint.setTextSize((int)(((double)appContext.getResources().getDimensionPixelSize(R.dimen.widget_main_text_size)) * 1.1));}
		// Measures every label from start to end inclusive and keeps the widest; that width plus
		// spacing becomes the right edge of the label column.
		while(cal.getTimeInMillis() <= endOfDayMillis) {
			if(leftLabelLeftPadding < smallerDateLabelPaint.measureText(TimeFormat.formatTime(appContext, cal))) {
				leftLabelLeftPadding = (int)(smallerDateLabelPaint.measureText(TimeFormat.formatTime(appContext, cal)));
			}
			cal.add(Calendar.MINUTE, timeScale);
		}
		if(isCurrentWeek) {smallerDateLabelPaint.setTypeface(regularTypeface);smallerDateLabelPaint.setTextSize((int)(((double)appContext.getResources().getDimensionPixelSize(R.dimen.widget_main_text_size)) * 1.0));}
		leftLabelLeftPadding = leftLabelLeftPadding + appContext.getResources().getDimensionPixelSize(R.dimen.widget_left_label_padding);
		cal.setTimeInMillis(nowMillis);
		cal.setTimeInMillis(startOfDayMillis);

		Bitmap canvasBitmap = null;
		Canvas canvas;
		// Bitmap.createBitmap throws IllegalArgumentException for a width of zero or less, which
		// leads to the empty layout.
		try {
			canvasBitmap = Bitmap.createBitmap(widgetWidth, rowHeight, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(canvasBitmap);
		} catch (Exception exception) {
			myDbHelper.close();
			return buildEmptyViews();
		}
		// Labels stop at the end hour or when stepping crosses midnight, so a 24:00 end draws no
		// next-day labels; limiter caps the loop at 350 labels and also sets each label's baseline
		// row.
		int dd = cal.get(Calendar.DATE);
		int limiter = 0;
		boolean mainClockLabelPrinted = false;
		while(cal.get(Calendar.HOUR_OF_DAY) <= endOfDayHour && cal.get(Calendar.DATE) == dd) {
			limiter++;
			if(limiter > 350) {break;}
			if(entriesArray.size() == 0) {
				smallerDateLabelPaint.setColor(Color.LTGRAY);
				smallerDateLabelPaint.setTypeface(regularTypeface);
			} else if((isCurrentWeek) && (mainClockLabelPrinted == false) && (((cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE)) >= ((nowHour * 60) + nowMin))) {
				smallerDateLabelPaint.setColor(0xFFAAE7FF);
				smallerDateLabelPaint.setTypeface(boldTypeface);
				smallerDateLabelPaint.setTextSize((int)(((double)appContext.getResources().getDimensionPixelSize(R.dimen.widget_main_text_size)) * 1.1));
				mainClockLabelPrinted = true;
			} else {
				smallerDateLabelPaint.setColor(Color.WHITE);
				smallerDateLabelPaint.setTypeface(regularTypeface);
				smallerDateLabelPaint.setTextSize((int)(((double)appContext.getResources().getDimensionPixelSize(R.dimen.widget_main_text_size)) * 1.0));
			}
			// On an empty day only the first three slots show real times and the rest show "...".
			if(entriesArray.size() == 0 && limiter >= 4) {
				timeString = "...";
			} else timeString = TimeFormat.formatTime(appContext, cal);
			// Label n (counting from 1) sits on a baseline n row heights down, so the first label
			// is one row below the top.
			canvas.drawText(timeString, leftLabelLeftPadding, defaultRowHeight * limiter, smallerDateLabelPaint);
			cal.add(Calendar.MINUTE, timeScale);
		}
		
		// Thin frame around the block area, from just right of the labels to 2 px before the right
		// edge, inset vertically so the 1 px stroke stays inside the bitmap.
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth((float)1.0);
		paint.setColor(Color.WHITE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setAntiAlias(true);
		
		int labelSpacing = appContext.getResources().getDimensionPixelSize(R.dimen.widget_left_label_padding);
		p = new Path();
		float leftf = leftLabelLeftPadding + labelSpacing;

		float top = rowHeight - (float)0.4;
		float right = widgetWidth - (float)2.0;
		p.moveTo(leftf, top);
		p.lineTo(leftf, (float)1.9);
		p.lineTo(right, (float)1.9);
		p.lineTo(right, top);
		p.lineTo(leftf, top);
		p.close();
		canvas.drawPath(p, paint);
		
		// Entry text paint, right-aligned like the labels, which the x formulas for entry text
		// rely on.
		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.RIGHT);
		paint.setTextSize((int)(((double)appContext.getResources().getDimensionPixelSize(R.dimen.widget_main_text_size)) * 0.9));
		paint.setAntiAlias(true);
		
		Paint paintGr = new Paint();
		int colors[] = new int[3];
		// The top color fades into the lower color by 38% of the block height and stays flat
		// below, because stops 1 and 2 hold the same color.
		float positions[] = {0.0f, 0.38f, 1.0f};
		paintGr.setAntiAlias(true);
		int entryHeight;
		int leftLine, rightLine;
		// Blocks start three spacings right of the label column and end 10 px before the widget
		// edge.
		leftLine = leftLabelLeftPadding + (3 * labelSpacing);
		rightLine = widgetWidth - 10;
		paintGr.setTextSize(appContext.getResources().getDimensionPixelSize(R.dimen.widget_main_text_size));
		int topLeftCornerY = 0;
		int bottom;
		// Icon sizes scale with the row height: the oz icon is 0.48 by 0.41 rows and the owl icon
		// is a square 0.41 rows wide.
		int ozSide = (int)((double)defaultRowHeight * (double)0.41);
		int size = (int)((double)defaultRowHeight * (double)0.48);
		Iterator entriesIterator = entriesArray.iterator();
		while (entriesIterator.hasNext()) { 
			nextEntry = (PendingRecord) entriesIterator.next();
			applyColors(colors, (Integer) mapIntValues.get(nextEntry.getValues().getAsLong(appContext.getString(R.string.color_profile_backup))));
			// whole rows between the start of the day and the entry start
			int rowIndex = (((nextEntry.getValues().getAsInteger(appContext.getString(R.string.start_hour_profile_backup)) - startOfDayHour) * 60)
					+ nextEntry.getValues().getAsInteger(appContext.getString(R.string.start_minute_profile_backup)) - startOfDayMinute) / timeScale;
			int entryStart = (nextEntry.getValues().getAsInteger(appContext.getString(R.string.start_hour_profile_backup)) * 60) + nextEntry.getValues().getAsInteger(appContext.getString(R.string.start_minute_profile_backup));
			int duration = TimeFormat.minutesBetween(nextEntry.getValues().getAsInteger(appContext.getString(R.string.start_hour_profile_backup)), 
					nextEntry.getValues().getAsInteger(appContext.getString(R.string.start_minute_profile_backup)), 
					nextEntry.getValues().getAsInteger(appContext.getString(R.string.end_hour_profile_backup)), 
					nextEntry.getValues().getAsInteger(appContext.getString(R.string.end_minute_profile_backup)));
			// Trims the part past midnight, e.g. a start of 1380 (23:00) with 120 minutes ends at
			// 1500, so the duration becomes 60.
			int entryEnd = entryStart + duration;
			if (entryEnd > 1440) {
				duration -= entryEnd - 1440;
				if (duration < 0) {
					duration = 0;
				}
			}
			// Blocks begin a third of a row below their row line; the height is duration in steps,
			// e.g. 90 minutes at scale 30 is three rows, and the bottom is pulled up by the
			// padding so adjacent blocks leave a gap.
			topLeftCornerY = defaultRowHeight * rowIndex + (defaultRowHeight / 3);
			entryHeight = (duration * defaultRowHeight) / timeScale;
			bottom = topLeftCornerY + entryHeight - defaultLeftPadding;
			
			// Vertical gradient spanning exactly this block, clamped outside its range.
			paintGr.setShader(new LinearGradient((float)leftLine, (float)topLeftCornerY, (float)leftLine, (float)bottom, colors, positions, Shader.TileMode.CLAMP));
			p = new Path();
			right = rightLine;
			p.moveTo(leftLine, bottom);
			p.lineTo(leftLine, topLeftCornerY);
			p.lineTo(right, topLeftCornerY);
			p.lineTo(right, bottom);
			p.lineTo(leftLine, bottom);
			p.close();
			canvas.drawPath(p, paintGr);
			
			// The oz icon sits padded in the block's top-left corner; the owl icon goes below that
			// slot, ozSide plus three paddings down.
			if((nextEntry.getValues().getAsInteger(appContext.getString(R.string.oz_field_profile_backup))) > -1 && bitmapOz != null) {
				rect.set(leftLine + defaultLeftPadding, topLeftCornerY + defaultLeftPadding, leftLine + defaultLeftPadding + size, 
						topLeftCornerY + defaultLeftPadding + ozSide);
				try {
					canvas.drawBitmap(bitmapOz, null, rect, paint);
				} catch (Exception exception) {
					// skip the icon if it cannot be drawn
				}
			}
			if((nextEntry.getValues().getAsInteger(appContext.getString(R.string.owl_field_profile_backup))) > -1 && bitmapOwl != null) {
				rect.set(leftLine + 2 * defaultLeftPadding, topLeftCornerY + ozSide + (3 * defaultLeftPadding), 
						leftLine + 2 * defaultLeftPadding + ozSide, topLeftCornerY + ozSide + (3 * defaultLeftPadding) + ozSide);
				try {
					canvas.drawBitmap(bitmapOwl, null, rect, paint);
				} catch (Exception exception) {
					// skip the icon if it cannot be drawn
				}
			}
			
			// Space left for text is the block width minus one row height, minus the icon width
			// when either icon shows, floored at 0.
			int entryWidth = rightLine - leftLine;
			int displayWidth = entryWidth - defaultRowHeight;
			if(((nextEntry.getValues().getAsInteger(appContext.getString(R.string.oz_field_profile_backup)) > -1)) ||
					((nextEntry.getValues().getAsInteger(appContext.getString(R.string.owl_field_profile_backup)) > -1))) {
				displayWidth = entryWidth - ozSide - defaultRowHeight;
			}
			if(displayWidth < 0) {
				displayWidth = 0;
			}
			// The label mapped to the entry's color serves as the fallback title when neither note
			// nor names yield text.
			String textToDraw = resolveNote(appContext, myDbHelper, nextEntry.getRowId(), nextEntry.getValues().getAsString(appContext.getString(R.string.note_labelid_profile_backup)), 
					nextEntry.getValues().getAsString(appContext.getString(R.string.selected_names_profile_backup)), (String)mapLabels.get(nextEntry.getValues().getAsLong(appContext.getString(R.string.color_profile_backup))));
			int mwidth = 0;
			int failCount = 0;
			boolean drawWithEllipses = false;
			mwidth = (int) paint.measureText(textToDraw);
			// Cuts two characters per pass to leave room for the ellipsis, empties strings shorter
			// than 3, and stops after 1000 passes.
			while(mwidth > displayWidth) {
				failCount++;
				if(failCount > 1000) break;
				if(textToDraw.length() < 3) {
					textToDraw = "";
				} else {
					//remove last two, not one, as we need space for elipses
					textToDraw = textToDraw.substring(0, textToDraw.length() - 2);
				}
				mwidth = (int) paint.measureText(textToDraw);
				drawWithEllipses = true;
			
			}
			if(drawWithEllipses == true) textToDraw = textToDraw + "...";
			
			// Vertically centers the text: block midpoint plus half the text size, because the y
			// coordinate is the baseline.
			float textBaseline = topLeftCornerY + ((bottom - topLeftCornerY)/2) + paint.getTextSize()/2.0F;
			if((nextEntry.getValues().getAsInteger(appContext.getString(R.string.oz_field_profile_backup)) > -1) || (nextEntry.getValues().getAsInteger(appContext.getString(R.string.owl_field_profile_backup)) > -1))  {
				//IF Oz or OwL
				int small = ozSide * 2;
				// Centers the text in the region to the right of twice the icon width; adding
				// mwidth/2 to the center gives the right edge the right-aligned paint needs.
				canvas.drawText(textToDraw, small + leftLine + ((rightLine - (small + leftLine))/2) + mwidth/2, textBaseline, paint);
			} else {
				//IF not Oz OR OwL
				canvas.drawText(textToDraw, leftLine + (entryWidth/2) + mwidth/2 + labelSpacing, textBaseline, paint);
			}
		}
		
		myDbHelper.close();
		
		// The image is hidden, set and then shown again.
		RemoteViews mainRemoteViews = new RemoteViews(appContext.getPackageName(), R.layout.listgradwidget_layout);
		mainRemoteViews.setViewVisibility(R.id.gradlistview, View.GONE);
		mainRemoteViews.setImageViewBitmap(R.id.gradlistview, canvasBitmap);
		mainRemoteViews.setViewVisibility(R.id.gradlistview, View.VISIBLE);
		
		// The fill-in intent carries the row position; the host merges it into the collection's
		// pending-intent template when the image is tapped.
		Bundle extras = new Bundle();
		extras.putInt("132", position);
		Intent clickIntentFillIn = new Intent();
		clickIntentFillIn.putExtras(extras);
		mainRemoteViews.setOnClickFillInIntent(R.id.gradlistview, clickIntentFillIn);
		
		return mainRemoteViews;

	}
	/*
	 * (non-Javadoc)
	 * @see android.widget.RemoteViewsService.RemoteViewsFactory#getViewTypeCount()
	 */
	public int getViewTypeCount() {
		// One view type, because every row uses the same layout.
		return 1;
	}
	public boolean hasStableIds() {
		return false;
	}
	/**
	 * Only prepares the placeholder list; drawing waits for getViewAt.
	 */
	public void onCreate() {
		refresh();
	}
	/**
	 * Resetting is enough here, because getViewAt re-reads config and entries each time it is
	 * called.
	 */
	public void onDataSetChanged() {
		refresh();
	}
	/**
	 * After clearing, getCount returns 0 until a later reset.
	 */
	public void onDestroy() {
		items.clear();
	}
}
