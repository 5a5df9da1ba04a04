/*
 * Builds an in-memory SQLite database holding fixed calendar events, birthdays and tasks, mostly
 * dated June to August 2012, for tests to query. getInstance makes one shared instance on its
 * first call, and its constructor creates the three tables and then fills them in the order
 * events, birthdays, tasks. The public get* factories turn UTC date strings into domain rows. Each
 * private insert* method casts a row back to its concrete type and copies its fields into columns
 * named by the nested table classes.
 */
package com.evvefen.android.agenda.util;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Time;

import com.evvefen.android.domain.Birthday;
import com.evvefen.android.domain.DateRow;
import com.evvefen.android.domain.SyncType;
import com.evvefen.android.provider.calendar.CalendarProvider;
import com.evvefen.android.provider.calendar.model.Event;
import com.evvefen.android.provider.task.TaskProvider;
import com.evvefen.android.provider.task.impl.AstridTask;

import java.text.ParseException;
import java.util.Date;

public class TestDatabaseHelper {

    private static TestDatabaseHelper _instance = null;
    private SQLiteDatabase testDB;
    /**
     * Only its gmtoff is read, by getEvent, so the day columns follow the offset of the Time
     * passed on the first getInstance call.
     */
    private Time mTime;

    /**
     * Later calls return the existing instance and ignore their Time argument, so the first caller
     * fixes the offset used for every day number.
     */
    public static TestDatabaseHelper getInstance(Time time) {
        if (_instance == null)
            _instance = new TestDatabaseHelper(time);
        return _instance;
    }

