/*
 * Reads event instances from the platform calendar Instances table for the calendars selected for
 * one widget. The constructor loads that calendar list once; getEventBunch and hasBusyBits then
 * query through getEventCursor over a range widened by a day on each side and filter rows first by
 * Julian day, then by time. getEventBunch also chooses a sync type per calendar from stored
 * provider ids, shifts times for one type, picks a color and builds Event objects. hasBusyBits
 * applies the same filters but only counts matching rows.
 */
package com.evvefen.android.agenda.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Colors;
import android.provider.CalendarContract.Instances;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.evvefen.android.domain.DurationType;
import com.evvefen.android.domain.SyncType;
import com.evvefen.android.provider.calendar.CalendarProvider;
import com.evvefen.android.provider.calendar.model.Event;
import com.evvefen.android.provider.calendar.model.UserCalendar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Google4EventProviderService extends AbstractEventProviderService {
    static final String TAG="Google4EventProviderService";
    private static final boolean LOG = false;
    
    
    /**
     * Loaded once in the constructor, so calendar selection changed afterwards is not seen by this
     * instance.
     */
    List<UserCalendar> mCalendars;

    public Google4EventProviderService(Context context, SharedPreferences sharedPreferences, int appWidgetId) {
        super(context, sharedPreferences, appWidgetId);
        mCalendars = getLocalCalendarList(getCalendarProvider());
    }


    /**
     * getEventBunch reads these columns by fixed position, so inserting or reordering entries
     * means updating its index constants; _ID appears at positions 9 and 14.
     */
    final public String[] PROJECTION = 
        new String[] {
            Instances.TITLE,
            Instances.BEGIN,
            Instances.END,
            Instances.EVENT_COLOR,
            Instances.ORIGINAL_ID,
            Instances.ALL_DAY, 
            Instances.EVENT_LOCATION,
            Instances.DURATION,
            Instances.RRULE, 
            Instances._ID,
            Instances.CALENDAR_ID,
            Instances.START_DAY,
            Instances.END_DAY,
            Instances.EVENT_ID,
            Instances._ID,
            CalendarContract.Instances.EVENT_COLOR_KEY 
        };
    


    
    @Override
    public ArrayList<Event> getEvents(long start, long end, int limit,
            String whereClause) {
      ArrayList<Event> events = new ArrayList<Event>();
      events.addAll(getEventBunch(start, end, whereClause));
      return events;
      
    }

    
    /**
     * The day range uses the GMT offset of start. days counts the days from start's to end's, e.g.
     * a 36-hour window from 22:00 gives days = 2, so endDay = startDay + 2.
     */
    public ArrayList<Event> getEventBunch(long start, long end, String whereClause) {
        ArrayList<Event> events = new ArrayList<Event>();
        
        Time t = new Time();
        t.set(start);
        
        // Both ends use the GMT offset in force at start, which t.set(start) fills in.
        int startDay = Time.getJulianDay(start, t.gmtoff);
        
        int days = Time.getJulianDay(end, t.gmtoff) - startDay;
        
        int endDay = startDay +  days;
        
        
        Cursor c = null;
        boolean useEventColor = getPreferences().getBoolean("use_event_colors", false);
        
        
        Map<String, Integer> calendarColorMap = new HashMap<String, Integer>();
        
        for(UserCalendar userCalendar : mCalendars){
            calendarColorMap.put(userCalendar.getDatabaseId(), userCalendar.getColor());
        }
        
       // These indices match positions in PROJECTION; positions 4, 7, 9 and 14 are not read.
       int titleIndex = 0;
       int beginIndex = 1;
       int endIndex = 2;
       int eventColorIndex = 3;
       int allDayIndex = 5;
       int locationIndex = 6;
       int rruleIndex = 8;
       int calendarIdIndex = 10;
       int startDayIndex = 11;
       int endDayIndex = 12;
       int eventIdIndex = 13;
       int eventColorKeyIndex = 15;
        
        
        try {
            c = getEventCursor( Instances.CONTENT_URI, PROJECTION,
                    mCalendars, start, end,  whereClause);
            if (c != null) {
            while (c.moveToNext()) {
                long evstart = c.getLong(beginIndex);
                long evend = c.getLong(endIndex);
                final int instanceStartDay = c.getInt(startDayIndex);
                final int instanceEndDay = c.getInt(endDayIndex);
                final int calendarId = c.getInt(calendarIdIndex);
                final int eventId = c.getInt(eventIdIndex);
                int isAllDay = c.getInt(allDayIndex);



                // Drops rows whose day span does not touch startDay..endDay, which removes most of
                // the extra day the widened query added; with days 100 to 101, a row on days 98 to
                // 99 is skipped and one on days 99 to 100 is kept.
                if (instanceStartDay > endDay || instanceEndDay < startDay) {
                    continue;
                }
                
                

                // Treat events spanning whole days as all-day events
                if (mExchangeAllday && evend - evstart > 0) {
                    // A 48-hour event leaves remainder 0 and becomes all-day; a 25-hour event does
                    // not, and the > 0 check keeps zero-length events out.
                    if ((evend - evstart) % DateUtils.DAY_IN_MILLIS == 0) {
                        isAllDay = 1;
                    }
                }
                // A row is kept if its time overlaps start..end, or if it is all-day with a
                // nonzero length, since such rows only need the day test above.
                if (!((evend >= start && evstart <= end) || (isAllDay == 1 && evend != evstart))) {
                    continue;
                }
                // A missing or unrecognised provider id leaves the type as GOOGLE.
                String providerId =getPreferences().getString("provider_id_" + calendarId, null);

                SyncType type = SyncType.GOOGLE;
                
                if (providerId != null) {
                    if (providerId.equals(SYNC_TYPE_GOOGLE)) {
                        type = SyncType.GOOGLE;
                    } else if (providerId.equals(SYNC_TYPE_EXCHANGE)) {
                        type = SyncType.EXCHANGE;
                    } else if (providerId.equals(SYNC_TYPE_FACEBOOK)) {
                        type = SyncType.FACEBOOK;
                    } else {
                        type = SyncType.GOOGLE;
                    }
                }
                
                // The chosen override calendar is forced to FACEBOOK so its times are shifted
                // below.
                if(this.useOffsetCalendar()){
                    if(this.getOffsetCalendarId() ==  calendarId){
                        type = SyncType.FACEBOOK;
                    }
                }

                // Shift these events by the local GMT offset
                if (type == SyncType.FACEBOOK) {
                    // gmtoff is in seconds; with gmtoff 3600 both times move 3,600,000 ms, one
                    // hour, earlier.
                    evstart -= (t.gmtoff * 1000);
                    evend -= (t.gmtoff * 1000);
                }
                
                
                // Keyed by the calendar id as a string, matching the string ids put into the map
                // above.
                Integer eventColor = calendarColorMap.get(String.valueOf(calendarId));
                
                // Integer.MIN_VALUE marks that no event color has been found yet.
                int eventColorInt = Integer.MIN_VALUE;
                
                // The color key is read only on API level 15 and up, and looked up in the Colors
                // table only when use_event_colors is on and the key is not empty.
                if(Build.VERSION.SDK_INT >= 15) {
                    String colorKey = c.getString(eventColorKeyIndex);
                    if (useEventColor && !TextUtils.isEmpty(colorKey)) {
                        Cursor color = getContentResolver()
                                .query(Colors.CONTENT_URI, new String[] {
                                    Colors.COLOR
                                }, "color_index = ? AND color_type = ? ",
                                        new String[] {
                                                colorKey, String.valueOf(Colors.TYPE_EVENT)
                                        }, null);
                        if (color != null && color.moveToFirst()) {
                            try {
                                eventColorInt = color.getInt(0);
                            } catch (final SQLiteException ex) {
                                Log.d(TAG, "possibly a database lock, this update will be skipped!");
                            }
                        }
                        if (color != null) {
                            color.close();
                        }
                    }
                }
                
                // Fallback order: color looked up from the key, then the calendar's color if it is
                // not 0, then the row's EVENT_COLOR.
                if (eventColorInt == Integer.MIN_VALUE) {
                    if (eventColor != null && eventColor.intValue() != 0) {
                        eventColorInt = eventColor.intValue();
                    } else {
                        eventColorInt = c.getInt(eventColorIndex);
                    }
                }

                Event e = new Event(
                    c.getString(titleIndex), 
                    evstart, 
                    evend, 
                    eventColorInt, 
                    eventId, 
                    isAllDay, 
                    c.getString(locationIndex), 
                    c.getString(rruleIndex), 
                    instanceStartDay, 
                    instanceEndDay, 
                    this.getCalendarProvider(), 
                    type
                );
                
                
                // When mShowAllDay is false, events whose durationType is any of the three all-day
                // kinds are dropped; all others are added.
                if ( !( !mShowAllDay && ( e.durationType == DurationType.ALL_DAY_DURATION_ZERO || e.durationType == DurationType.ALL_DAY_DURATION_ONE || e.durationType == DurationType.ALL_DAY_DURATION_MULTI ) ) ) {
                    events.add(e);
                }
            }
            }
        } finally {
          // Runs even if the loop throws, so the cursor is always closed once opened.
          if(c!=null){
            c.close();
          }
        }
        
        return events;
    }


    
    
    /**
     * Uses the same window and day test as getEventBunch but reads columns by name, passes no
     * extra where clause, and returns true if at least one row passes.
     */
    @Override
    public boolean hasBusyBits(long start, long end) {
        
        Time t = new Time();
        
        t.set(start);
        
        int startDay = Time.getJulianDay(start, t.gmtoff);
        int days = Time.getJulianDay(end, t.gmtoff) - startDay;
        
        int endDay = startDay +  days;
        
        Cursor c = null;
        
        
       int allDayIndex = 5;
       int startDayIndex = 11;
       int endDayIndex = 12;
        
        
        
        int dayCount = 0;

        try {
            c = getEventCursor(  Instances.CONTENT_URI, PROJECTION, mCalendars,
                start, end, null);
            if (c != null) {
                while (c.moveToNext()) {
                    final int instanceStartDay = c.getInt(c.getColumnIndex(PROJECTION[startDayIndex]));
                    final int instanceEndDay = c.getInt(c.getColumnIndex(PROJECTION[endDayIndex]));

                    if (instanceStartDay > endDay || instanceEndDay < startDay) {
                        continue;
                    }
                    
                    

                    // Treat events spanning whole days as all-day events
                    int isAllDay = c.getInt(c.getColumnIndex(PROJECTION[allDayIndex]));
                    if (mExchangeAllday && c.getLong(c.getColumnIndex(Instances.END)) - c.getLong(c.getColumnIndex(Instances.BEGIN)) > 0) {
                        if ((c.getLong(c.getColumnIndex(Instances.END)) - c.getLong(c.getColumnIndex(Instances.BEGIN))) % DateUtils.DAY_IN_MILLIS == 0) {
                            isAllDay = 1;
                        }
                    }

                    // All-day rows count whatever their times, including zero-length ones; other
                    // rows must overlap start..end.
                    if ((isAllDay == 1 || c.getLong(c.getColumnIndex(Instances.END)) >= start) && (isAllDay == 1 || c.getLong(c.getColumnIndex(Instances.BEGIN)) <= end)) {
                        dayCount++;
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return dayCount > 0;
    }

    @Override
    protected CalendarProvider getCalendarProvider() {
        // Its ordinal is the provider_id that getLocalCalendarList matches against stored
        // calendars.
        return CalendarProvider.GOOGLE_14;
    }
}
