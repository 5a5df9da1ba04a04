/*
 * Builds the day cells of a month grid as RemoteViews for a home-screen widget. The constructor
 * runs calculateMonth, which loads every birthday, event and task row for the whole visible window
 * through RowLoader into the shared rows field. It then creates one Day per cell: previous-month
 * days before the 1st, the month's days, and next-month days up to the end of the last week row.
 * populateDay attaches matching rows to each Day through isRowOnDay, overlaps and endsOnDay.
 * getView(int) turns a Day into a cell with preference-based colors and a click intent that opens
 * GridQuickActionActivity for that day.
 */
package com.fenrevel.agenda.adapter;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import com.evvefen.android.agenda.RowLoader;
import com.evvefen.android.agenda.model.RowFilter;
import com.evvefen.android.agenda.model.SortFlags;
import com.evvefen.android.agenda.util.MoreDateUtils;
import com.evvefen.android.domain.DateRow;
import com.evvefen.android.domain.DurationType;
import com.evvefen.android.domain.RowType;
import com.evvefen.android.provider.calendar.CalendarProvider;
import com.evvefen.android.provider.calendar.model.Event;
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.activity.GridQuickActionActivity;
import com.fenrevel.agenda.util.AWPreferenceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.List;

public class GridCellAdapter {

    private static final String TAG = "GridCellAdapter";

    private final Context mContext;

    /**
     * Cell states: TRAILING marks previous-month days before the 1st, LEADING marks next-month
     * days that complete the last row, and CURRENT_DAY marks today when the shown month is the
     * current month. getView chooses the text color and layout from the state.
     */
    private final int TRAILING = 0;
    private final int CURRENT_MONTH = 1;
    private final int CURRENT_DAY = 2;
    private final int LEADING = 3;

    private final int mPopulatedColor;
    private final int mCurrentDayTextColor;
    private final int mTrailingDayTextColor;
    private final int mNormalTextColor;


    /**
     * One grid cell. dayMillis is the cell's start, built with hour, minute and second set to
     * zero. julianDay is derived from it with the local GMT offset. dayName is the day number
     * shown in the cell.
     */
    private class Day {

        private Day(int state, long dayMillis, int julianDay, String dayName) {
            this.state = state;
            this.dayName = dayName;
            this.dayMillis = dayMillis;
            this.julianDay = julianDay;
            rows = new ArrayList<DateRow>();
        }

        int state;
        long dayMillis;
        int julianDay;
        String dayName;

        /**
         * Used only when mNeedDetails is false; populateDay sets it on the first matching row.
         */
        boolean hasEvents;

        /**
         * Filled only when mNeedDetails is true, with every matching row in loader order.
         */
        List<DateRow> rows;

    }

    private final List<Day> list;
    /**
     * Converts between zero-based counts and the one-based DAY_OF_WEEK and day-of-month values.
     */
    private static final int DAY_OFFSET = 1;

    private int daysInMonth;
    private int currentDayOfMonth;
    private int currentWeekDay;


    RowLoader mLoader;
    String mPreferencesName;
    SharedPreferences mSharedPreferences;

    /**
     * Selects detail mode (collect rows per day) or summary mode (only flag days with rows); the
     * constructor sets it to true.
     */
    private boolean mNeedDetails;

    public GridCellAdapter(Context context, String preferencesName,
                           RowLoader loader, int month, int year, boolean startOnMonday) {

        mContext = context;
        mPreferencesName = preferencesName;

        list = new ArrayList<Day>();
        mNeedDetails = true;

        Calendar calendar = Calendar.getInstance();
        setCurrentDayOfMonth(calendar.get(Calendar.DAY_OF_MONTH));
        setCurrentWeekDay(calendar.get(Calendar.DAY_OF_WEEK));
        // mStartOnMonday, mLoader and mTime must all be assigned before calculateMonth runs,
        // because it reads each of them.
        mStartOnMonday = startOnMonday;
        mLoader = loader;

        mTime = new Time();
        mTime.set(System.currentTimeMillis());


        calculateMonth(month, year);
        // The preferences name is parsed as an integer, so a non-numeric name makes the
        // constructor throw NumberFormatException after the grid is already built.
        mSharedPreferences = AWPreferenceUtils.fetchPreferences(mContext, Integer.parseInt(mPreferencesName));

        mPopulatedColor = mSharedPreferences.getInt(
                context.getString(R.string.grid_populated_highlight_color_uri),
                context.getResources().getColor(R.color.ics_blue));

        mCurrentDayTextColor = mSharedPreferences.getInt(
                context.getString(R.string.grid_current_day_color_uri), Color.YELLOW);

        mTrailingDayTextColor = mSharedPreferences.getInt(
                context.getString(R.string.grid_trailing_uri), Color.GRAY);

        mNormalTextColor = mSharedPreferences.getInt(
                context.getString(R.string.grid_normal_text_uri), Color.WHITE);


    }

