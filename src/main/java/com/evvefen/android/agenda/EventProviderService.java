/*
 * Reads calendar event instances for one widget's selected calendars and turns them into Event
 * objects filtered to a time window. getEventCursor first calls getLocalCalendarList, which loads
 * the calendars chosen for this widget and provider and may post a one-time notification when none
 * are chosen. It then queries the provider's instances URI for those calendar ids. getEvents and
 * getTouchdownEvents walk that cursor, apply the all-day, past-event and time-zone rules from
 * preferences, and close it. The two static helpers count rows of a calendars table in a given
 * database.
 */
package com.evvefen.android.agenda;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.evvefen.android.agenda.activity.ChooseCalendarPopupActivity;
import com.evvefen.android.agenda.util.AgendaCommonHelpers;
import com.evvefen.android.domain.DurationType;
import com.evvefen.android.domain.SyncType;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.evvefen.android.provider.calendar.CalendarProvider;
import com.evvefen.android.provider.calendar.model.Event;
import com.evvefen.android.provider.calendar.model.TouchdownEvent;
import com.evvefen.android.provider.calendar.model.UserCalendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EventProviderService {
	
	private static final String TAG = EventProviderService.class.getName();
	/**
	 * Account-type strings compared with the per-calendar preference "provider_id_<calendarId>" in
	 * getEvents to choose a SyncType.
	 */
	public static final String SYNC_TYPE_GOOGLE = "com.google";
	public static final String SYNC_TYPE_EXCHANGE = "com.android.exchange";
	public static final String SYNC_TYPE_FACEBOOK = "com.sec.android.app.snsaccountfacebook.account_type";
	private Context mContext;
	private CalendarProvider mCalendarProvider;
	private int mAppWidgetId;
	private ContentResolver mContentResolver;
	/**
	 * Defaults only; initPrefs overwrites all three from preferences in the constructor, so later
	 * preference changes need a new instance.
	 */
	private boolean mShowDeclined = false;
	private boolean mShowAllDay = true;
	private boolean mExchangeAllday = true;
	
	/**
	 * Column positions in the cursor from getEventCursor, read directly by getEvents;
	 * getTouchdownEvents instead uses them as positions within a PROJECTION_MAP row.
	 */
	public int DESCRIPTION_INDEX = 0;
	public int START_DATE_INDEX = 1;
	public int END_DATE_INDEX = 2;
	public int COLOR_INDEX = 3;
	public int EVENT_ID_INDEX = 4;
	public int ALL_DAY_INDEX = 5;
	public int LOCATION_INDEX = 6;
	public int RRULE_INDEX = 8;
	public int START_DAY_INDEX = 10;
	public int END_DAY_INDEX = 11;
	public int CALENDAR_ID = 12;
	public int UID = 13;
	public int ATTENDEES = 14;
	
	/**
	 * Row selectors for PROJECTION_MAP.
	 */
	public int GOOGLE_INDEX = 0;
	public int TOUCHDOWN_INDEX = 1;
	
	/**
	 * Each row maps a logical position (DESCRIPTION_INDEX, START_DATE_INDEX, ...) to the real
	 * column in that provider's projection, and -1 marks a missing column. For example, in row
	 * TOUCHDOWN_INDEX the start date (position 1) is column 16 and the end date (position 2) is
	 * column 19.
	 */
	int[][] PROJECTION_MAP = { 
			{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, -1}, 
			{13, 16, 19, 11, 0, -1, 6, -1, 8, -1, 7, 1, -1, 23} };
	private Time mTime;
	private SharedPreferences mSharedPreferences;
	public Uri mContentUri;
	
	/**
	 * Fields must be assigned before initPrefs runs, because it reads mSharedPreferences and
	 * mContext.
	 */
	public EventProviderService(Context context, CalendarProvider calendarProvider, 
			SharedPreferences sharedPreferences, int appWidgetId, Uri contentUri) {
		mContext = context.getApplicationContext();
		mCalendarProvider = calendarProvider;
		mAppWidgetId = appWidgetId;
		mContentResolver = mContext.getContentResolver(); 
		mSharedPreferences = sharedPreferences;
		mTime = new Time();
		mContentUri = contentUri;
		initPrefs();
        setTime();
	}
	
	//Initialize user preferences.
	private void initPrefs(){
		// Preference keys come from string resources; the fallbacks show all-day events, hide
		// declined events and promote whole-day events.
		mShowAllDay = mSharedPreferences.getBoolean(mContext.getResources().getString(
				R.string.show_all_day_uri), true);
		mShowDeclined = mSharedPreferences.getBoolean(mContext.getResources().getString(
				R.string.show_declined_events_uri), false);
		mExchangeAllday = mSharedPreferences.getBoolean(mContext.getString(
				R.string.exchange_all_day_event_uri),true);
	}
	
	/**
	 * getLocalCalendarList reads the provider and widget id on every call, so these setters change
	 * the next query.
	 */
	public void setCalendarProvider(CalendarProvider calendarProvider) {
		mCalendarProvider = calendarProvider;
	}
	
	public void setAppWidgetId(int appWidgetId) {
		mAppWidgetId = appWidgetId;
	}
	
	private void setTime() {
        Calendar now = Calendar.getInstance();
        long millis = now.getTimeInMillis();
        mTime.set(millis);
    }
	
	/**
	 * Returns events from the selected calendars that overlap the window. Overlap is first checked
	 * on Julian day numbers stored in the cursor, then non-all-day events that ended before
	 * startInterval are dropped. Each kept event is tagged with a SyncType and skipped if it is
	 * all-day while all-day display is off.
	 */
	public ArrayList<Event> getEvents(long startInterval, long endInterval, String where) {
		
		ArrayList<Event> events = new ArrayList<Event>();
		boolean override = mSharedPreferences.getBoolean(
				mContext.getString(R.string.use_calendar_utc_offset_override_uri), false);
		// Integer.parseInt throws NumberFormatException if the stored override value is not an
		// integer.
		int providerId = Integer.parseInt(mSharedPreferences.getString(
				mContext.getString(R.string.calendar_utc_offset_override_uri), "-1"));

		Time t = new Time();
		t.set(startInterval);
		// Julian day of the window start, using the local UTC offset in effect at that instant.
		int startJulianDay = Time.getJulianDay(startInterval, t.gmtoff);
		// Integer division truncates, so a 36-hour window gives 1 and endJulianDay is
		// startJulianDay + 1.
		int julianDays = (int) ((endInterval-startInterval)/DateUtils.DAY_IN_MILLIS);
		int endJulianDay = startJulianDay + julianDays;

		Cursor cursor = getEventCursor(startInterval, endInterval, where);

		try {
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int eventStartDay = cursor.getInt(START_DAY_INDEX);
				int eventEndDay = cursor.getInt(END_DAY_INDEX);
				// Inclusive overlap on day numbers: an event ending on startJulianDay or starting
				// on endJulianDay is kept.
				if (!(eventStartDay <= endJulianDay && eventEndDay >= startJulianDay)) {
					continue;
				}
				
				int calendarId = cursor.getInt(CALENDAR_ID);
				int eventId = cursor.getInt(EVENT_ID_INDEX);
				int allDay = cursor.getInt(ALL_DAY_INDEX);
				// When enabled, any event lasting a positive whole number of days becomes all-day.
				// A duration of 86,400,000 ms gives allDay 1; a zero-length event is left
				// unchanged.
				if (mExchangeAllday && cursor.getLong(END_DATE_INDEX)-cursor.getLong(START_DATE_INDEX)>0
						&& (cursor.getLong(END_DATE_INDEX)-cursor.getLong(START_DATE_INDEX))
						%DateUtils.DAY_IN_MILLIS == 0){
					allDay =1;
				}
				
				// Filter out past events that are NOT all day.
				if (allDay == 1 || cursor.getLong(END_DATE_INDEX) >= startInterval) {
					// A missing or unrecognised account type falls back to GOOGLE.
					String cursorSyncType = mSharedPreferences.getString("provider_id_"+calendarId, null);
					SyncType syncType= SyncType.GOOGLE;
					if(cursorSyncType==null)
						syncType =SyncType.GOOGLE;
					else if(cursorSyncType.equals(SYNC_TYPE_GOOGLE))
						syncType = SyncType.GOOGLE;
					else if(cursorSyncType.equals(SYNC_TYPE_EXCHANGE))
						syncType = SyncType.EXCHANGE;
					else if (cursorSyncType.equals(SYNC_TYPE_FACEBOOK))
						syncType = SyncType.FACEBOOK;
					else
						syncType = SyncType.GOOGLE;
					// The override replaces whatever type was found for the single calendar id
					// stored in preferences.
					if (override && providerId == calendarId)
						syncType = SyncType.FACEBOOK;
					
					long start = cursor.getLong(START_DATE_INDEX);
					long end = cursor.getLong(END_DATE_INDEX);
					// gmtoff is in seconds, so with an offset of 3600 both times move 3,600,000 ms
					// earlier.
					if(syncType == SyncType.FACEBOOK){
						Log.d(TAG, "faceboook...");
						start = start - t.gmtoff*1000;
						end = end - t.gmtoff*1000;
					}
					
					Event event = new Event(cursor.getString(DESCRIPTION_INDEX), start, 
							end, cursor.getInt(COLOR_INDEX), eventId,
							allDay, cursor.getString(LOCATION_INDEX), 
							cursor.getString(RRULE_INDEX), eventStartDay, 
							eventEndDay, mCalendarProvider, syncType);
					
					// durationType is set by the Event constructor; when all-day display is off,
					// every all-day kind is dropped.
					if (mShowAllDay || 
							!(event.durationType == DurationType.ALL_DAY_DURATION_ZERO 
							|| event.durationType == DurationType.ALL_DAY_DURATION_ONE
							|| event.durationType == DurationType.ALL_DAY_DURATION_MULTI)) {
						events.add(event);
					}
				}
			}
		} } finally {
			// The cursor is closed here even if reading a row throws.
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return events;		
	}
	// Touchdown events
	public ArrayList<Event> getTouchdownEvents(long startInterval, long endInterval, String where) {
		
		// The list of events to return
		ArrayList<Event> events = new ArrayList<Event>();
		
		// t is set to the window start and passed back as millis to getEventCursor, which pads it
		// by a day before querying.
		Time t = new Time();
		t.set(startInterval);
		
		// Get the julian start and end day
		int startJulianDay = Time.getJulianDay(startInterval, 0);
		// Unlike getEvents, day numbers here are computed with a zero offset, that is in UTC, and
		// event day numbers are derived from the timestamps rather than read from the cursor.
		int julianDays = (int) ((endInterval-startInterval)/DateUtils.DAY_IN_MILLIS);
		int endJulianDay = startJulianDay + julianDays;

		// Get the applicable events for the interval, including multi-day events that end in the interval
		Cursor cursor = getEventCursor(t.toMillis(true), endInterval, where);
		
		try {
			// A null cursor (no selected calendars or a failed query) makes the loop exit at once,
			// giving an empty list.
			while (cursor != null && cursor.moveToNext()) {

				Log.d(TAG, "desc: "+cursor.getString(PROJECTION_MAP[TOUCHDOWN_INDEX][DESCRIPTION_INDEX]));
				
				// Get allday value
				int allDay = cursor.getInt(10);

				// Get the event start and end
				long eventStart = cursor.getLong(PROJECTION_MAP[TOUCHDOWN_INDEX][START_DATE_INDEX]);
				// Start and end are read through the TOUCHDOWN_INDEX row, from columns 16 and 19;
				// allDay above is read from raw column 10.
				long eventEnd = cursor.getLong(PROJECTION_MAP[TOUCHDOWN_INDEX][END_DATE_INDEX]);

				
				// Get the julian start and end day
				int eventStartDay = Time.getJulianDay(cursor.getLong(PROJECTION_MAP[TOUCHDOWN_INDEX][START_DATE_INDEX]), 
						0);
				int eventEndDay = Time.getJulianDay(cursor.getLong(PROJECTION_MAP[TOUCHDOWN_INDEX][END_DATE_INDEX]), 
						0);

				// If the event falls outside of the chosen interval, continue
				if (!(eventStartDay <= endJulianDay && eventEndDay >= startJulianDay)) {
					continue;
				}
				// A second, exact check in milliseconds, inclusive at both ends, drops events that
				// share a day with the window but lie outside it.
				if (!(eventStart <= endInterval && eventEnd >= startInterval)){
					continue;
				}
				
				// Check for EX and all allDay value 1;
				if(mExchangeAllday 
						&& cursor.getLong(PROJECTION_MAP[TOUCHDOWN_INDEX][END_DATE_INDEX])
								- cursor.getLong(PROJECTION_MAP[TOUCHDOWN_INDEX][START_DATE_INDEX]) > 0
						&& (cursor.getLong(PROJECTION_MAP[TOUCHDOWN_INDEX][END_DATE_INDEX])
								- cursor.getLong(PROJECTION_MAP[TOUCHDOWN_INDEX][START_DATE_INDEX]))
								% DateUtils.DAY_IN_MILLIS == 0){
					allDay =1;
				}
				
				// Filter out past events that are NOT all day.
				if (allDay == 1 || cursor.getLong(PROJECTION_MAP[TOUCHDOWN_INDEX][END_DATE_INDEX]) >= startInterval) {
					
					// Every event from this path is tagged EXCHANGE. The uid is read from column
					// 23 only when the cursor has an "event_uid" column; otherwise it is an empty
					// string.
					Event event = new TouchdownEvent(
							cursor.getString(PROJECTION_MAP[TOUCHDOWN_INDEX][DESCRIPTION_INDEX]), 
							cursor.getLong(PROJECTION_MAP[TOUCHDOWN_INDEX][START_DATE_INDEX]), 
							cursor.getLong(PROJECTION_MAP[TOUCHDOWN_INDEX][END_DATE_INDEX]), 
							cursor.getInt(PROJECTION_MAP[TOUCHDOWN_INDEX][COLOR_INDEX]),
							cursor.getInt(PROJECTION_MAP[TOUCHDOWN_INDEX][EVENT_ID_INDEX]),
							allDay, cursor.getString(PROJECTION_MAP[TOUCHDOWN_INDEX][LOCATION_INDEX]), 
							cursor.getString(PROJECTION_MAP[TOUCHDOWN_INDEX][RRULE_INDEX]), 
							eventStartDay, 
							eventEndDay, mCalendarProvider, SyncType.EXCHANGE, 
							cursor.getColumnIndex("event_uid") == -1 ? "" : cursor.getString(PROJECTION_MAP[TOUCHDOWN_INDEX][UID]));
					
					if (mShowAllDay || 
							!(event.durationType == DurationType.ALL_DAY_DURATION_ZERO 
							|| event.durationType == DurationType.ALL_DAY_DURATION_ONE
							|| event.durationType == DurationType.ALL_DAY_DURATION_MULTI)) {
						
						events.add(event);
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return events;
	}
	
	
	/**
	 * Posts a notification that opens ChooseCalendarPopupActivity for this widget. A flag in the
	 * "global" preferences, keyed by widget id, is set after posting, so later calls do nothing
	 * while the flag stays true.
	 */
	public void sendNoCalendarsNotification() {
        String key = mContext.getString(R.string.pref_no_calendars_selected_uri) 
        		+ "_" + String.valueOf(mAppWidgetId);
        SharedPreferences sharedPreferences = 
        		SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(
        				mContext, "global");
        if (!sharedPreferences.getBoolean(key, false)) {
	        NotificationManager notificationManager =
	        		(NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	        
	        CharSequence contentTitle = mContext.getString(R.string.select_calendars_short);
	        CharSequence contentText = mContext.getString(R.string.select_calendars_long);
	        CharSequence tickerText = mContext.getString(R.string.select_calendars_short);
	        int icon = R.drawable.notification;
	        Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());
	        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
	        notificationIntent.setClass(mContext.getApplicationContext(), ChooseCalendarPopupActivity.class);
	        notificationIntent.putExtra("appWidgetId", mAppWidgetId);
	        // The request code is the current time cast to int, and FLAG_CANCEL_CURRENT replaces
	        // any earlier pending intent that matches it.
	        PendingIntent contentIntent = PendingIntent.getActivity(
	        		mContext.getApplicationContext(), 
	        		(int) System.currentTimeMillis(), 
	        		notificationIntent, 
	        		PendingIntent.FLAG_CANCEL_CURRENT);
	        notification.defaults |= Notification.DEFAULT_SOUND;
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        notification.setLatestEventInfo(mContext.getApplicationContext(), contentTitle, 
	        		contentText, contentIntent);
	        // Using the widget id as the notification id means a repeat for the same widget
	        // replaces the earlier notification.
	        notificationManager.notify(mAppWidgetId, notification);  
	        
	        sharedPreferences.edit().putBoolean(key, true).commit();
        }
	}	
	
	/**
	 * Loads the selected calendars stored for the current provider ordinal and widget id. As a
	 * side effect it may send the no-calendars notification and clears the first_refresh flag on
	 * every call.
	 */
	private List<UserCalendar> getLocalCalendarList() {
		List<UserCalendar> localCalendarList;
		List<String> selectionArgs = new ArrayList<String>();
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("selected = ? AND provider_id  = ? ");
		// Only selected = 1 rows match.
		selectionArgs.add("1");		// There's no boolean in sqlite 
		selectionArgs.add(String.valueOf(mCalendarProvider.ordinal()));	
		
		// Add widget id
		whereClause.append(" AND widget_id = ? ");
		selectionArgs.add(String.valueOf(mAppWidgetId));

		String[] selectionArgsArray = new String[selectionArgs.size()];
		selectionArgs.toArray(selectionArgsArray);

		
		LocalCalendarService service = new LocalCalendarService(mContext, mContentUri);
		localCalendarList = service.getCalendars(
				Agenda.DEFAULT_LOCAL_CALENDAR_PROJECTION, whereClause.toString(), selectionArgsArray);
		
		for (UserCalendar uc : localCalendarList) {
			Log.d(TAG, "calendar.getTitle():" + uc.getTitle() + " calendar.getDatabaseId():" + uc.getDatabaseId() + " calendar.getId():" + uc.getId()+ " calendar.getWidgetId():" + uc.getWidgetId());
		}
		
		// first_refresh defaults to true, so the notification is suppressed on the first call; the
		// flag is then written false, so later calls can send it.
		boolean firstRefresh = mSharedPreferences.getBoolean("first_refresh", true);
		if (!AgendaCommonHelpers.calendarsSelected(mContext, mAppWidgetId, mSharedPreferences) && !firstRefresh) {
			sendNoCalendarsNotification();
		}
		mSharedPreferences.edit().putBoolean("first_refresh", false).commit();
		return localCalendarList;
	}
	
	/**
	 * Returns null when no calendars are selected or the query throws, and callers must handle
	 * null and close the cursor. The begin and end appended to the instances URI are each padded
	 * by one day (86,400,000 ms), and callers trim the extra rows.
	 */
	public Cursor getEventCursor(long startInterval, long endInterval, String where) {
		Cursor cursor = null;
		List<UserCalendar> localCalendarList = getLocalCalendarList();
		
		Uri.Builder builder = Uri.parse(mCalendarProvider.getInstanceUri()).buildUpon();
		ContentUris.appendId(builder, startInterval - DateUtils.DAY_IN_MILLIS);
		ContentUris.appendId(builder, endInterval + DateUtils.DAY_IN_MILLIS);

		// Grab all event instances for the events that are in the local calendar list
		if (!localCalendarList.isEmpty()) {
			
			// Build up the where clause
			StringBuilder calendarCondition = new StringBuilder();
			StringBuilder whereClause = new StringBuilder();
			int count = 0;

			calendarCondition.append(" calendar_id IN ");

			// Builds a list of quoted ids, for example calendar_id IN ("3","7") for two calendars.
			for (UserCalendar calendar : localCalendarList) {
				if (count == 0) {
					calendarCondition.append("(\"").append(calendar.getDatabaseId()).append("\"");  
				} else {
					calendarCondition.append(",\"").append(calendar.getDatabaseId()).append("\"");  
				}
				count++;
			}

			// Always true, because " calendar_id IN " was appended above; this closes the list
			// opened for the first id.
			if (calendarCondition.length() > 0) {
				calendarCondition.append(")");
			}

			whereClause.append(calendarCondition);

			
			// Exclude declined events (attendee status 2)
			if(!mShowDeclined) {
				whereClause.append(" AND selfAttendeeStatus != ").append(Constants.ATTENDEE_STATUS_DECLINED);
			}

			// The caller's condition is appended verbatim after AND, and no selection arguments
			// are passed to the query.
			if (where != null) {
				whereClause.append(" AND " + where);
			}

			// Each exception is logged and leaves cursor null, so that refresh yields no events.
			try {
				cursor = mContentResolver.query(builder.build(), mCalendarProvider.getProjection(), 
						whereClause.toString(), null, null);
			} catch (SQLiteException e) {
				Log.d(TAG, "possibly a database lock, this update will be skipped!");
			} catch (IllegalArgumentException e) {
				Log.d(TAG, "An allday event in the database is corrupt" );
				e.printStackTrace();
			} catch (Exception e) {
				Log.d(TAG, "Unknown error occurred retrieving data");
				e.printStackTrace();
			}
		} 
		return cursor;
	}
	
	/**
	 * Counts calendars rows whose provider_id equals the HTC ordinal and returns 0 if the query
	 * throws SQLException.
	 */
	public static int getRowCountForHTCProvider(SQLiteDatabase db){
		int count=0;
		try {
			StringBuilder calendarCondition= new StringBuilder("select count(*) from calendars where provider_id = ?");
			Cursor c = db.rawQuery(calendarCondition.toString(), new String[] {String.valueOf(CalendarProvider.HTC.ordinal())});
			c.moveToFirst();
			count = c.getInt(0);
			c.close();
		} catch (SQLException ex) {
			Log.e(TAG,ex.getMessage(),ex);
		}
		return count;
	}
	
	/**
	 * Same as above but counts every row of the calendars table.
	 */
	public static int getRowCount(SQLiteDatabase db){
		int count=0;
		try {
			StringBuilder calendarCondition= new StringBuilder("select count(*) from calendars");
			Cursor c = db.rawQuery(calendarCondition.toString(), null);
			c.moveToFirst();
			count = c.getInt(0);
			c.close();
		} catch (SQLException ex) {
			Log.e(TAG,ex.getMessage(),ex);
		}
		return count;
	}
	
}