    private TestDatabaseHelper(Time time) {
        mTime = time;
        // The tables must exist before the inserts below run. All three insert groups share one
        // try, so a parse failure while inserting events also skips birthdays and tasks, and the
        // partly filled instance is still kept.
        testDB = createDatabase();
        try {
            insertTestEvents();
            insertTestBirthdays();
            insertTestTasks();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the database itself, so every user of the singleton reads and writes the same
     * tables.
     */
    public SQLiteDatabase getDatabaseHelper() {
        return testDB;
    }

    /**
     * No _id column is declared as a primary key, so rows inserted without an _id hold NULL there.
     */
    private SQLiteDatabase createDatabase() {
        String CREATE_TABLE = "CREATE TABLE " + EventTable.TABLE_NAME
                + " ("
                + EventTable.TITLE + " TEXT, "
                + EventTable.BEGIN + " INTEGER, "
                + EventTable.END + " INTEGER, "
                + EventTable.EVENT_COLOR + " INTEGER, "
                + EventTable.ORIGINAL_ID + " INTEGER, "
                + EventTable.ALL_DAY + " INTEGER, "
                + EventTable.EVENT_LOCATION + " TEXT, "
                + EventTable.DURATION + " TEXT, "
                + EventTable.RRULE + " TEXT, "
                + EventTable.CALENDAR_ID + " INTEGER, "
                + EventTable.START_DAY + " INTEGER, "
                + EventTable.END_DAY + " INTEGER, "
                + EventTable.EVENT_ID + " INTEGER, "
                + EventTable._ID + " INTEGER "
                + ");";
        // A null path gives an in-memory database, which is lost when it is closed.
        SQLiteDatabase testDb = SQLiteDatabase.create(null);
        testDb.execSQL(CREATE_TABLE);

        String CREATE_BIRTHDAY_TABLE =
                "CREATE TABLE " + BirthdayTable.TABLE_NAME
                        + " ("
                        + BirthdayTable.TITLE + " TEXT, "
                        + BirthdayTable.BEGIN + " INTEGER, "
                        + BirthdayTable.EVENT_COLOR + " INTEGER, "
                        + BirthdayTable.EVENT_DATE + " TEXT, "
                        + BirthdayTable.LOOKUP_KEY + " TEXT, "
                        + BirthdayTable._ID + " INTEGER "
                        + ");";
        testDb.execSQL(CREATE_BIRTHDAY_TABLE);

        String CREATE_TASKS_TABLE =
                "CREATE TABLE " + TaskTable.TABLE_NAME
                        + " ("
                        + TaskTable.TITLE + " TEXT, "
                        + TaskTable.BEGIN + " INTEGER, "
                        + TaskTable.EVENT_COLOR + " INTEGER, "
                        + TaskTable.PROVIDER + " TEXT, "
                        + TaskTable._ID + " INTEGER "
                        + ");";
        testDb.execSQL(CREATE_TASKS_TABLE);
        return testDb;
    }

    public DateRow getEvent(String title, String start, String end) throws ParseException {
        Date startDate = TestUtils.parseDate(start);
        Date endDate = TestUtils.parseDate(end);
        long startTime = startDate.getTime();
        long endTime = endDate.getTime();
        // Day numbers come from the offset of mTime, not from the UTC text, so the same string can
        // fall on a different day under a non-zero gmtoff.
        int startDay = Time.getJulianDay(startTime, mTime.gmtoff);
        int endDay = Time.getJulianDay(endTime, mTime.gmtoff);
        // An end exactly on a day boundary belongs to the previous day
        if (endTime != startTime) {
            // For "01/08 allday" (2012-08-01T00:00Z to 2012-08-02T00:00Z) the gap is 86400000, so
            // endDay drops back to startDay. The inequality guard keeps a zero-length event from
            // dropping below its startDay, because 0 % 86400000 is also 0.
            if ((endTime - startTime) % 86400000L == 0) {
                endDay--;
            }
        }
        // Every event gets the same fixed values for the remaining constructor arguments; only the
        // title, times and day numbers vary.
        DateRow e = new Event(title, startTime, endTime, -256, 1, 0, "Work", "0", startDay, endDay, CalendarProvider.GOOGLE, SyncType.GOOGLE);

        return e;
    }

    public DateRow getBirthday(String title, String start) throws ParseException {
        Date startDate = TestUtils.parseDate(start);
        // The instant passes through a Time in the device's default zone before it is handed on as
        // millis, and the raw start string is passed to Birthday unchanged.
        Time t = new Time();
        t.set(startDate.getTime());

        DateRow e = new Birthday(title, -256, t.toMillis(true), 1, start, "");

        return e;
    }

    public DateRow getTask(String title, String start) throws ParseException {
        Date startDate = TestUtils.parseDate(start);
        long startTime = startDate.getTime();
        DateRow e = new AstridTask(title, -256, 0, startTime, 1L, 0);
        return e;
    }

    public DateRow getZeroTimeTask(String title) throws ParseException {
        // Uses 0L, the same value as TestUtils.EPOCH, and parses nothing, so the declared
        // ParseException is never thrown here.
        DateRow e = new AstridTask(title, -256, 0, 0L, 1L, 0);
        return e;
    }

    public DateRow getAstridAllDayTask(String title, String start) throws ParseException {
        Date startDate = TestUtils.parseDate(start);
        long startTime = startDate.getTime();
        // For "2012-08-04T00:00:00Z" this gives 2012-08-04T00:00:00.100Z, so "04/08 Task 2"
        // differs from "04/08 Task 1", which comes from getTask, by only 100 ms.
        startTime += 100; // 100 msec after midnight
        DateRow e = new AstridTask(title, -256, 0, startTime, 1L, 0);
        return e;
    }

    private void insertTestBirthday(DateRow inEvent) {
        // The cast throws ClassCastException for any row that is not a Birthday. _id is left
        // unset.
        Birthday event = (Birthday) inEvent;

        ContentValues contentValues = new ContentValues();
        contentValues.put(BirthdayTable.TITLE, event.description);
        contentValues.put(BirthdayTable.BEGIN, event.date);
        contentValues.put(BirthdayTable.EVENT_COLOR, event.color);
        contentValues.put(BirthdayTable.LOOKUP_KEY, event.lookupKey);
        contentValues.put(BirthdayTable.EVENT_DATE, event.eventDate);

        testDB.insert(BirthdayTable.TABLE_NAME, null, contentValues);
    }

    private void insertTestTask(DateRow inEvent) {
        AstridTask event = (AstridTask) inEvent;

        ContentValues contentValues = new ContentValues();
        contentValues.put(TaskTable.TITLE, event.description);
        contentValues.put(TaskTable.BEGIN, event.date);
        contentValues.put(TaskTable.EVENT_COLOR, event.color);
        // The provider column is always the ASTRID name, whatever the task holds.
        contentValues.put(TaskTable.PROVIDER, TaskProvider.ASTRID.name());

        testDB.insert(TaskTable.TABLE_NAME, null, contentValues);
    }

    private void insertTestEvent(DateRow inEvent) {
        Event event = (Event) inEvent;

        ContentValues contentValues = new ContentValues();
        contentValues.put(EventTable.TITLE, event.description);
        contentValues.put(EventTable.BEGIN, event.date);
        contentValues.put(EventTable.END, event.endDate);
        contentValues.put(EventTable.EVENT_COLOR, event.color);
        // These four columns get the same fixed values for every row, while the others come from
        // the Event.
        contentValues.put(EventTable.ORIGINAL_ID, 0);
        // The boolean is stored as 1 or 0 because the column is INTEGER.
        contentValues.put(EventTable.ALL_DAY, event.allDay ? 1 : 0);
        contentValues.put(EventTable.EVENT_LOCATION, event.location);
        contentValues.put(EventTable.DURATION, "");
        contentValues.put(EventTable.RRULE, "");
        contentValues.put(EventTable.CALENDAR_ID, 0);
        contentValues.put(EventTable.START_DAY, event.startDay);
        contentValues.put(EventTable.END_DAY, event.endDay);
        contentValues.put(EventTable.EVENT_ID, event.id);

        testDB.insert(EventTable.TABLE_NAME, null, contentValues);
    }

    private void insertTestTasks() throws ParseException {
        // The two tasks at time 0 come first, followed by tasks at midnight UTC or at set hours.
        // Each title starts with its dd/MM date.
        insertTestTask(getZeroTimeTask("Zero time task 1"));
        insertTestTask(getZeroTimeTask("Zero time task 2"));
        insertTestTask(getTask("04/06 Overdue Task 1", "2012-06-04T00:00:00Z"));
        insertTestTask(getTask("01/07 Overdue Task 2", "2012-07-01T00:00:00Z"));
        insertTestTask(getTask("31/07 Overdue Task 3", "2012-07-31T00:00:00Z"));
        // Omit 2 and 3 Aug
        insertTestTask(getTask("04/08 Task 1", "2012-08-04T00:00:00Z"));
        insertTestTask(getAstridAllDayTask("04/08 Task 2", "2012-08-04T00:00:00Z"));
        insertTestTask(getTask("04/08 Timed Task 1", "2012-08-04T12:00:00Z"));
        insertTestTask(getTask("06/08 Timed Task 1", "2012-08-06T10:00:00Z"));
        insertTestTask(getTask("06/08 Timed Task 2", "2012-08-06T13:00:00Z"));
        insertTestTask(getTask("06/08 Timed Task 3", "2012-08-06T23:30:00Z"));
        // Omit 7, 8 and 9 Aug
        insertTestTask(getAstridAllDayTask("11/08 Astrid allday task 1", "2012-08-11T00:00:00Z"));
        insertTestTask(getTask("15/08 Task 2", "2012-08-15T00:00:00Z"));
        // Omit 16 and 17 Aug

    }

    private void insertTestBirthdays() throws ParseException {
        // All three are at midnight UTC, on 9, 12 and 18 August.
        insertTestBirthday(getBirthday("Birthday 1 9/08", "2012-08-09T00:00:00Z"));
        insertTestBirthday(getBirthday("Birthday 2 12/08", "2012-08-12T00:00:00Z"));
        insertTestBirthday(getBirthday("Birthday 3 18/08", "2012-08-18T00:00:00Z"));
    }

    private void insertTestEvents() throws ParseException {
        // Overdue
        insertTestEvent(getEvent("03/07, 3pm", "2012-07-03T15:00:00Z", "2012-07-03T17:00:00Z"));
        // Ends at 28/07 midnight after exactly eight days, so at zero offset its endDay is 27
        // July.
        insertTestEvent(getEvent("20/07 - 28/07", "2012-07-20T00:00:00Z", "2012-07-28T00:00:00Z"));
        insertTestEvent(getEvent("27/07, 3pm", "2012-07-27T15:00:00Z", "2012-07-27T17:00:00Z"));
        // Runs exactly fifteen days to 13/08 midnight, so at zero offset its endDay lands on 12
        // August.
        insertTestEvent(getEvent("29/07 - 12/08", "2012-07-29T00:00:00Z", "2012-08-13T00:00:00Z"));

        // First week
        insertTestEvent(getEvent("01/08 11pm - 02/08 1am", "2012-08-01T23:00:00Z", "2012-08-02T01:00:00Z"));
        insertTestEvent(getEvent("01/08, 3pm", "2012-08-01T15:00:00Z", "2012-08-01T17:00:00Z"));
        insertTestEvent(getEvent("01/08 allday", "2012-08-01T00:00:00Z", "2012-08-02T00:00:00Z"));
        insertTestEvent(getEvent("02/08 - 03/08", "2012-08-02T00:00:00Z", "2012-08-04T00:00:00Z"));
        insertTestEvent(getEvent("02/08, 1pm", "2012-08-02T13:00:00Z", "2012-08-02T16:00:00Z"));
        insertTestEvent(getEvent("02/08, 2pm", "2012-08-02T14:00:00Z", "2012-08-02T15:00:00Z"));
        insertTestEvent(getEvent("03/08, 9am", "2012-08-03T09:00:00Z", "2012-08-03T11:00:00Z"));
        insertTestEvent(getEvent("03/08, 1pm", "2012-08-03T13:00:00Z", "2012-08-03T13:30:00Z"));

        // Second week
        insertTestEvent(getEvent("04/08, 1pm", "2012-08-04T13:00:00Z", "2012-08-04T13:30:00Z"));
        insertTestEvent(getEvent("04/08, 2pm", "2012-08-04T14:00:00Z", "2012-08-04T14:30:00Z"));
        insertTestEvent(getEvent("05/08, 1pm", "2012-08-05T13:00:00Z", "2012-08-05T13:30:00Z"));
        insertTestEvent(getEvent("05/08, 10am", "2012-08-05T10:00:00Z", "2012-08-05T10:30:00Z"));
        insertTestEvent(getEvent("06/08, 1pm", "2012-08-06T13:00:00Z", "2012-08-06T13:30:00Z"));
        insertTestEvent(getEvent("07/08, 2pm", "2012-08-07T14:00:00Z", "2012-08-07T14:30:00Z"));
        insertTestEvent(getEvent("07/08, midnight", "2012-08-07T00:00:00Z", "2012-08-07T01:00:00Z"));
        insertTestEvent(getEvent("07/08, 10am", "2012-08-07T10:00:00Z", "2012-08-07T10:30:00Z"));
        // Omit 8
        insertTestEvent(getEvent("09/08, 1pm", "2012-08-09T13:00:00Z", "2012-08-09T13:30:00Z"));
        insertTestEvent(getEvent("09/08, 2pm", "2012-08-09T14:00:00Z", "2012-08-09T14:30:00Z"));
        // Zero length, so the guard in getEvent leaves endDay equal to startDay.
        insertTestEvent(getEvent("10/08, zero time", "2012-08-10T00:00:00Z", "2012-08-10T00:00:00Z"));
        insertTestEvent(getEvent("10/08, 1pm", "2012-08-10T13:00:00Z", "2012-08-10T13:30:00Z"));
        // Omit 11
        insertTestEvent(getEvent("12/08, 2pm", "2012-08-12T14:00:00Z", "2012-08-12T14:30:00Z"));
        insertTestEvent(getEvent("12/08, midnight", "2012-08-12T07:00:00Z", "2012-08-12T09:00:00Z"));
        insertTestEvent(getEvent("13/08, 10am", "2012-08-13T10:00:00Z", "2012-08-13T10:30:00Z"));
        // Omit 14

        // Third week
        // Omit 15
        // Omit 16
        insertTestEvent(getEvent("18/08 - 19/08", "2012-08-18T10:00:00Z", "2012-08-19T10:30:00Z"));
        insertTestEvent(getEvent("19/08, allday", "2012-08-19T00:00:00Z", "2012-08-20T00:00:00Z"));
        // This row is identical to the one above. No column is unique, so both rows are stored.
        insertTestEvent(getEvent("19/08, allday", "2012-08-19T00:00:00Z", "2012-08-20T00:00:00Z"));
    }


    /**
     * Column names shared by the CREATE TABLE in createDatabase and by insertTestEvent.
     */
    public static class EventTable {
        public static final String TABLE_NAME = "events";

        public static final String TITLE = "title";
        public static final String BEGIN = "begin";
        public static final String END = "end";
        public static final String EVENT_COLOR = "eventColor";
        public static final String ORIGINAL_ID = "original_id";
        public static final String ALL_DAY = "allDay";
        public static final String EVENT_LOCATION = "eventLocation";
        public static final String DURATION = "duration";
        public static final String RRULE = "rrule";
        public static final String CALENDAR_ID = "calendar_id";
        public static final String START_DAY = "startDay";
        public static final String END_DAY = "endDay";
        public static final String EVENT_ID = "event_id";
        public static final String _ID = "_id";
        public static final String EVENT_DATE = "event_date";
        public static final String LOOKUP_KEY = "lookup_key";

        /**
         * Lists the fourteen created columns in the same order as the CREATE TABLE.
         */
        public static final String[] PROJECTION = new String[]{
                TITLE, BEGIN, END, EVENT_COLOR, ORIGINAL_ID, ALL_DAY, EVENT_LOCATION, DURATION,
                RRULE, CALENDAR_ID, START_DAY, END_DAY, EVENT_ID, _ID
        };
    }

    /**
     * Column names for the birthday table. PROJECTION follows the order of its CREATE TABLE.
     */
    public static class BirthdayTable {
        public static final String TABLE_NAME = "birthday";

        public static final String TITLE = "title";
        public static final String BEGIN = "begin";
        public static final String EVENT_COLOR = "eventColor";
        public static final String EVENT_DATE = "event_date";
        public static final String LOOKUP_KEY = "lookup_key";
        public static final String _ID = "_id";

        public static final String[] PROJECTION = new String[]{
                TITLE, BEGIN, EVENT_COLOR, EVENT_DATE, LOOKUP_KEY, _ID
        };
    }

    /**
     * Column names for the tasks table. PROJECTION follows the order of its CREATE TABLE.
     */
    public static class TaskTable {
        public static final String TABLE_NAME = "tasks";

        public static final String TITLE = "title";
        public static final String BEGIN = "begin";
        public static final String EVENT_COLOR = "eventColor";
        public static final String PROVIDER = "provider";
        public static final String _ID = "_id";

        public static final String[] PROJECTION = new String[]{
                TITLE, BEGIN, EVENT_COLOR, PROVIDER, _ID
        };
    }
}