    /**
     * @param cal        Calendar to use; it is moved to the first day of the given month
     * @param month      Month value starts from 0-11
     * @return Returns the number of days
     */
    private int getNumberOfDaysOfMonth(Calendar cal, int month) {
        // Moves cal to the 1st of the given month, so callers must reposition it afterwards, as
        // calculateMonth does before getStartDay.
        cal.set(Calendar.MONTH, month);
        cal.set(cal.DAY_OF_MONTH, 1);
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }


    public Day getItem(int position) {
        return list.get(position);
    }


    public int getCount() {
        return list.size();
    }

    /**
     * Returns the number of cells before the day of the calendar in the first grid row.
     * DAY_OF_WEEK counts from Sunday; when the week starts on Monday the index is shifted
     * with a conversion table.
     */
    private int getStartDay(Calendar cal) {
        // Sunday-first example: a month starting on Wednesday gives DAY_OF_WEEK 4, so 3 blank
        // cells. With a Monday start the table maps index 3 to 2, and a Sunday start (index 0)
        // maps to 6.
        int trailingSpaces = cal.get(Calendar.DAY_OF_WEEK) - DAY_OFFSET;
        if (mStartOnMonday) {
            final int[] DAY_OF_WEEK_CONVERTER = {6, 0, 1, 2, 3, 4, 5};
            trailingSpaces = DAY_OF_WEEK_CONVERTER[trailingSpaces];
        }
        return trailingSpaces;
    }

    /**
     * Rows for the whole visible window. calculateMonth fills this before any populateDay call,
     * which searches it for every cell.
     */
    List<DateRow> rows;

    /**
     * Loads the rows for the visible window and fills the grid with the days of the month
     * and the surrounding days of the previous and next month.
     *
     * @param month month, 0-11
     * @param year
     */
    private void calculateMonth(int month, int year) {

        GregorianCalendar cal = new GregorianCalendar(year, month, 1);
        daysInMonth = getNumberOfDaysOfMonth(cal, month);

        int prevMonth = 0;
        int prevYear = 0;
        int leadingSpaces = 0;
        int nextMonth = 0;
        int nextYear = 0;
        long calendarWindowStart = 0;
        long calendarWindowEnd = 0;
        int lastMonthDays = 0;


        // Chooses the neighbouring months and years, wrapping December to January of the next year
        // and January to December of the previous year.
        if (month == 11) {
            prevMonth = month - 1;
            lastMonthDays = getNumberOfDaysOfMonth(cal, prevMonth);
            nextMonth = 0;
            prevYear = year;
            nextYear = year + 1;
        } else if (month == 0) {
            prevMonth = 11;
            prevYear = year - 1;
            nextYear = year;
            lastMonthDays = getNumberOfDaysOfMonth(cal, prevMonth);
            nextMonth = 1;
        } else {
            prevMonth = month - 1;
            lastMonthDays = getNumberOfDaysOfMonth(cal, prevMonth);
            nextMonth = month + 1;
            prevYear = year;
            nextYear = year;
        }


        // Resets cal, because the getNumberOfDaysOfMonth calls above left it on the previous
        // month.
        cal.set(year, month, 1);
        int trailingSpaces = getStartDay(cal);
        Calendar c = Calendar.getInstance();

        // Example: 31 previous-month days and 3 blank cells give 28. The first shown
        // previous-month day is 29, so the window starts one day earlier.
        int lastMonthOffset = lastMonthDays - trailingSpaces;
        int startWindowYear = year;
        if (month == 0) {
            startWindowYear -= 1;
        }

        // Cells left in a six-week, 42-cell grid; for example, 42 - 30 - 3 = 9. This value only
        // sets the window end; the last loop below builds fewer cells when a shorter grid
        // suffices.
        leadingSpaces = ((7 * 6) - daysInMonth - trailingSpaces);

        // When trailingSpaces is 0 the offset equals lastMonthDays and the window starts on the
        // 1st of the shown month.
        if (lastMonthOffset < lastMonthDays) {
            c.set(startWindowYear, prevMonth, lastMonthOffset, 0, 0, 0);
        } else {
            c.set(startWindowYear, month, 1, 0, 0, 0);
        }

        calendarWindowStart = c.getTimeInMillis();

        // Keeps the 00:00:00 time from the previous set; with 9 leading cells the window ends at
        // midnight on day 10 of the next month.
        c.set(nextYear, nextMonth, leadingSpaces + DAY_OFFSET);

        calendarWindowEnd = c.getTimeInMillis();

        EnumSet<SortFlags> sortFlags = EnumSet.noneOf(SortFlags.class);
        EnumSet<RowFilter> filter =
                EnumSet.of(RowFilter.SHOW_BIRTHDAYS, RowFilter.SHOW_EVENTS, RowFilter.SHOW_TASKS);


        rows = mLoader.getRowsForTimePeriod(calendarWindowStart, calendarWindowEnd, null, filter, sortFlags);
        Time startDate = new Time();
        int dayOfYear;
        // Example: with lastMonthDays 31 and 3 blank cells, this creates days 29, 30 and 31 of the
        // previous month.
        for (int i = 0; i < trailingSpaces; i++) {
            c.set(prevYear, prevMonth, lastMonthDays - trailingSpaces + DAY_OFFSET + i);
            long millis = c.getTimeInMillis();
            startDate.set(millis);
            dayOfYear = Time.getJulianDay(millis, startDate.gmtoff);
            Day d = new Day(TRAILING, millis, dayOfYear, String.valueOf(lastMonthDays - trailingSpaces + DAY_OFFSET + i));
            populateDay(d);
            list.add(d);
        }

        for (int i = 1; i <= daysInMonth; i++) {
            c.set(year, month, i, 0, 0);
            long millis = c.getTimeInMillis();
            startDate.set(millis);

            dayOfYear = Time.getJulianDay(millis, startDate.gmtoff);
            // The month and year are checked against mTime so that today's day number is
            // highlighted only in the current month.
            if (i == getCurrentDayOfMonth()
                    && mTime.month == month && mTime.year == year) {
                Day d = new Day(CURRENT_DAY, millis, dayOfYear, String.valueOf(i));
                populateDay(d);
                list.add(d);
            } else {
                Day d = new Day(CURRENT_MONTH, millis, dayOfYear, String.valueOf(i));
                populateDay(d);
                list.add(d);
            }
        }

        // list grows inside the loop, so this runs until the last grid row is full
        for (int i = 0; i < list.size() % 7; i++) {
            // Worked sizes: 33 cells get next-month days 1–2 for 35, and 36 cells get days 1–6 for
            // 42. A 28-cell month that starts on the first column gets none and shows four rows.
            c.set(nextYear, nextMonth, i + 1);
            long millis = c.getTimeInMillis();
            startDate.set(millis);

            dayOfYear = Time.getJulianDay(millis, startDate.gmtoff);
            Day d = new Day(LEADING, millis, dayOfYear, String.valueOf(i + DAY_OFFSET));
            populateDay(d);
            list.add(d);
        }
    }

