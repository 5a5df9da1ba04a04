/*
 * Static helpers that sit between the agenda widgets and the rest of the app: they load the rows a
 * widget shows, schedule the alarms that make widgets redraw, and describe the fixed set of widget
 * provider classes. getRows loads rows through RowLoader and then passes them to setUpdateAlarms,
 * so every load also schedules redraws for events that have not ended yet. addUpdateAlarm,
 * addBackupUpdateAlarm and cancelUpdateAlarms all build their PendingIntent through one private
 * method, so alarms with the same action string match and replace or cancel each other. The
 * provider classes are listed separately in getWidgetDimensions, getCurrentWidgetIds and
 * getWidgetProviderNames, so a new widget size has to be added to each list.
 */
package com.fenrevel.agenda.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;

import com.evvefen.android.agenda.RowLoader;
import com.evvefen.android.agenda.model.RowFilter;
import com.evvefen.android.agenda.model.SortFlags;
import com.evvefen.android.agenda.util.MoreDateUtils;
import com.evvefen.android.domain.Birthday;
import com.evvefen.android.domain.DateRow;
import com.evvefen.android.domain.RowType;
import com.evvefen.android.domain.SyncType;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.evvefen.android.provider.calendar.CalendarProvider;
import com.evvefen.android.provider.calendar.model.Event;
import com.evvefen.android.provider.task.impl.DatoGtaskTask;
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.data.Agenda;
import com.fenrevel.agenda.provider.ScrollingInlineDataProvider;
import com.fenrevel.agenda.widget.AgendaWidgetLockScreen;
import com.fenrevel.agenda.widget.AgendaWidget_2_2;
import com.fenrevel.agenda.widget.AgendaWidget_2_3;
import com.fenrevel.agenda.widget.AgendaWidget_2_4;
import com.fenrevel.agenda.widget.AgendaWidget_2_5;
import com.fenrevel.agenda.widget.AgendaWidget_3_1;
import com.fenrevel.agenda.widget.AgendaWidget_3_2;
import com.fenrevel.agenda.widget.AgendaWidget_3_3;
import com.fenrevel.agenda.widget.AgendaWidget_3_4;
import com.fenrevel.agenda.widget.AgendaWidget_3_5;
import com.fenrevel.agenda.widget.AgendaWidget_4_1;
import com.fenrevel.agenda.widget.AgendaWidget_4_2;
import com.fenrevel.agenda.widget.AgendaWidget_4_3;
import com.fenrevel.agenda.widget.AgendaWidget_4_4;
import com.fenrevel.agenda.widget.AgendaWidget_4_5;
import com.fenrevel.agenda.widget.AgendaWidget_5_3;
import com.fenrevel.agenda.widget.AgendaWidget_5_4;
import com.fenrevel.agenda.widget.AgendaWidget_5_5;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.TreeMap;

public class WidgetHelper {

	/**
	 * Log tag; only addUpdateAlarm writes to the log, and only when its debug flag is set.
	 */
	private static final String TAG = "AWWidgetHelper";

	/**
	 * Indexes into the four-element array returned by getWidgetDimensions: portrait width and
	 * height first, then landscape width and height.
	 */
	public static final int WIDTH 		 = 0;
	public static final int HEIGHT 		 = 1;
	public static final int LANDSCAPE_WIDTH	 = 2;
	public static final int LANDSCAPE_HEIGHT = 3;

	/**
	 * Picks the content provider class by comparing the package's authority with two exact
	 * strings; any other authority falls through to the gold provider. The widget id is added as
	 * one path segment, so id 42 gives the provider's messages URI followed by "/42".
	 */
	public static Uri getScrollingUri(String packageName, int id) {
		if(Agenda.getAuthority(packageName).equals("com.fenrevel.agenda"))
			return ScrollingInlineDataProvider.CONTENT_URI_MESSAGES.buildUpon().appendEncodedPath(Integer.toString(id)).build();
		else if(Agenda.getAuthority(packageName).equals("com.fenrevel.agenda.plus"))
			return com.fenrevel.agenda.plus.provider.ScrollingInlineDataProvider.CONTENT_URI_MESSAGES.buildUpon().appendEncodedPath(Integer.toString(id)).build();
		else
			return com.fenrevel.agenda.gold.provider.ScrollingInlineDataProvider.CONTENT_URI_MESSAGES.buildUpon().appendEncodedPath(Integer.toString(id)).build();
	}

