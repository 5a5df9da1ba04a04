/*
 * Base for calendar event sources tied to one widget instance. The constructor keeps the
 * application context, resolver, passed preferences and the current time, and reads three display
 * flags once. Subclasses supply the provider, getEvents and hasBusyBits, using
 * getLocalCalendarList to get the calendars selected for this instance and getEventCursor to query
 * an instances URI limited to those calendars. getLocalCalendarList also keeps a first-refresh
 * flag and may post a one-time notification asking the user to choose calendars. Static
 * getRowCount counts rows in a calendars table.
 */
package com.evvefen.android.agenda.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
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
import android.provider.CalendarContract.Attendees;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.evvefen.android.agenda.Agenda;
import com.evvefen.android.agenda.LocalCalendarService;
import com.evvefen.android.agenda.R;
import com.evvefen.android.agenda.activity.ChooseCalendarPopupActivity;
import com.evvefen.android.agenda.util.AgendaCommonHelpers;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.evvefen.android.provider.calendar.CalendarProvider;
import com.evvefen.android.provider.calendar.model.Event;
import com.evvefen.android.provider.calendar.model.UserCalendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

abstract public class AbstractEventProviderService {
    
    static final String TAG = "AbstractEventProviderService";
    private static final boolean LOG = true;

    /**
     * Provider id values that subclasses compare with the "provider_id_<calendarId>" preference to
     * pick a sync type.
     */
    public final static String SYNC_TYPE_EXCHANGE = "com.android.exchange";
    public final static String SYNC_TYPE_FACEBOOK = "com.sec.android.app.snsaccountfacebook.account_type";
    
    private Context mContext;
    private ContentResolver mContentResolver;
    private SharedPreferences mSharedPreferences;
    private Time mTime;
    private int mInstanceId;
    /**
     * These three flags are read once in the constructor, so a preference changed later is not
     * seen by an existing instance.
     */
    protected boolean mShowDeclined;
    protected boolean mShowAllDay;
    protected boolean mExchangeAllday;
    
    public static final String SYNC_TYPE_GOOGLE  = "com.google";
    
    protected abstract CalendarProvider  getCalendarProvider();
    


    public AbstractEventProviderService(Context context, SharedPreferences sharedPreferences, int instanceId){
        // Holding the application context rather than the caller's means the stored reference is
        // not tied to an activity.
        mContext = context.getApplicationContext();
        mInstanceId = instanceId;
        mContentResolver= mContext.getContentResolver();
        mSharedPreferences = sharedPreferences;
        mTime = new Time();
        // mTime is set to the moment of construction and is not refreshed later; getTime returns
        // that snapshot.
        initTime();
        initPrefs();
    }
    
    private void initPrefs(){
        // Defaults: all-day events shown (true), declined events hidden (false), whole-day spans
        // treated as all-day (true).
        mShowAllDay = getPreferences().getBoolean(getContext().getResources().getString(R.string.show_all_day_uri), true);
        mShowDeclined = getPreferences().getBoolean(getContext().getResources().getString(R.string.show_declined_events_uri), false);
        mExchangeAllday = getPreferences().getBoolean(getContext().getString(R.string.exchange_all_day_event_uri), true);
    }
    
    private void initTime() {
        Calendar nowCal = Calendar.getInstance();
        long now = nowCal.getTimeInMillis();
        mTime.set(now);
    }
    
    
    protected Context getContext(){
        return mContext;
    }
    
    protected ContentResolver getContentResolver(){
        return mContentResolver;
    }
    
    protected SharedPreferences getPreferences(){
        return mSharedPreferences;
    }
    
    protected Time getTime(){
        return mTime;
    }
    
    public abstract ArrayList<Event> getEvents(long start, long end, int limit, String whereClause);
       
    public abstract boolean hasBusyBits(long start, long end);
    
    protected int getOffsetCalendarId() {
        // The id is stored as a string and parsed here; "-1" is the default when nothing is
        // stored, and a non-numeric value throws NumberFormatException.
        return Integer.parseInt(mSharedPreferences.getString(mContext.getString(R.string.calendar_time_override_uri), "-1"));
    }
    
    protected boolean useOffsetCalendar() {
        return mSharedPreferences.getBoolean(mContext.getString(R.string.use_calendar_time_override_uri), false);
    }