    /**
     * Counts every row-to-day match across all cells; it is never reset.
     */
    int matches = 0;

    /**
     * Event rows also match a day they span across its start or that they end on. Other row types
     * match only through isOnDay.
     */
    private boolean isRowOnDay(DateRow currentRow, Day day, Time workingTime) {
        if (currentRow.type == RowType.EVENT) {
            if (currentRow.isOnDay(day.julianDay, workingTime)) {
                return true;
            }

            if (overlaps((Event) currentRow, day.dayMillis)) {
                return true;
            }

            if (endsOnDay((Event)currentRow, day.julianDay, workingTime)) {
                return true;
            }
        } else if (currentRow.isOnDay(day.julianDay, workingTime)) {
            return true;
        }
        return false;

    }

    /**
     * Scans the shared rows from the start for each day, so every row is checked again for every
     * cell.
     */
    private void populateDay(Day day) {
        boolean pastCurrentDay = false;


        int rowsSize = rows.size();

        if (rowsSize > 0) {
            DateRow currentRow;
            Time workingTime = new Time();
            int i = 0;

            do {
                currentRow = rows.get(i);
                workingTime.set(day.dayMillis);

                // Rows without a positive date are skipped.
                if (currentRow.date <= 0) {
                    i++;
                    continue;
                }

                if (currentRow.date > (day.dayMillis + DateUtils.DAY_IN_MILLIS)) {
                    //this row starts after current day, it and all following are beyond
                    //our interest
                    pastCurrentDay = true;
                    // In a do-while, continue jumps to the loop condition, which now fails, so the
                    // scan stops here without advancing i.
                    continue;
                }

                // Summary mode stops at the first match, because one row is enough to set
                // hasEvents.
                if (!mNeedDetails) {
                    if (isRowOnDay(currentRow, day, workingTime)) {
                        day.hasEvents = true;
                        pastCurrentDay = true;
                        matches++;
                    }
                } else {
                    if (isRowOnDay(currentRow, day, workingTime)) {
                        day.rows.add(currentRow);
                        matches++;
                    }
                }


                i++;

            } while ((i < rowsSize) && currentRow != null && !pastCurrentDay);

            return;
        }
    }