	/**
	 * Reads two display preferences for this widget and turns them into RowLoader's sort flags and
	 * filter. Birthdays, events and tasks are always in the filter; the two preferences only add
	 * no-deadline tasks and move undated tasks to the bottom. Loading rows also schedules
	 * end-of-event alarms, so every call resets those redraw alarms.
	 */
	public static List<DateRow> getRows(Context context, SharedPreferences preferences, int appWidgetId, int dayCount) {

		final List<DateRow> result = new ArrayList<DateRow>();

		// Defaults to false, so undated tasks are hidden until the user turns them on.
		final boolean showTasksWithNoDate = preferences.getBoolean(context.getString(R.string.show_tasks_with_no_date_uri), false);
		// Defaults to true, so NO_DATE_TO_BOTTOM is set unless the user turns it off.
		final boolean noDeadlineTasks = preferences.getBoolean(context.getString(R.string.no_date_tasks_to_bottom_uri), true);

		final EnumSet<SortFlags> sortFlags = EnumSet.noneOf(SortFlags.class);
		if (noDeadlineTasks) {
			sortFlags.add(SortFlags.NO_DATE_TO_BOTTOM);
		}
		final EnumSet<RowFilter> filter = EnumSet.of(RowFilter.SHOW_BIRTHDAYS, RowFilter.SHOW_EVENTS, RowFilter.SHOW_TASKS);
		if (showTasksWithNoDate) {
			filter.add(RowFilter.NO_DEADLINE_TASKS);
		}
		final List<DateRow> rows = new RowLoader(context, preferences, appWidgetId).getRows(dayCount, null, filter, sortFlags);
		// RowLoader's list is copied into a new list, and the copy is what the alarms are
		// scheduled from and what is returned.
		result.addAll(rows);

		setUpdateAlarms(context, result);

		return result;
	}

	/**
	 * Does nothing unless the global refresh-on-event-end preference is on. Rows are scanned in
	 * list order, and only EVENT rows whose end is still in the future get an alarm, with at most
	 * five alarms per call. Each alarm broadcasts the update-all action one minute after its event
	 * ends, so an event ending at 14:00 triggers a redraw at 14:01 that drops or restyles the
	 * finished event.
	 */
	public static void setUpdateAlarms(Context context, List<DateRow> rows) {
		long now = System.currentTimeMillis();
		SharedPreferences globalPrefs = SharedPreferencesManager.globalPreferences(context);
		if(globalPrefs.getBoolean(context.getString(R.string.refresh_event_end_uri), false)) {
			int MAX_ALARMS = 5;
			int rowCounter = 0;
			int alarmCounter = 0;
			int rowsSize = rows.size();
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			// alarmCounter only grows when rowCounter does, so in practice the loop stops at the
			// end of the list or after the fifth alarm.
			while (rowCounter < rowsSize && alarmCounter < rowsSize && alarmCounter < MAX_ALARMS) {
				if(rows.get(rowCounter).type == RowType.EVENT) {
					// The cast relies on every row typed EVENT being an Event instance.
					Event e = ((Event)rows.get(rowCounter));
					if(e.endDate > now) {
						Intent intent = new Intent("com.fenrevel.agenda.ACTION_UPDATE_ALL_WIDGETS");
						// The event id is the request code, so each event gets its own
						// PendingIntent; scheduling the same event again replaces its earlier
						// alarm instead of adding a second one.
						PendingIntent pi = PendingIntent.getBroadcast(context, e.id, intent, 0);
						// RTC_WAKEUP wakes the device if needed, so the redraw is not held back
						// until the screen turns on.
						am.set(AlarmManager.RTC_WAKEUP, e.endDate + 1000 * 60, pi);
						alarmCounter += 1;
					}
				}
				rowCounter += 1;
			}
		}
	}
	