    /**
     * Returns null when calendars is empty or the query throws; otherwise the caller owns the
     * cursor and must close it, as the subclass does in its finally blocks.
     */
    public Cursor getEventCursor(Uri events, String[] projection, List<UserCalendar> calendars, long begin, long end, String whereString) {
        final Uri.Builder builder = events.buildUpon();
        
        // Widen the queried range by one day on each side
        ContentUris.appendId(builder, begin - DateUtils.DAY_IN_MILLIS);
        // Begin and end become the two trailing path segments of the instances URI; with begin at
        // 10:00 on day D the query starts at 10:00 on day D-1, and subclasses filter the extra
        // rows out by day and time.
        ContentUris.appendId(builder, end + DateUtils.DAY_IN_MILLIS);
        
        Cursor result = null;
        if (!calendars.isEmpty()) {
            final StringBuilder where = new StringBuilder();
            final StringBuilder calendarIds = new StringBuilder();
            int calendarCount = 0;
            calendarIds.append(" calendar_id IN ");

            final Iterator<UserCalendar> iter = calendars.iterator();
            while (iter.hasNext()) {
                final UserCalendar cal = iter.next();
                // Calendars with database ids 3 and 7 produce ` calendar_id IN ("3","7")`.
                if (calendarCount == 0) {
                    calendarIds.append("(\"").append(cal.getDatabaseId()).append("\"");
                } else {
                    calendarIds.append(",\"").append(cal.getDatabaseId()).append("\"");
                }
                ++calendarCount;

            }
            // This test always passes because " calendar_id IN " was already appended, so the list
            // is always closed.
            if (calendarIds.length() > 0) {
                calendarIds.append(")");
            }
            where.append(calendarIds);
            
            // Declined events should be added or not here.
            
            if(!mShowDeclined){
                where.append(" AND selfAttendeeStatus != ").append(Attendees.ATTENDEE_STATUS_DECLINED);
            }

            
            // whereString is appended without parentheses, so AND binds tighter than any top-level
            // OR inside it.
            if (whereString!=null) {
                where.append(" AND " + whereString);
            }

            // Every exception is caught and logged, so a failed query returns null instead of
            // throwing.
            try {
                
                result = mContentResolver.query(builder.build(), projection,
                        where.toString(), null, null);
                
            } catch (final SQLiteException ex) {
                Log.d(TAG, "possibly a database lock, this update will be skipped!");
            } catch (final IllegalArgumentException ex) {
                Log.d(TAG, "An allday event in the database is corrupt");
                ex.printStackTrace();
            } catch ( final Exception  ex) {
                Log.d(TAG, "Unknown error occurred retrieving data");
                ex.printStackTrace();
            }
        } else {
            Log.d(TAG, "Calendars was null in get event cursor:");
            Log.d(TAG, "Failed to fetch any events");
        }

        return result;
    }
    

    /**
     * Selects calendars with selected = "1", this provider's enum ordinal and this widget id;
     * because the provider is matched by ordinal, reordering the CalendarProvider constants
     * changes which stored rows match.
     */
    protected List<UserCalendar> getLocalCalendarList(CalendarProvider provider){
        List<UserCalendar> calendars;
        ArrayList<String> argList = new ArrayList<String>();
        StringBuilder where = new StringBuilder();
        where.append("selected = ? AND provider_id  = ? ");
        argList.add("1");
        argList.add(String.valueOf(provider.ordinal()));
        
        // Get the list of calendar ids which are selected for view for this widget
        where.append(" AND widget_id = ? ");
        argList.add(String.valueOf(mInstanceId));
        
        
        int size = argList.size();
        String[] args = new String[size];
        argList.toArray(args);
        
        LocalCalendarService lc = new LocalCalendarService(mContext,  Agenda.constructUri(getContext()));
        calendars = lc.getCalendars(Agenda.DEFAULT_LOCAL_CALENDAR_PROJECTION,
                where.toString(), args);
        
        // Notify the user that no calendars are selected, except on the first refresh
        boolean firstTime = mSharedPreferences.getBoolean("first_refresh", true);
        if (AgendaCommonHelpers.calendarsSelected(mContext, mInstanceId, mSharedPreferences)
                || firstTime) {

            // do nothing, we're running normally
        } else {
            // Reached only when calendarsSelected returns false and this is not the first refresh.
            sendNoCalendarsNotification();
        }

        mSharedPreferences.edit().putBoolean("first_refresh", false).commit();

        return calendars;
        
    }
    
    private  void sendNoCalendarsNotification() {

        // The key is per widget, e.g. "<uri>_5" for instance 5, and lives in the "global"
        // preferences, so each widget id is notified at most once while that key stays true.
        final String stringUri = mContext.getString(R.string.pref_no_calendars_selected_uri) + "_" + mInstanceId;
        final SharedPreferences globalPrefs = SharedPreferencesManager.preferences(mContext, "global");
        final boolean hasSentNotification = globalPrefs.getBoolean(stringUri, false);
        // Send only if it has never been sent before
        if (!hasSentNotification) {
            final NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification n;

            final int icon = R.drawable.ic_stat_notification;
            final CharSequence ticker = mContext.getString(R.string.select_calendars_short);
            final long when = System.currentTimeMillis();
            n = new Notification(icon, ticker, when);

            final CharSequence contentTitle = mContext.getString(R.string.select_calendars_short);
            final CharSequence contentText = mContext.getString(R.string.select_calendars_long);

            final Intent notificationIntent = new Intent(Intent.ACTION_MAIN);

            notificationIntent.setClass(mContext.getApplicationContext(), ChooseCalendarPopupActivity.class);

            notificationIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mInstanceId);

            // The request code is the current time cut to an int, and FLAG_CANCEL_CURRENT cancels
            // a matching pending intent before the new one is made.
            final PendingIntent contentIntent = PendingIntent.getActivity(mContext.getApplicationContext(),
                    (int) System.currentTimeMillis(), notificationIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            // DEFAULT_SOUND is passed to the builder through n.defaults; auto-cancel is also set
            // again on the builder.
            n.defaults |= Notification.DEFAULT_SOUND;
            n.flags |= Notification.FLAG_AUTO_CANCEL;

            n = new Notification.Builder(mContext.getApplicationContext()).setSmallIcon(icon).setTicker(ticker)
                    .setWhen(when).setContentTitle(contentTitle).setContentText(contentText)
                    .setContentIntent(contentIntent).setDefaults(n.defaults).setAutoCancel(true).build();

            // The widget id is used as the notification id, so a later notify for the same widget
            // replaces this one.
            manager.notify(mInstanceId, n);
            globalPrefs.edit().putBoolean(stringUri, true).commit();
        }

    }

    /**
     * Returns 0 when the query throws a SQLException; otherwise count(*) yields exactly one row,
     * read with moveToFirst.
     */
    public static int getRowCount(SQLiteDatabase db) {
        int count = 0;
        try {
            Cursor cursor = db.rawQuery("select count(*) from calendars", null);
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
        } catch (SQLException ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        return count;
    }
}
