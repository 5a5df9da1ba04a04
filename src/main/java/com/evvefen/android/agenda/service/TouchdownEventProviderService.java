/*
 * Reads Touchdown calendar instances for an agenda widget and either turns them into
 * TouchdownEvent rows or only checks whether any instance falls in a range. The constructor loads
 * the calendar list once into mCalendars. Both getEvents and hasBusyBits pass that list to the
 * inherited getEventCursor, together with the provider's instance URI and projection. Each row's
 * columns are read through row 1 of PROJECTION_MAP. When mExchangeAllday is set, whole-day spans
 * are promoted to all-day before an overlap test against the requested range.
 */
package com.evvefen.android.agenda.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.evvefen.android.domain.DurationType;
import com.evvefen.android.domain.SyncType;
import com.evvefen.android.provider.calendar.CalendarProvider;
import com.evvefen.android.provider.calendar.model.Event;
import com.evvefen.android.provider.calendar.model.TouchdownEvent;
import com.evvefen.android.provider.calendar.model.UserCalendar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TouchdownEventProviderService extends AbstractEventProviderService {
	
	/**
	 * Calendars fetched once in the constructor and not reassigned by the methods here. They feed
	 * both the per-row color map and every cursor query.
	 */
	List<UserCalendar> mCalendars;
	public TouchdownEventProviderService(Context context, SharedPreferences prefs,
			int appWidgetId) {
		super(context, prefs, appWidgetId);
		mCalendars = getLocalCalendarList(getCalendarProvider());
	}
	
	@Override
	protected CalendarProvider getCalendarProvider() {
		return CalendarProvider.TOUCHDOWN;
	}
	
    // row 0: default column positions, row 1: Touchdown cursor column positions
    int[][] PROJECTION_MAP = new int[][] { 
    			{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, -1},
    			{13, 16, 19, 11, 0, -1, 6, -1, 8, -1, 7, 1, 14, 23}
    		};
    
    /**
     * Logical column slots used as the second index into PROJECTION_MAP. For example,
     * START_DATE_INDEX 1 resolves to Touchdown column 16 and UID 13 to column 23, while
     * ALL_DAY_INDEX 5 maps to -1, meaning Touchdown has no column for it.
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
	 * Selects row 1 of PROJECTION_MAP, the Touchdown column positions.
	 */
	public int TOUCHDOWN_INDEX = 1;
	
	@Override
	public ArrayList<Event> getEvents(long startDate, long endDate,
			int limit, String whereClause) {
		ArrayList<Event> events = new ArrayList<Event>();
		Time time = new Time();
		// time is set from startDate only to get the local GMT offset used for the Julian day.
		time.set(startDate);
		int startJulianDay = Time.getJulianDay(startDate, time.gmtoff);
        // Integer division drops any remainder, so a 36-hour range gives endJulianDay =
        // startJulianDay + 1.
        int daysFromDateCount = (int) ((endDate - startDate) / (1000 * 60 * 60 * 24)); //count days between
        int endJulianDay = startJulianDay + daysFromDateCount;
        // Maps each calendar's database id to its configured color, so each row can be looked up
        // by its calendar_id.
        Map<String, Integer> colorMap = new HashMap<String, Integer>();
        for(UserCalendar cal : mCalendars) {
        	colorMap.put(cal.getDatabaseId(), cal.getColor());
        }
        Cursor instanceCursor = getEventCursor(Uri.parse(getCalendarProvider().getInstanceUri()), getCalendarProvider().getProjection(), mCalendars, startDate, endDate, whereClause);
		try {
			Time startTime = new Time();
			while (instanceCursor != null && instanceCursor.moveToNext()) {
				// The all-day flag is read straight from cursor column 10, not through
				// PROJECTION_MAP.
				int isAllDay = instanceCursor.getInt(10);
        		long dbStartDate = instanceCursor.getLong(PROJECTION_MAP[TOUCHDOWN_INDEX][START_DATE_INDEX]), 
        			dbDueDate = instanceCursor.getLong(PROJECTION_MAP[TOUCHDOWN_INDEX][END_DATE_INDEX]);
        		startTime.set(dbStartDate);
        		boolean spansWholeDays = false;
        		// A positive duration that is a whole number of days marks the row all-day. A
        		// duration one millisecond short of whole days also counts, and its due time is
        		// pushed forward 1 ms. For example, a start at midnight with a due time 86,399,999
        		// ms later gives durationPlusOne 86,400,000, so dbDueDate becomes the next
        		// midnight.
        		if(mExchangeAllday && (dbDueDate - dbStartDate > 0)) {
        			long duration = dbDueDate - dbStartDate, modDbDueDate = dbDueDate + 1, durationPlusOne = duration + 1;
        			if(duration % DateUtils.DAY_IN_MILLIS == 0) { 
        				spansWholeDays = true;
        				isAllDay = 1;
        			}
        			if(durationPlusOne % DateUtils.DAY_IN_MILLIS == 0) { 
        				spansWholeDays = true;
        				isAllDay = 1;
        				dbDueDate = modDbDueDate;
        			}
        		}
        		int startDay = Time.getJulianDay(dbStartDate, startTime.gmtoff);
        		int endDay = Time.getJulianDay(dbDueDate, startTime.gmtoff);
        		// A whole-day span ends exactly at the next day's midnight, so endDay is pulled
        		// back by one. A one-day event starting on day J then gets endDay J, not J+1.
        		if(spansWholeDays)
        			endDay--;
				// A row is kept only if its day range overlaps [startJulianDay, endJulianDay] and
				// its millisecond range overlaps [startDate, endDate]. The final dbDueDate >=
				// startDate check applies to all-day rows as well.
				if((isAllDay == 1 || dbDueDate >= startDate) && startDay <= endJulianDay && endDay >= startJulianDay && 
        				dbStartDate <= endDate && dbDueDate >= startDate) {
        			// The calendar id column is found by name, not through PROJECTION_MAP.
        			int calendarIdIdx = instanceCursor.getColumnIndex("calendar_id");
        			int calendarId = instanceCursor.getInt(calendarIdIdx);
        			Integer calColor = colorMap.get(String.valueOf(calendarId));
        			// A non-zero color from the local calendar list wins over the row's own color
        			// column. The UID is an empty string when the cursor has no event_uid column.
        			TouchdownEvent ev = new TouchdownEvent(
        				instanceCursor.getString(PROJECTION_MAP[TOUCHDOWN_INDEX][DESCRIPTION_INDEX]), dbStartDate,
        				dbDueDate, calColor != null && calColor != 0? calColor : instanceCursor.getInt(PROJECTION_MAP[TOUCHDOWN_INDEX][COLOR_INDEX]),
     					instanceCursor.getInt(PROJECTION_MAP[TOUCHDOWN_INDEX][EVENT_ID_INDEX]), isAllDay,
     					instanceCursor.getString(PROJECTION_MAP[TOUCHDOWN_INDEX][LOCATION_INDEX]),
     					instanceCursor.getString(PROJECTION_MAP[TOUCHDOWN_INDEX][RRULE_INDEX]),
     					startDay, endDay, getCalendarProvider(),
     					SyncType.EXCHANGE, 
     					instanceCursor.getColumnIndex("event_uid") == -1 ? 
     							"" : instanceCursor.getString(PROJECTION_MAP[TOUCHDOWN_INDEX][UID])
     					);
   					// With mShowAllDay off, events whose duration type is any of the three all-day
   					// kinds are dropped.
   					if(mShowAllDay || (ev.durationType != DurationType.ALL_DAY_DURATION_ZERO &&
   							ev.durationType != DurationType.ALL_DAY_DURATION_ONE && ev.durationType != DurationType.ALL_DAY_DURATION_MULTI))
   					events.add(ev);
     				}
        		}
        } finally {
			// The cursor is closed even if reading a row throws.
			if (instanceCursor != null) {
  				 instanceCursor.close();
		    }
		}
		return events;
	}
	
	/**
	 * Applies the same whole-day and overlap rules as getEvents, but with no where clause and
	 * no mShowAllDay check. It returns true as soon as the count is positive after the full scan.
	 */
	@Override public boolean hasBusyBits(long startDate, long endDate)  {
		// Julian days here use a zero GMT offset, while getEvents uses the local offset of the
		// start time, so day boundaries can differ between the two methods.
		int startJulianDay = Time.getJulianDay(startDate, 0);
        int daysFromDateCount = (int) ((endDate - startDate) / (1000 * 60 * 60 * 24)); //count days between
        int endJulianDay = startJulianDay + daysFromDateCount;
    	int count = 0;
        Cursor instanceCursor = getEventCursor(Uri.parse(getCalendarProvider().getInstanceUri()), getCalendarProvider().getProjection(), mCalendars, startDate, endDate, null);
		try {
			while (instanceCursor != null && instanceCursor.moveToNext()) {
				int isAllDay = instanceCursor.getInt(10);
        		long dbStartDate = instanceCursor.getLong(PROJECTION_MAP[TOUCHDOWN_INDEX][START_DATE_INDEX]), 
        			dbDueDate = instanceCursor.getLong(PROJECTION_MAP[TOUCHDOWN_INDEX][END_DATE_INDEX]);
        		boolean spansWholeDays = false;
        		if(mExchangeAllday && (dbDueDate - dbStartDate > 0)) {
        			long duration = dbDueDate - dbStartDate, modDbDueDate = dbDueDate + 1, durationPlusOne = duration + 1;
        			if(duration % DateUtils.DAY_IN_MILLIS == 0) { 
        				spansWholeDays = true;
        				isAllDay = 1;
        			}
        			if(durationPlusOne % DateUtils.DAY_IN_MILLIS == 0) { 
        				spansWholeDays = true;
        				isAllDay = 1;
        				dbDueDate = modDbDueDate;
        			}
        		}
        		int startDay = Time.getJulianDay(dbStartDate, 0);
        		int endDay = Time.getJulianDay(dbDueDate, 0);
        		if(spansWholeDays)
        			endDay--;
				if((isAllDay == 1 || dbDueDate >= startDate) && startDay <= endJulianDay && endDay >= startJulianDay && 
        				dbStartDate <= endDate && dbDueDate >= startDate) {
					count++;
		        }
        	}
		} finally {
	        if (instanceCursor != null) {
	      		instanceCursor.close();
	    	}
	    }
        // True when at least one instance passed the overlap test.
        return count > 0;
	}
}