	/**
	 * Starts the older update service (com.fenrevel.agenda.UpdateService) with the given action.
	 */
	private static PendingIntent getUpdateServicePendingIntent(Context context, String action) {
		Intent intent = new Intent(context, com.fenrevel.agenda.UpdateService.class);
		intent.setAction(action);
		// Request code 0 and FLAG_UPDATE_CURRENT mean that every call with the same action yields
		// a matching PendingIntent. This is what lets a new addUpdateAlarm replace the last one
		// and lets cancelUpdateAlarms find it, while the daily backup alarm, which uses a
		// different action, is left alone.
		return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Has the older update service refresh all widgets once the given minutes have passed, in place
	 * of the refresh it had scheduled before. With debug on, the time of that refresh is logged.
	 */
	public static void addUpdateAlarm(Context context, int minutes, boolean debug) {
		// The 60000L literal makes the multiplication long: 15 minutes gives 900,000 ms past now.
		long next = System.currentTimeMillis() + minutes * 60000L;
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Plain RTC does not wake the device; a refresh that falls due while it sleeps runs at the
		// next wake-up.
		am.set(AlarmManager.RTC, next, getUpdateServicePendingIntent(context, "com.fenrevel.UPDATE_ALL"));
		if(debug) {
			Log.d(TAG, "next refresh at " + new Date(next));
		}
	}

	/**
	 * Has the older update service refresh all widgets every day from the coming midnight, so they
	 * move on to the new day even when no other refresh is scheduled.
	 */
	public static void addBackupUpdateAlarm(Context context) {
		Time midnight = new Time();
		midnight.set(System.currentTimeMillis());
		// Moves the time to 00:00:00 of the next day. The day can exceed the month's length, for
		// example 32 after January 31, and the normalize call below rolls it over to February 1.
		midnight.set(0, 0, 0, midnight.monthDay + 1, midnight.month, midnight.year);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// normalize(true) ignores the stored daylight-saving flag and returns the millisecond time
		// of that midnight. The repeating alarm is inexact, so the system may shift each daily run
		// a little to group it with other alarms.
		am.setInexactRepeating(AlarmManager.RTC, midnight.normalize(true), AlarmManager.INTERVAL_DAY,
				getUpdateServicePendingIntent(context, "com.fenrevel.BACKUP_UPDATE_ALL"));
	}

	/**
	 * Cancels the refresh that addUpdateAlarm scheduled; the daily one stays.
	 */
	public static void cancelUpdateAlarms(Context context) {
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(getUpdateServicePendingIntent(context, "com.fenrevel.UPDATE_ALL"));
	}

	/**
	 * Builds a fixed preview agenda relative to the current time: past, today, multi-day and
	 * over-midnight events, tasks with and without dates, and a birthday. All timestamps are
	 * offsets from now or from today's midnight, and Julian day numbers are offsets from today's
	 * Julian day in the local zone, so the preview looks the same on any day.
	 */
	public static List<DateRow> getSampleRows() {

		long now = System.currentTimeMillis();
		long TODAY = now;

		final Time nowTime = new Time();
		nowTime.set(now);

		Time.getJulianDay(now, nowTime.gmtoff);
		Time.getJulianDay(TODAY, 0L);
		// Today's Julian day uses the local GMT offset from nowTime, so the day boundary follows
		// the device's time zone rather than UTC.
		final int TODAY_JULIAN = Time.getJulianDay(TODAY, nowTime.gmtoff);

		// These day lengths are computed as int before being widened. The largest, seven days, is
		// 604,800,000 ms, which still fits in an int.
		final long TWO_DAYS = 1000 * 60 * 60 * 24 * 2;
		final long THREE_DAYS = 1000 * 60 * 60 * 24 * 3;
		final long FOUR_DAYS = 1000 * 60 * 60 * 24 * 4;
		final long SIX_DAYS = 1000 * 60 * 60 * 24 * 6;
		final long ONE_WEEK = 1000 * 60 * 60 * 24 * 7;

		final long NOW = TODAY;
		final long NEXT_WEEK = NOW + 1000 * 60 * 60 * 24 * 7;
		final long YESTERDAY = TODAY - 1000 * 60 * 60 * 24;
		final long TOMORROW = TODAY + 1000 * 60 * 60 * 24;

		// Today at 00:00, used as the start for the all-day samples so they line up with day
		// boundaries instead of the current clock time.
		final long TODAY_MIDNIGHT = MoreDateUtils.toMidnight(TODAY);

		List<DateRow> rows = new ArrayList<DateRow>();

		Event e1 = new Event("One week before today", YESTERDAY - ONE_WEEK, YESTERDAY - ONE_WEEK + 1000 * 60 * 60 * 24, Color.LTGRAY, 1, 1, "Home", "0", TODAY_JULIAN - 7, TODAY_JULIAN - 7, CalendarProvider.GOOGLE, SyncType.GOOGLE);
		Event e0a = new Event("Yesterday", YESTERDAY, YESTERDAY + 1000 * 60 * 60, Color.GREEN, 1, 0, "Home", "0", TODAY_JULIAN - 1, TODAY_JULIAN - 1, CalendarProvider.GOOGLE, SyncType.GOOGLE);

		// Spans exactly one day from today's midnight, so it covers all of today.
		Event e0b = new Event("All day event (today)", TODAY_MIDNIGHT, TODAY_MIDNIGHT + 1000L * 60L * 60L * 24L, Color.LTGRAY, 1, 1, "Work", "0", TODAY_JULIAN, TODAY_JULIAN, CalendarProvider.GOOGLE, SyncType.GOOGLE);
		Event e0c = new Event("Event (today)", TODAY + 1000 * 60 * 60, TODAY + (1000 * 60 * 60) + (1000 * 60 * 60), Color.YELLOW, 1, 0, "Work", "0", TODAY_JULIAN, TODAY_JULIAN, CalendarProvider.GOOGLE, SyncType.GOOGLE);

		Event e2a = new Event("Event (tomorrow)", TOMORROW, TOMORROW + 1000 * 60 * 60, Color.GREEN, 1, 0, "Home", "0", TODAY_JULIAN + 1, TODAY_JULIAN + 1, CalendarProvider.GOOGLE, SyncType.GOOGLE);
		Event e2b = new Event("All day event", TODAY_MIDNIGHT + THREE_DAYS, TODAY_MIDNIGHT + SIX_DAYS + 1000 * 60 * 60 * 24, Color.LTGRAY, 1, 1, "Work", "0", TODAY_JULIAN + 3, TODAY_JULIAN + 3, CalendarProvider.GOOGLE, SyncType.GOOGLE);
		Event e3a = new Event("Multi day event", TODAY + TWO_DAYS, TODAY + FOUR_DAYS + 1000 * 60 * 60, Color.LTGRAY, 1, 1, "Work", "0", TODAY_JULIAN + 3, TODAY_JULIAN + 3, CalendarProvider.GOOGLE, SyncType.GOOGLE);

		Event e5a = new Event("Multi day event diff time", TOMORROW, TOMORROW + THREE_DAYS, Color.YELLOW, 1, 1, "Home", "0", TODAY_JULIAN + 1, TODAY_JULIAN + 4, CalendarProvider.GOOGLE, SyncType.GOOGLE);
		// Starts one hour before midnight at the end of day two and ends one hour after it, so it
		// crosses from Julian day +2 to +3.
		Event e5b = new Event("Normal event over midnight", TODAY_MIDNIGHT + THREE_DAYS - 1000 * 60 * 60, TODAY_MIDNIGHT + THREE_DAYS + 1000 * 60 * 60, Color.LTGRAY, 1, 1, "Work", "0", TODAY_JULIAN + 2, TODAY_JULIAN + 3, CalendarProvider.GOOGLE, SyncType.GOOGLE);

		// A date of 0 places the task at the epoch, which sort treats as a task with no date.
		DatoGtaskTask t1 = new DatoGtaskTask("No deadline task", Color.RED, 0, 1, 0, 0);

		DatoGtaskTask t2 = new DatoGtaskTask("Overdue task", Color.RED, YESTERDAY, 1, 0, 0);
		DatoGtaskTask t3 = new DatoGtaskTask("Task", Color.RED, TOMORROW, 1, 0, 0);
		DatoGtaskTask t4 = new DatoGtaskTask("Task at Midnight", Color.RED, MoreDateUtils.toMidnight(TOMORROW + THREE_DAYS), 1, 0, 0);

		Time bt1 = new Time();
		bt1.set(YESTERDAY);
		// Keeps yesterday's day and month but moves the year back 50, so the sample birthday
		// recurs on yesterday's date.
		bt1.year = bt1.year - 50;

		Time bt2 = new Time();
		bt2.set(TOMORROW);
		bt2.year = bt2.year - 23;

		Time bt3 = new Time();
		bt3.set(NOW + ONE_WEEK);
		// Year 0 stands for a birthday stored without a birth year; day and month are those of one
		// week from now.
		bt3.year = 0;

		Birthday b1 = new Birthday("Old sample birthday", Color.CYAN, bt1.toMillis(false), 2, bt1.format3339(true), "LookupKey1");

		Birthday b2 = new Birthday("Sample birthday with birthdate", Color.CYAN, bt2.toMillis(false), 2, bt2.format3339(true), "LookupKey2");
		Birthday b3 = new Birthday("Sample birthday no birthdate", Color.CYAN, bt3.toMillis(false), 3, bt3.format3339(true), "LookupKey3");

		rows.add(e1); 
		rows.add(e0a);
		rows.add(e0b);
		rows.add(e0c);
		rows.add(e2a);
		rows.add(e2b);
		rows.add(e3a);
		rows.add(e5a);
		rows.add(e5b);
		rows.add(t1);
		rows.add(t2);
		rows.add(t3);
		rows.add(b2);

		// Returned in DateRow's natural order, so the preview is ordered the same way as real
		// data.
		return sort(rows);
	}

	/**
	 * Sorts the list in place with DateRow's compareTo and returns the same list object. Both
	 * flags are fixed constants, so the scan for undated tasks always runs.
	 */
	private static List<DateRow> sort(List<DateRow> rows) {
		Collections.sort(rows);

		final int rowsSize = rows.size();

		final boolean noDeadlineTasks = true;
		final boolean showTasksWithNoDate = false;

		if (noDeadlineTasks || showTasksWithNoDate) {
			//Collect the tasks that have no date
			final List<DateRow> zeroTimeRows = new ArrayList<DateRow>();
			for(int counter = 0; counter < rowsSize; counter++) {
				// An undated task is one whose date is near the epoch and whose type is TASK. An
				// event with a near-epoch date is not counted.
				if(MoreDateUtils.isNearEpoch(rows.get(counter).date)
						&& rows.get(counter).type == RowType.TASK) {
					zeroTimeRows.add(rows.get(counter));
				}
			}
		}

		return rows;
	}

	/**
	 * Starts from the 4 by 4 values, so any unknown class name, or a new class that is not listed
	 * here, gets 320 by 400 in portrait and 424 by 296 in landscape. The suffix is columns then
	 * rows. Each column adds 80 in portrait width and 106 in landscape width, and each row adds
	 * 100 in portrait height and 74 in landscape height. For example, 3_2 gives 240 by 200 and 318
	 * by 148.
	 */
	public static int[] getWidgetDimensions(String widgetClassName) {
		int[] dimensions = new int[] {320, 400, 424, 296};
		if(widgetClassName.equals(AgendaWidget_2_2.class.getName())) {
			dimensions[WIDTH] = 160;
			dimensions[HEIGHT] = 200;
			dimensions[LANDSCAPE_WIDTH] = 212;
			dimensions[LANDSCAPE_HEIGHT] = 148;
		}
		else if(widgetClassName.equals(AgendaWidget_2_3.class.getName())) {
			dimensions[WIDTH] = 160;
			dimensions[HEIGHT] = 300;
			dimensions[LANDSCAPE_WIDTH] = 212;
			dimensions[LANDSCAPE_HEIGHT] = 222;
		}
		else if(widgetClassName.equals(AgendaWidget_2_4.class.getName())) {
			dimensions[WIDTH] = 160;
			dimensions[HEIGHT] = 400;
			dimensions[LANDSCAPE_WIDTH] = 212;
			dimensions[LANDSCAPE_HEIGHT] = 296;
		}
		else if(widgetClassName.equals(AgendaWidget_2_5.class.getName())) {
			dimensions[WIDTH] = 160;
			dimensions[HEIGHT] = 500;
			dimensions[LANDSCAPE_WIDTH] = 212;
			dimensions[LANDSCAPE_HEIGHT] = 370;
		}
		else if(widgetClassName.equals(AgendaWidget_3_1.class.getName())) {
			dimensions[WIDTH] = 240;
			dimensions[HEIGHT] = 100;
			dimensions[LANDSCAPE_WIDTH] = 318;
			dimensions[LANDSCAPE_HEIGHT] = 74;
		}
		else if(widgetClassName.equals(AgendaWidget_3_2.class.getName())) {
			dimensions[WIDTH] = 240;
			dimensions[HEIGHT] = 200;
			dimensions[LANDSCAPE_WIDTH] = 318;
			dimensions[LANDSCAPE_HEIGHT] = 148;
		}
		else if(widgetClassName.equals(AgendaWidget_3_3.class.getName())) {
			dimensions[WIDTH] = 240;
			dimensions[HEIGHT] = 300;
			dimensions[LANDSCAPE_WIDTH] = 318;
			dimensions[LANDSCAPE_HEIGHT] = 222;
		}
		else if(widgetClassName.equals(AgendaWidget_3_4.class.getName())) {
			dimensions[WIDTH] = 240;
			dimensions[HEIGHT] = 400;
			dimensions[LANDSCAPE_WIDTH] = 318;
			dimensions[LANDSCAPE_HEIGHT] = 296;
		}
		else if(widgetClassName.equals(AgendaWidget_3_5.class.getName())) {
			dimensions[WIDTH] = 240;
			dimensions[HEIGHT] = 500;
			dimensions[LANDSCAPE_WIDTH] = 318;
			dimensions[LANDSCAPE_HEIGHT] = 370;
		}
		else if(widgetClassName.equals(AgendaWidget_4_1.class.getName())) {
			dimensions[WIDTH] = 320;
			dimensions[HEIGHT] = 100;
			dimensions[LANDSCAPE_WIDTH] = 424;
			dimensions[LANDSCAPE_HEIGHT] = 74;
		}
		else if(widgetClassName.equals(AgendaWidget_4_2.class.getName())) {
			dimensions[WIDTH] = 320;
			dimensions[HEIGHT] = 200;
			dimensions[LANDSCAPE_WIDTH] = 424;
			dimensions[LANDSCAPE_HEIGHT] = 148;
		}
		else if(widgetClassName.equals(AgendaWidget_4_3.class.getName())) {
			dimensions[WIDTH] = 320;
			dimensions[HEIGHT] = 300;
			dimensions[LANDSCAPE_WIDTH] = 424;
			dimensions[LANDSCAPE_HEIGHT] = 222;
		}
		else if(widgetClassName.equals(AgendaWidget_4_4.class.getName())) {
			dimensions[WIDTH] = 320;
			dimensions[HEIGHT] = 400;
			dimensions[LANDSCAPE_WIDTH] = 424;
			dimensions[LANDSCAPE_HEIGHT] = 296;
		}
		else if(widgetClassName.equals(AgendaWidget_4_5.class.getName())) {
			dimensions[WIDTH] = 320;
			dimensions[HEIGHT] = 500;
			dimensions[LANDSCAPE_WIDTH] = 424;
			dimensions[LANDSCAPE_HEIGHT] = 370;
		}
		else if(widgetClassName.equals(AgendaWidget_5_3.class.getName())) {
			dimensions[WIDTH] = 400;
			dimensions[HEIGHT] = 300;
			dimensions[LANDSCAPE_WIDTH] = 530;
			dimensions[LANDSCAPE_HEIGHT] = 222;
		}
		else if(widgetClassName.equals(AgendaWidget_5_4.class.getName())) {
			dimensions[WIDTH] = 400;
			dimensions[HEIGHT] = 400;
			dimensions[LANDSCAPE_WIDTH] = 530;
			dimensions[LANDSCAPE_HEIGHT] = 296;
		}
		else if(widgetClassName.equals(AgendaWidget_5_5.class.getName())) {
			dimensions[WIDTH] = 400;
			dimensions[HEIGHT] = 500;
			dimensions[LANDSCAPE_WIDTH] = 530;
			dimensions[LANDSCAPE_HEIGHT] = 370;
		}
		else if(widgetClassName.equals(AgendaWidgetLockScreen.class.getName())) {
			dimensions[WIDTH] = 320;
			dimensions[HEIGHT] = 200;
			dimensions[LANDSCAPE_WIDTH] = 424;
			dimensions[LANDSCAPE_HEIGHT] = 148;
		}

		return dimensions;
	}

	/**
	 * The result comes only from the metrics' pixel counts. The float cast comes before the
	 * division, so 1920 / 1080 gives about 1.78 instead of an integer 1.
	 */
	public static float getScreenRatio(DisplayMetrics dm, int orientation) {
		return (float)dm.heightPixels / dm.widthPixels;
	}

	/**
	 * Strips the package and class prefix, so "com.fenrevel.agenda.widget.AgendaWidget_4_2"
	 * becomes "4_2". The lock-screen class name lacks the underscore prefix and is returned
	 * unchanged.
	 */
	public static String getWidgetDimensionsFromClassName(String clsName) {
		return clsName.replace("com.fenrevel.agenda.widget.AgendaWidget_", "");
	}

	/**
	 * Asks the AppWidgetManager for placed instances of each of the 18 provider classes and joins
	 * their ids into one array, grouped in the order the classes are listed here. If no widgets
	 * are placed, the result is an empty array.
	 */
	public static int[] getCurrentWidgetIds(Context context) {
		List<Integer> aIdList = new ArrayList<Integer>();

		AppWidgetManager appWidgetManager =
				AppWidgetManager.getInstance(context.getApplicationContext());
		ComponentName[] cns = new ComponentName[]{
			new ComponentName(context.getApplicationContext(), AgendaWidget_2_2.class),
			new ComponentName(context.getApplicationContext(), AgendaWidget_2_3.class),
			new ComponentName(context.getApplicationContext(), AgendaWidget_2_4.class),
			new ComponentName(context.getApplicationContext(), AgendaWidget_2_5.class),
			new ComponentName(context.getApplicationContext(), AgendaWidget_3_1.class),
			new ComponentName(context.getApplicationContext(), AgendaWidget_3_2.class),
			new ComponentName(context.getApplicationContext(), AgendaWidget_3_3.class),
			new ComponentName(context.getApplicationContext(), AgendaWidget_3_4.class),
			new ComponentName(context.getApplicationContext(), AgendaWidget_3_5.class),
			new ComponentName(context.getApplicationContext(), AgendaWidget_4_1.class),
			new ComponentName(context.getApplicationContext(), AgendaWidget_4_2.class),
			new ComponentName(context.getApplicationContext(), AgendaWidget_4_3.class),
			new ComponentName(context.getApplicationContext(), AgendaWidget_4_4.class),
			new ComponentName(context.getApplicationContext(), AgendaWidget_4_5.class),
			new ComponentName(context.getApplicationContext(), AgendaWidget_5_3.class),
			new ComponentName(context.getApplicationContext(), AgendaWidget_5_4.class),
			new ComponentName(context.getApplicationContext(), AgendaWidget_5_5.class),
			new ComponentName(context.getApplicationContext(), AgendaWidgetLockScreen.class)
				};
		for(int counter = 0; counter < cns.length; counter++) {
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(cns[counter]);
			for(int aCounter = 0; aCounter < appWidgetIds.length; aCounter++) {
				aIdList.add(appWidgetIds[aCounter]);
			}
		}
		return toIntArray(aIdList);
	}
	
	/**
	 * Unboxes each Integer in list order; a null element would throw when it is unboxed.
	 */
	static int[] toIntArray(List<Integer> list){
		int[] ret = new int[list.size()];
		int i = 0;
		for(Integer e : list)  
			ret[i++] = e.intValue();
		return ret;
	}

	/**
	 * Get the list of currently installed Agenda providers
	 */
	public static List<AppWidgetProviderInfo> getInstalledProviders(Context context) {
		List<AppWidgetProviderInfo> result = new ArrayList<AppWidgetProviderInfo>();

		List<AppWidgetProviderInfo> allWidgets = AppWidgetManager.getInstance(context).getInstalledProviders();
		List<String> components = WidgetHelper.getWidgetProviderNames();

		for(AppWidgetProviderInfo info : allWidgets) {
			if(components.contains(info.provider.getClassName())) {
				result.add(info);
			}
		}

		return result;
	}

	/**
	 * Get the components of all Agenda widget providers, keyed by class name
	 */
	public static TreeMap<String, ComponentName> getAllWidgetComponents(Context context) {
		TreeMap<String, ComponentName> result = new TreeMap<String, ComponentName>();

		List<String> allWidgets = WidgetHelper.getWidgetProviderNames();

		// Sorting in place is possible because getWidgetProviderNames returns a fresh, modifiable
		// list.
		Collections.sort(allWidgets); //Sort the list of classnames

		for(String clsName : allWidgets) {
			result.put(clsName, new ComponentName(context, clsName));
		}

		return result;
	}

	/**
	 * Returns a new ArrayList on every call, so callers may sort or change it without affecting
	 * each other.
	 */
	public static final List<String> getWidgetProviderNames() {
		String[] widgetArray = new String[] {
				AgendaWidget_2_2.class.getName(),
				AgendaWidget_2_3.class.getName(),
				AgendaWidget_2_4.class.getName(),
				AgendaWidget_2_5.class.getName(),
				AgendaWidget_3_1.class.getName(),
				AgendaWidget_3_2.class.getName(),
				AgendaWidget_3_3.class.getName(),
				AgendaWidget_3_4.class.getName(),
				AgendaWidget_3_5.class.getName(),
				AgendaWidget_4_1.class.getName(),
				AgendaWidget_4_2.class.getName(),
				AgendaWidget_4_3.class.getName(),
				AgendaWidget_4_4.class.getName(),
				AgendaWidget_4_5.class.getName(),
				AgendaWidget_5_3.class.getName(),
				AgendaWidget_5_4.class.getName(),
				AgendaWidget_5_5.class.getName(),
				AgendaWidgetLockScreen.class.getName()
		};

		List<String> widgetList = new ArrayList<String>(Arrays.asList(widgetArray));
		return widgetList;
	}

	/**
	 * A subset of five of the provider classes, in the same kind of fresh, modifiable list.
	 */
	public static final List<String> getHCWidgetProviderNames() {
		String[] widgetArray = new String[] {
				AgendaWidget_2_2.class.getName(),
				AgendaWidget_3_1.class.getName(),
				AgendaWidget_3_3.class.getName(),
				AgendaWidget_4_2.class.getName(),
				AgendaWidgetLockScreen.class.getName()
		};

		List<String> widgetList = new ArrayList<String>(Arrays.asList(widgetArray));
		return widgetList;
	}

	/**
	 * With showHeight false, the result is always the default row layout. With it true, rowHeight
	 * is compared with the tall and medium option strings, and any other value, such as the short
	 * option, also gets the default layout. rowHeight is only read when showHeight is true.
	 */
	public static int getScrollingRowResourceLayout(Context context, boolean showHeight, String rowHeight) {
		return (showHeight) ? rowHeight.equals(context.getString(R.string.array_row_height_tall)) ? R.layout.widget_inline_list_element_tall :
			rowHeight.equals(context.getString(R.string.array_row_height_medium)) ? R.layout.widget_inline_list_element_medium :
				R.layout.widget_inline_list_element
				: R.layout.widget_inline_list_element;
	}

	/**
	 * Returns the same list view id whatever background option is passed.
	 */
	public static int getScrollingListViewId(Context context, String backgroundOption) {
		return R.id.listview;
	}

	/**
	 * Returns the same list layout whatever background option is passed, so every background
	 * option shares one layout.
	 */
	public static int getScrollingListLayoutId(Context context, String backgroundOption) {
		return R.layout.listview;
	}
	
}
