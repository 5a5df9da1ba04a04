/*
 * Reads calendars from one or more calendar content providers and turns each row into a
 * UserCalendar. The two getAvailableCalendars methods build an optional filter on the sync flag
 * and pass it to getCalendarList. That method queries each provider's URI with the same projection
 * and selection, reads columns by name and closes each cursor before moving on. The list overload
 * calls the single-provider one once per provider and joins the results in provider order.
 */
package com.evvefen.android.provider.calendar.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.evvefen.android.provider.calendar.CalendarProvider;
import com.evvefen.android.provider.calendar.model.UserCalendar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AndroidCalendarProviderService4 {
	/**
	 * Columns are looked up by name in getCalendarList, so any projection passed there must
	 * include _id, calendar_displayName, sync_events, calendar_color and _sync_account.
	 */
	public static String[] DEFAULT_USER_CALENDAR_PROJECTION = new String[] {
			"_id", // 0
			"name", // 1
			"sync_events", // 2
			"calendar_color", // 3
			"_sync_account", // 4
			"calendar_displayName", // 5
	};
	private static final String TAG = "AndroidCalendarProviderService4";
	private static final String _SYNC_ACCOUNT = "_sync_account";

	private Context mContext;
	private ContentResolver mContentResolver;

	public AndroidCalendarProviderService4(Context context) {
		this.mContext = context.getApplicationContext();
		this.mContentResolver = mContext.getContentResolver();
	}

	public List<UserCalendar> getCalendarList(final String[] projection,
			List<CalendarProvider> providers, String whereStr,
			String[] selectionArgs) {
		List<UserCalendar> availableCalendars = new ArrayList<UserCalendar>();

		for (CalendarProvider provider : providers) {
			String calendarUri = provider.getCalendarUri();
			Cursor cursor = mContentResolver.query(Uri.parse(calendarUri),
					projection, whereStr, selectionArgs, null);
			try {
				// A null cursor skips that provider, leaving no entry for it in the result.
				if (cursor != null) {
					while (cursor.moveToNext()) {
						// sync_events and _sync_account are read as ints and any nonzero value
						// becomes true, so 1 gives selected and 0 gives not selected.
						UserCalendar calendar = new UserCalendar.Builder()
								.databaseId(
										cursor.getString(cursor
												.getColumnIndex("_id")))
								.title(cursor
										.getString(cursor
												.getColumnIndex("calendar_displayName")))
								.provider(provider)
								.selected(
										cursor.getInt(cursor
												.getColumnIndex("sync_events")) != 0)
								.color(cursor.getInt(cursor
												.getColumnIndex("calendar_color")))
								.sync(cursor.getInt(cursor
												.getColumnIndex(_SYNC_ACCOUNT)) != 0)
								.build();
						availableCalendars.add(calendar);
					}
				}
			} finally {
				// Closing in finally releases the cursor even when building a calendar throws.
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		if (!availableCalendars.isEmpty()) {
			Log.d(TAG,
					"Number of calendars returned: "
							+ availableCalendars.toString());
		}
		return availableCalendars;
	}

	public List<UserCalendar> getAvailableCalendars(CalendarProvider provider,
			boolean showAll) {
		StringBuilder where = new StringBuilder();
		String[] args = null;
		// Unless showAll is set, only rows whose sync_events equals "1" are returned; with
		// showAll, args stays null and the where builder stays empty.
		if (!showAll) {
			args = new String[1];
			where.append(" sync_events = ? ");
			args[0] = "1";
		}
		return getCalendarList(DEFAULT_USER_CALENDAR_PROJECTION,
				new ArrayList<CalendarProvider>(Arrays.asList(provider)),
				where.toString(), args);
	}

	public List<UserCalendar> getAvailableCalendars(
			List<CalendarProvider> calendarProviders, boolean showAll) {
		ArrayList<UserCalendar> calendars = new ArrayList<UserCalendar>();
		// Each provider is queried separately, so two providers with three and two matching
		// calendars yield five entries, the first provider's coming first.
		for (CalendarProvider provider : calendarProviders) {
			List<UserCalendar> cals = getAvailableCalendars(provider, showAll);
			calendars.addAll(cals);
		}
		return calendars;
	}
}
