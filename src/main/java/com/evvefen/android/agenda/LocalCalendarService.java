/*
 * Reads, deletes and inserts per-widget calendar rows through a content URI chosen by the caller.
 * Rows are turned into UserCalendar objects by column position, and rows are written with fixed
 * column names. Each insert also queries the calendar's own provider for its sync account type and
 * stores it in that widget's shared preferences.
 */
package com.evvefen.android.agenda;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.evvefen.android.agenda.util.PreferenceUtils;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.evvefen.android.provider.calendar.CalendarProvider;
import com.evvefen.android.provider.calendar.model.UserCalendar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Service for making queries against specific calendars from Android API
 * QuickAgenda provider.
 */
public class LocalCalendarService {

	private static final String TAG = LocalCalendarService.class.getName();

	private Context mContext;
	private ContentResolver mContentResolver;
	/**
	 * Every query, delete and insert goes to this one URI.
	 */
	private Uri mContentUri;

	public LocalCalendarService(Context context, Uri contentUri) {
		mContext = context;
		mContentResolver = mContext.getContentResolver();
		mContentUri = contentUri;
	}

	public ArrayList<UserCalendar> getCalendars(String[] selectArray, String whereStr, String[] whereArray) {

		// The projection in selectArray must list its columns in the order read below: id, title,
		// calendar database id, selected flag, an unread column at index 4, provider ordinal,
		// widget id, plus a column named "color".
		Cursor cursor = mContentResolver.query(mContentUri, selectArray, whereStr, whereArray, null);

		ArrayList<UserCalendar> result = new ArrayList<UserCalendar>();
		try {

			// A null cursor gives an empty list rather than an error.
			if (cursor != null) {
				while (cursor.moveToNext()) {
					// The provider is stored as an enum ordinal and mapped back here, so
					// reordering CalendarProvider changes the meaning of rows already stored.
					result.add(new UserCalendar.Builder().id(cursor.getString(0))
							.title(cursor.getString(1))
							.databaseId(cursor.getString(2))
							.selected(cursor.getInt(3) != 0)
							.provider(PreferenceUtils
									.getCalendarProviderFromPreference(cursor.getInt(5)))
							.widgetId(cursor.getInt(6))
							.color(cursor.getInt(cursor.getColumnIndex("color")))
							.build());
				}
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;

	}

	public void deleteAll(int widgetId) {
		// widgetId is an int, so concatenating it into the selection needs no quoting; every row
		// for that widget is removed.
		mContentResolver.delete(mContentUri, "widget_id" + "=" + widgetId, null);
	}

	/**
	 * Inserts one at a time, so each calendar also triggers its own sync type query.
	 */
	public void insertAll(List<UserCalendar> calendarList, int widgetId) {
		for (Iterator<UserCalendar> i = calendarList.iterator(); i.hasNext();) {
			insert(i.next(), widgetId);
		}

	}

	public void insert(UserCalendar calendar, int widgetId) {
		ContentValues values = new ContentValues();
		values.put("title", calendar.getTitle());
		values.put("calendar_id", calendar.getDatabaseId());
		// Every inserted calendar is stored as selected, whatever its own flag says.
		values.put("selected", true);
		values.put("provider_id", calendar.getProvider().ordinal());
		values.put("widget_id", widgetId);
		values.put("color", calendar.getColor());

		Uri insertUri = mContentResolver.insert(mContentUri, values);

		Log.d(TAG, "inserted to:" + insertUri);
		
		// surf the eventUri, and bring back account_type if avail
		setCalendarSyncType(calendar.getProvider(), calendar.getProvider().ordinal(), calendar.getDatabaseId(), widgetId);

	}
		
	/**
	 * Looks up the account type of one calendar from its provider's events table and saves it
	 * under a key made from the provider's ordinal.
	 */
	private void setCalendarSyncType(CalendarProvider prov, int provIdx, String calendarId, int widgetId) {

		// sync type is only queried above API level 4
		String syncType = null;
		// Build.VERSION.SDK is a string, so it is parsed; the check holds for API level 5 and
		// higher.
		if(Integer.parseInt(Build.VERSION.SDK) > 4) {
			
			// create next uri
			Uri eventUri = Uri.parse(prov.getEventUri());
			// No path or query is added, so the built URI equals the event URI.
			Uri.Builder builder = eventUri.buildUpon();
			String where = "calendar_id = ?";
			String colName = "_sync_account_type";
			String[] whereArray = { calendarId };
			
			// these providers are not queried for a sync account type
			if(prov == CalendarProvider.GOOGLE_14 || prov == CalendarProvider.TOUCHDOWN) {
				
			} else {

				// get resolver and query m8
				Cursor c = mContentResolver.query(builder.build(), new String [] {colName}, where, whereArray, null);

				// check cursor for valid results, grab account_type if 'ble
				if(c != null) {
					// Only the first matching event row is read; a calendar with no events leaves
					// syncType null, and nothing is stored.
					if (c.getCount() != 0) {
						c.moveToFirst();
						syncType = c.getString(0);
					}
					c.close();
				}
			}
			
		}
		
		// Get shared prefs editor and put the gotten sync type
		if(syncType != null) {
			SharedPreferences.Editor editor = SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(mContext, widgetId).edit();
			// The key depends only on the provider, so for example ordinal 3 gives
			// "provider_id_3"; a later calendar from the same provider overwrites the earlier
			// value. commit writes synchronously.
			editor.putString("provider_id" + "_" + provIdx, syncType).commit();
		}
		
	}

}
