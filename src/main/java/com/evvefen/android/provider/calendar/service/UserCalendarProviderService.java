package com.evvefen.android.provider.calendar.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.evvefen.android.provider.calendar.CalendarProvider;
import com.evvefen.android.provider.calendar.model.UserCalendar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads user calendars through provider URIs, picking a column layout by provider and platform
 * level.
 */
public class UserCalendarProviderService {
	private static final String TAG = "UserCalendarProviderService";
		
	public static String[] ANDROID_CALENDAR_PROJECTION = new String[]{
		"_id", // 0
		"displayName", // 1
		"selected", // 2
		"color", // 3
		"_sync_account" // 4	
	};	
	
	/**
	 * Used only for GOOGLE_14 on Ice Cream Sandwich or later. Column 5 exists only here, which is
	 * how getCalendarList tells the two layouts apart.
	 */
	public static String[] ANDROID_14_CALENDAR_PROJECTION = new String[]{
		"_id", // 0
		"name", //1
		"sync_events", //2
		"calendar_color", //3
		"_sync_id", //4
		"calendar_displayName" //5
	};

	private Context mContext;
	private ContentResolver mContentResolver;

	public UserCalendarProviderService(Context context) {
		this.mContext = context.getApplicationContext();
		this.mContentResolver = mContext.getContentResolver();
	}

	
	/**
	 * Retrieves a list of UserCalendar items based on the supplied projection,
	 *  calendar Providers and where clause (optional).
	 * The calendar providers are looked up for their appropriate URI and the 
	 * information needed to populate a UserCalendar item is retrieved.
	 * @param projection
	 * @param providers
	 * @param whereStr
	 * @param selectionArgs
	 * @return a List of available user calendars. Empty List if NO calendar is found
	 */
	public List<UserCalendar> getCalendarList(final String[] projection,
			List<CalendarProvider> providers, String whereStr,
			String[] selectionArgs) {
		List<UserCalendar> availableCalendars = new ArrayList<UserCalendar>();

		for (CalendarProvider provider : providers) {
			String calendarUri = provider.getCalendarUri();
			Cursor cursor = mContentResolver.query(Uri.parse(calendarUri),
					projection, whereStr, selectionArgs, null);
			try {
				// Rows are read by position, so the projection order must match the indexes used
				// below: id 0, name 1, selected 2, color 3, sync 4, and optionally display name 5.
				if (cursor != null && cursor.getCount() != 0) {
					while (cursor.moveToNext()) {
						String name;
						// More than five columns means the ICS layout. Its name column is
						// preferred, falling back to calendar_displayName when the name is null or
						// empty.
						if(cursor.getColumnCount() > 5){
							String displayName = cursor.getString(5);	
							String cName = cursor.getString(1);
							name = TextUtils.isEmpty(cName) ? displayName : cName;
						}else{
							name = cursor.getString(1);							
						}
						
						int color = cursor.getInt(3);
						// Force a fully opaque alpha on GOOGLE_14 calendar colors
						if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN 
								&& provider == CalendarProvider.GOOGLE_14){							
							// Keeps only the red, green and blue channels and sets alpha to 255.
							// For example, 0x00FF8800 becomes 0xFFFF8800.
							color = android.graphics.Color.argb(255, 
									android.graphics.Color.red(color), 
									android.graphics.Color.green(color), 
									android.graphics.Color.blue(color));
						}
						UserCalendar calendar = new UserCalendar.Builder()
								.databaseId(cursor.getString(0))
								.title(name)
								.provider(provider)
								.selected(cursor.getInt(2) != 0)
								.color(color)
								.sync(cursor.getInt(4) != 0)
								.build();
						availableCalendars.add(calendar);
					}
				}
			} finally {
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

	
	/**
	 * Retrieves a List of all the Available Calendars for the device
	 * @param provider
	 * @param showAll flag that, if true, will return all available calendars, 
	 * regardless of whether the calendar is marked as synchronized in the provider
	 * @return a List of UserCalendars
	 */
	public List<UserCalendar> getAvailableCalendars(CalendarProvider provider,
			boolean showAll) {
		StringBuilder where = new StringBuilder();
		String[] args = null;
		if (!showAll) {
			args = new String[1];
			where.append(" sync_events = ? ");
			args[0] = "1";
		}
		// Both branches query only this provider. Only the projection differs between them.
		if (provider == CalendarProvider.GOOGLE_14 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return getCalendarList(ANDROID_14_CALENDAR_PROJECTION,
							new ArrayList<CalendarProvider>(Arrays.asList(provider)),
							where.toString(), args);
		}else{
			return getCalendarList(ANDROID_CALENDAR_PROJECTION,
							new ArrayList<CalendarProvider>(Arrays.asList(provider)),
							where.toString(), args);			
		}
		
	}

	
	/**
	 * Retrieves a List of all the Available Calendars for the device
	 * @param calendarProviders
	 * @param showAll flag that, if true, will return all available calendars, 
	 * regardless of whether the calendar is marked as synchronized in the provider
	 * @return a List of UserCalendars
	 */
	public List<UserCalendar> getAvailableCalendars(
			List<CalendarProvider> calendarProviders, boolean showAll) {
		ArrayList<UserCalendar> calendars = new ArrayList<UserCalendar>();
		for (CalendarProvider provider : calendarProviders) {
			List<UserCalendar> cals = getAvailableCalendars(provider, showAll);
			calendars.addAll(cals);
		}
		return calendars;
	}
}