    /**
     * For events from CalendarProvider.TOUCHDOWN, endDay is recomputed from endDate with the GMT
     * offset of the tested day and written back into the event before the comparison.
     */
    private boolean endsOnDay(Event event, int day, Time time)
    {
        if(event.provider == CalendarProvider.TOUCHDOWN){
            event.endDay = Time.getJulianDay(event.endDate, time.gmtoff);
        }

        return day == event.endDay;
    }

    /**
     * True for all-day or multi-day all-day events whose provider is not TOUCHDOWN and whose start
     * MoreDateUtils.isMidnight does not report as midnight.
     */
    public static boolean shouldOffset(Event row) {
        return (row.allDay || row.durationType == DurationType.ALL_DAY_DURATION_MULTI)
                && row.provider != CalendarProvider.TOUCHDOWN
                && !MoreDateUtils.isMidnight(row.date);
    }

    /**
     * Inclusive range test. Offset events compare both ends after shifting them to local midnight,
     * so an all-day event is judged by its calendar date rather than its raw instant.
     */
    public static boolean overlaps(Event row, long theTime) {
        if (shouldOffset(row)) {

            return (getOffsetTime(row.date) <= theTime)
                    && (getOffsetTime(row.endDate) >= theTime);
        }
        return (row.date <= theTime) && (row.endDate >= theTime);
    }

    /**
     * Takes the UTC date of millis (GMT offset 0) and returns local midnight of that date.
     * Example: 00:00 UTC on a date, seen at UTC-5, is 19:00 the evening before; this returns local
     * 00:00 of the UTC date.
     */
    public static long getOffsetTime(long millis) {
        Time t = new Time();
        t.setJulianDay(Time.getJulianDay(millis, 0));
        return t.toMillis(false);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Trailing and leading cells share one color. Today's cell uses the header layout, while all
     * other cells use the plain cell layout.
     */
    public RemoteViews getView(int position) {
        int textColor;
        Day day = list.get(position);
        if ((day.state == TRAILING) || (day.state == LEADING)) {
            textColor = mTrailingDayTextColor;
        } else if (day.state == CURRENT_DAY) {
            textColor = mCurrentDayTextColor;
        } else {
            textColor = mNormalTextColor;
        }

        boolean currentDay = day.state == CURRENT_DAY;

        RemoteViews rv = new RemoteViews(mContext.getPackageName(), 
            currentDay ? R.layout.grid_layout_header_cell : R.layout.grid_layout_cell);

        rv.setTextViewText(R.id.cell_text, day.dayName);
        Intent viewAgendaIntent = new Intent(mContext, GridQuickActionActivity.class);
        // The activity receives the preferences name and the day start. The day's rows and Julian
        // day are added only when detail mode has rows to pass.
        viewAgendaIntent.putExtra(
                "com.evvefen.android.preference.PREFERENCE_NAME",
                mPreferencesName);

        viewAgendaIntent.putExtra("beginTime", day.dayMillis);
        if (mNeedDetails && day.rows.size() > 0) {
            Time t = new Time();
            t.setJulianDay(day.julianDay);
            viewAgendaIntent.putExtra("com.evvefen.android.agenda.EXTRA_DAY", day.julianDay);
            viewAgendaIntent.putParcelableArrayListExtra("com.evvefen.android.agenda.DATEROWS", 
                (ArrayList)day.rows);
        }

        // The request code comes from the cell's start millis. PendingIntent matching ignores
        // extras, so a shared code would let FLAG_UPDATE_CURRENT overwrite the extras of other
        // cells.
        final PendingIntent quickActionPendingIntent = PendingIntent.getActivity(mContext,
            (int)day.dayMillis, viewAgendaIntent, PendingIntent.FLAG_UPDATE_CURRENT); 
        rv.setOnClickPendingIntent(R.id.cell_background, quickActionPendingIntent);
        
        boolean hasRows = false;
        
        // Summary mode reads hasEvents and detail mode reads the row list, matching what
        // populateDay filled in each mode.
        if(!mNeedDetails){
            if(day.hasEvents) {
                hasRows = true;
            }
        } else if (day.rows.size() > 0){
            hasRows = true;
        }
        
        // The tinted background is applied only on Froyo (API 8) and later; older versions keep
        // the layout's default background.
        if( hasRows && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            rv.setImageViewResource(R.id.cell_background, R.drawable.skinmiddle);
            rv.setInt(R.id.cell_background, "setColorFilter", mPopulatedColor);
        }
        
        rv.setTextColor(R.id.cell_text, textColor);
        return rv;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    public int getCurrentDayOfMonth() {
        return currentDayOfMonth;
    }

    private void setCurrentDayOfMonth(int currentDayOfMonth) {
        this.currentDayOfMonth = currentDayOfMonth;
    }

    public void setCurrentWeekDay(int currentWeekDay) {
        this.currentWeekDay = currentWeekDay;
    }

    boolean mStartOnMonday;

    Time mTime;


    public void onClick(View view) {
        return;
    }
}
