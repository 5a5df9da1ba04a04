/*
 * Turns the adapter's DateRow list into a flat list of display rows grouped under day headers.
 * calculateRows walks Julian days one at a time from a start day. For each day it adds a header
 * when due, then the rows dated on that day, then every parked multi-day event that spans it, so a
 * multi-day event repeats under each of its days. Rows with a near-epoch date go under a header
 * with start time 0: before the walk when they open the list, after it otherwise. The row list,
 * header list, section counter and last header day persist between calls, so later calls append to
 * them.
 */
package com.evvefen.android.agenda.adapter;

import android.content.SharedPreferences;
import android.text.format.Time;

import com.evvefen.android.agenda.util.MoreDateUtils;
import com.evvefen.android.domain.DateRow;
import com.evvefen.android.domain.RowType;
import com.evvefen.android.provider.calendar.model.Event;
import com.evvefen.android.provider.task.Task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

public class DateRowCalculator implements RowCalculator {
    private static final String TAG = DateRowCalculator.class.getSimpleName();
    private static final boolean SYSTEM = false;
    private static final boolean DEBUG = false;
    private static final int INVALID_POSITION = -1;
    /**
     * Output rows in display order; each carries its section index and the adapter position it
     * shows.
     */
    private ArrayList<RowInfo> mRowInfos;
    /**
     * One entry per section: its start time and the index in mRowInfos of its first row.
     */
    private ArrayList<HeaderInfo> mHeaderInfos;
    private EventArrayAdapter mEventArrayAdapter;
    /**
     * Multi-day events parked by processEvents, each re-added by processMultiDayEvents for every
     * day from its start day to its end day inclusive.
     */
    private LinkedList<MultipleDayInfo> mMultipleDayList;
    /**
     * Time.EPOCH_JULIAN_DAY, the Julian day of 1970-01-01, serves here and in DayInfo as the "no
     * day known" value.
     */
    private int mCurrentDay = Time.EPOCH_JULIAN_DAY;
    /**
     * Set by the constructor to the Julian day of windowStart, so it always equals mWindowStart.
     */
    private int mToday = Time.EPOCH_JULIAN_DAY;
    private int mWindowStart = Time.EPOCH_JULIAN_DAY;
    /**
     * Midnight of mCurrentDay in milliseconds, used as the start time of headers added for that
     * day.
     */
    private long mCurrentDayTimeInMillis;
    /**
     * Julian day of the last header added; a header is added only for a later day, so a day gets
     * no second header.
     */
    private int mPreviousJulianDay;
    /**
     * Row types stored in RowInfo.mType: a bare day line, a row backed by the adapter, and an add
     * line for an empty day.
     */
    public static final int HEADER_ONLY = 0;
    public static final int EVENT = 1;
    public static final int ADD = 2;
    /**
     * Set when a header is added during a day's pass; at the end of the pass it moves
     * mCurrentSection on.
     */
    boolean mShouldIncrementSection = false;
    public static String SHOW_EVERY_DAY_HEADER = "show_every_day_header";
    public static String SHOW_ADD_ON_EMPTY_DAY = "show_add_on_empty_day";
    private boolean mShowEveryDay;
    private boolean mShowAddRow;
    private Time mTime;
    /**
     * Cursor into the adapter's rows; within a calculateRows call it only moves forward.
     */
    private int mEventsPosition;
    /**
     * End of the walk: the end time of the last dated row if that row is an Event, else its date.
     */
    private long mLastPossibleTime;
    private int mCurrentSection;

    public DateRowCalculator(EventArrayAdapter rowAdapter, SharedPreferences agendaPreferences,
                             long windowStart) {
        mEventArrayAdapter = rowAdapter;
        mRowInfos = new ArrayList<RowInfo>();
        mHeaderInfos = new ArrayList<HeaderInfo>();
        mMultipleDayList = new LinkedList<MultipleDayInfo>();
        mShowEveryDay = agendaPreferences.getBoolean(SHOW_EVERY_DAY_HEADER, false);
        mShowAddRow = agendaPreferences.getBoolean(SHOW_ADD_ON_EMPTY_DAY, true);
        mTime = new Time();
        mTime.set(System.currentTimeMillis());
        // Julian day of windowStart, computed with the current time's UTC offset.
        mToday = Time.getJulianDay(windowStart, mTime.gmtoff);
        mWindowStart = mToday;
    }

    public int getRowInfoCount() {
        return mRowInfos.size();
    }

    public RowInfo getRowInfoItem(int position) {
        return mRowInfos.get(position);
    }

    public int getHeaderInfoCount() {
        return mHeaderInfos.size();
    }

    public HeaderInfo getHeaderInfoItem(int position) {
        return mHeaderInfos.get(position);
    }

    /**
     * The header list copied into an array, in the order headers were added.
     */
    public Object[] getHeaders() {
        return mHeaderInfos.toArray(new Object[mHeaderInfos.size()]);
    }

    /**
     * Adds a header with start time 0 at the current row count, then every consecutive near-epoch
     * row from the cursor, leaving the cursor on the first dated row or at the end. Resetting
     * mPreviousJulianDay to 0 lets the next real day add its header. Returns whether any row was
     * added.
     */
    boolean processZeroDateTasks() {
        boolean result = false;
        // Add header
        mHeaderInfos.add(new HeaderInfo(0l, mRowInfos.size()));

        mEventArrayAdapter.notifyDataSetChanged();
        mPreviousJulianDay = 0;
        int count = mEventArrayAdapter.getCount();
        DateRow activeRow = mEventArrayAdapter.getItem(mEventsPosition);
        while (MoreDateUtils.isNearEpoch(activeRow.date)) {

            // Add row
            addRow(activeRow, mEventsPosition);
            result = true;

            mEventsPosition++;
            if (mEventsPosition >= count) {
                break;
            }
            activeRow = mEventArrayAdapter.getItem(mEventsPosition);
        }
        return result;
    }


    /**
     * Adds the rows from the cursor that belong to mCurrentDay: rows on that day when future is
     * true, rows before it otherwise. Multi-day events are parked instead and picked up by
     * processMultiDayEvents in the same day pass, so they follow the day's single-day rows. It
     * stops at the first row that does not match and leaves the cursor on it.
     */
    private boolean processEvents(boolean future) {
        int count = mEventArrayAdapter.getCount();
        boolean result = false; // Whether any events were processed

        DateRow activeRow = mEventArrayAdapter.getItem(mEventsPosition);
        boolean moreEvents = shouldShowEvent(activeRow, future);

        d(" processEvents:" + mCurrentDay);

        while (moreEvents) {

            d("  mEventsPosition:" + mEventsPosition + " " + activeRow.description + " isMultipleAndCurrent(activeRow):" +
                    isMultipleAndCurrent(activeRow));

            // Multiple day events are tracked separately and added for each day they span
            if (isMultipleAndCurrent(activeRow)) {
                int endDay = ((Event)activeRow).endDay;
                int startDay = ((Event)activeRow).startDay;
                mMultipleDayList.add(new MultipleDayInfo(mEventsPosition, startDay, endDay));
            } else {
                // Add row
                addRow(activeRow, mEventsPosition);
            }
            result = true;

            mEventsPosition++;
            if (mEventsPosition >= count) {
                break;
            }
            activeRow = mEventArrayAdapter.getItem(mEventsPosition);
            moreEvents = shouldShowEvent(activeRow, future);
        }
        return result;
    }

    /**
     * With future set, the row must fall on mCurrentDay, judged against a fresh Time set to now;
     * otherwise it must fall before mCurrentDay, judged with mTime.
     */
    private boolean shouldShowEvent(DateRow activeRow, boolean future) {
        Time t = new Time();
        t.set(System.currentTimeMillis());
        t.normalize(false);
        return future ? activeRow.isOnDay(mCurrentDay, t) : activeRow.isBeforeDay(mCurrentDay, mTime);
    }

    /**
     * Example: an event parked with start day 100 and end day 102 is added under days 100, 101 and
     * 102 as the walk reaches them, and is dropped on day 103. Days before mWindowStart add
     * nothing, and a header is added only if the day has none yet. Returns whether any row was
     * added.
     */
    private boolean processMultiDayEvents() {
        boolean result = false;
        Iterator<MultipleDayInfo> iterator = mMultipleDayList.iterator();
        while (iterator.hasNext()) {
            MultipleDayInfo info = iterator.next();
            d("mCurrentDay:" + mCurrentDay + " info.mEndDay:" + info.mEndDay + " info.mStart:" + info.mStartDay);
            if (info.mEndDay < mCurrentDay) {
                iterator.remove();
                continue;
            }
            if (info.mStartDay <= mCurrentDay) {
                // If this multiday start date was prior to the view start date, don't
                // add the header
                if (mCurrentDay >= mWindowStart) {
                    if (mCurrentDay > mPreviousJulianDay) {
                        addHeader(mCurrentDayTimeInMillis);
                    }
                    result = true;
                    addRow(mEventArrayAdapter.getItem(info.mPosition), info.mPosition);
                }
            }
        }
        return result;
    }

    /**
     * Scans the leading run of rows that fall before mToday and returns the first of them with a
     * real date, or INVALID_POSITION. Example: if rows 0 and 1 are before mToday and only row 1
     * has a real date, it returns 1; if row 1 were on or after mToday it would return -1.
     */
    private int getFirstNonZeroPosition(int startPosition) {
        int eventSize = mEventArrayAdapter.getCount();
        for (int i = startPosition; i < eventSize; i++) {
            if (!mEventArrayAdapter.getItem(i).isBeforeDay(mToday, mTime)) {
                break;
            }
            if (!MoreDateUtils.isNearEpoch(mEventArrayAdapter.getItem(i).date)) {
                return i;
            }
        }
        return INVALID_POSITION;
    }

    /**
     * Returns the first near-epoch row at or after startPosition, or INVALID_POSITION.
     */
    protected int isNoDateTasks(int startPosition) {
        int size = mEventArrayAdapter.getCount();
        for (int i = startPosition; i < size; i++) {
            DateRow currentRow = mEventArrayAdapter.getItem(i);
            if (MoreDateUtils.isNearEpoch(currentRow.date)) {
                return i;
            }
        }
        return INVALID_POSITION;
    }

    /**
     * Returns the first Task at or after startPosition with a real date before mToday, or
     * INVALID_POSITION; other row types never count.
     */
    private int isOverdueTasks(int startPosition) {
        int size = mEventArrayAdapter.getCount();
        for (int i = startPosition; i < size; i++) {
            // Dates at or below this threshold count as having no date
            boolean isNotZeroDate = mEventArrayAdapter.getItem(i).date > 88840588L;
            if (isNotZeroDate && mEventArrayAdapter.getItem(i) instanceof Task) {
                boolean isBeforeToday = mEventArrayAdapter.getItem(i).isBeforeDay(mToday, mTime);
                if (isBeforeToday) {
                    return i;
                }
            }
        }
        return INVALID_POSITION;
    }

    /**
     * Starts at the first row's day, clamped up to mWindowStart: with window day 100, a first row
     * on day 95 gives 100 and one on day 105 gives 105. When that row is undated and was clamped,
     * the first dated row before the window is looked up and its day is clamped the same way.
     */
    private int getStartJulianDay(int startPosition, boolean useOverdueHeader) {
        int firstJulianDay = mEventArrayAdapter.getItem(startPosition).getJulianDay(mTime);
        int result = Math.max(mWindowStart, firstJulianDay);
        boolean positionBeforeCurrentDay = mEventArrayAdapter.getItem(startPosition).isBeforeDay(result, mTime);
        if (positionBeforeCurrentDay && !useOverdueHeader) {
            boolean firstIsNoDateTask = MoreDateUtils.isNearEpoch(mEventArrayAdapter.getItem(startPosition).date);
            if (firstIsNoDateTask) {
                int firstNonZeroIndex = getFirstNonZeroPosition(startPosition);
                if (firstNonZeroIndex > 0) {
                    int firstNonZeroDay =
                            mEventArrayAdapter.getItem(firstNonZeroIndex).getJulianDay(mTime);
                    result = Math.max(mWindowStart, firstNonZeroDay);
                }
            }
        }
        return result;
    }

    /**
     * Moves the cursor past leading multi-day events whose start day is before mWindowStart,
     * without adding or parking them; startPosition only guards the bounds. Returns whether any
     * row was skipped.
     */
    private boolean processLeadingMultiDay(int startPosition) {
        int eventsSize = mEventArrayAdapter.getCount();
        boolean processed = false;
        if (startPosition > eventsSize) {
            return processed;
        }
        while (mEventsPosition < eventsSize &&
                isMultipleAndCurrent(mEventArrayAdapter.getItem(mEventsPosition)) &&
                mEventArrayAdapter.getItem(mEventsPosition).getJulianDay(mTime) < mWindowStart) {
            d("processed:" + mEventArrayAdapter.getItem(mEventsPosition).description);
            processed = true;
            mEventsPosition++;
        }
        return processed;
    }

    private long getLastPossibleTime() {
        int last = mEventArrayAdapter.getCount() - 1;
        // Undated rows after the dated ones do not end the walk: the last dated row does.
        while (last > 0 && MoreDateUtils.isNearEpoch(mEventArrayAdapter.getItem(last).date)) {
            last--;
        }
        DateRow lastEvent = mEventArrayAdapter.getItem(last);
        long lastPossibleTime = lastEvent.date;
        // For an Event the end time is used, so the walk reaches the last day a multi-day event
        // spans.
        if (lastEvent instanceof Event) {
            lastPossibleTime = ((Event)lastEvent).endDate;
        }
        return lastPossibleTime;
    }

    @Override
    public void calculateRows(int startPosition) {

        int eventsSize = mEventArrayAdapter.getCount();
        if (eventsSize < 1) {
            // Nothing to calculate
            return;
        }

        boolean processed = false;
        // Numbering continues from earlier calls, since the lists are appended to and never
        // cleared here.
        mCurrentSection = mHeaderInfos.size();
        mEventsPosition = startPosition;
        DayInfo zeroDateInfo = new DayInfo(isNoDateTasks(mEventsPosition));
        // The day walk ends at undated rows that follow the dated ones; they come after it.
        if (zeroDateInfo.position > 0) {
            eventsSize = zeroDateInfo.position;
        }
        // Must run after mEventsPosition is set, because getStartJulianDay reads the row at the
        // cursor.
        initCurrentDayAndSection(startPosition);
        // Position 0 means the list opens with undated rows, which can only happen when
        // startPosition is 0; they are placed before any day.
        if (zeroDateInfo != null && zeroDateInfo.position == 0) {
            processed = processZeroDateTasks();
            if (processed) {
                mCurrentSection++;
            }
        }
        int firstNonZeroPosition = getFirstNonZeroPosition(startPosition);
        // Leading multi-day events from before the window are skipped only when some dated row
        // lies before mToday.
        if (firstNonZeroPosition >= 0) {
            processed = processLeadingMultiDay(firstNonZeroPosition);
        }

        Time currentDayTime = new Time();
        boolean useOverdueHeader = false;
        mLastPossibleTime = getLastPossibleTime();
        int lastPossibleDay = Time.getJulianDay(mLastPossibleTime, mTime.gmtoff);
        mShouldIncrementSection = false;
        if (mEventsPosition < eventsSize) {
            // One Julian day per pass. The walk stops when rows and parked multi-day events run out
            // or the day passes the last event's end.
            while ((mEventsPosition < eventsSize || mMultipleDayList.size() > 0) &&
                    mCurrentDayTimeInMillis <= mLastPossibleTime &&
                    mCurrentDay <= lastPossibleDay) {

                // Midnight of the current day in milliseconds; normalize(true) ignores daylight
                // time while computing it.
                currentDayTime.setJulianDay(mCurrentDay);
                currentDayTime.normalize(true);
                mCurrentDayTimeInMillis = currentDayTime.toMillis(false);

                useOverdueHeader = false;
                boolean addedEvents = false;
                boolean addedMultiDayEvents = false;

                // Add the day header before processing any events
                if (mEventsPosition < eventsSize) {
                    addHeader();

                    if (useOverdueHeader) {
                        addedEvents = processEvents(false);
                    } else {
                        addedEvents = processEvents(true);
                    }
                }

                // Runs after processEvents so multi-day events parked today are also shown today.
                if (mMultipleDayList.size() > 0) {
                    addedMultiDayEvents = processMultiDayEvents();
                }

                boolean emptyDay = (!addedEvents && !addedMultiDayEvents);
                // A day in the window with no rows gets a HEADER_ONLY row, plus an ADD row when
                // show_add_on_empty_day is on, which is the default.
                if (mShowEveryDay && emptyDay && mCurrentDay >= mWindowStart) {
                    // End of day, no events, just add a line for the day.
                    addRow(HEADER_ONLY, currentDayTime.toMillis(false));

                    mPreviousJulianDay = mCurrentDay;
                    if (mShowAddRow) {
                        addRow(ADD, currentDayTime.toMillis(false));
                    }
                }
                // A day that added a header closes its section, so the next day's rows get the
                // next index.
                if (mShouldIncrementSection) {
                    mCurrentSection++;
                }
                mShouldIncrementSection = false;
                mCurrentDay++;
            }
        }
        currentDayTime.setJulianDay(mCurrentDay);
        currentDayTime.normalize(false);
        mCurrentDayTimeInMillis = currentDayTime.toMillis(false);
        // Undated rows that follow the dated ones go last, under their own header.
        if (zeroDateInfo != null && zeroDateInfo.position > 0) {
            processed = processZeroDateTasks();
            if (processed) {
                mCurrentSection++;
            }
        }
        // Saved so a later call with startPosition above 0 resumes from this day.
        mEventArrayAdapter.setCurrentDay(mCurrentDay);
    }

    /**
     * A first call, or one whose nearest earlier row has the epoch day, starts from
     * getStartJulianDay; other calls resume from the day stored in the adapter. An overdue task
     * earlier than that day moves the start back to its day, with mPreviousJulianDay one day
     * before so the day gets its header. Example: start day 100 and an overdue task on day 95
     * start the walk at 95.
     */
    private void initCurrentDayAndSection(int startPosition) {
        DayInfo overdueDayInfo = new DayInfo(isOverdueTasks(startPosition));
        if (overdueDayInfo.position > -1) {
            overdueDayInfo.day =
                    mEventArrayAdapter.getItem(overdueDayInfo.position).getJulianDay(mTime);
        }

        DayInfo singleDayInfo =
                new DayInfo(mEventArrayAdapter.getPreviousSingleDayPosition(startPosition - 1));
        DayInfo multiDayInfo =
                new DayInfo(mEventArrayAdapter.getPreviousMultiDayPosition(startPosition - 1));
        // Rows are in date order, so the later position is the later day (the days are not set
        // yet).
        DayInfo latestDayInfo = singleDayInfo.position > multiDayInfo.position ?
                singleDayInfo : multiDayInfo;
        if (latestDayInfo.position > -1) {
            latestDayInfo.day =
                    mEventArrayAdapter.getItem(latestDayInfo.position).getJulianDay(mTime);
        }

        // If we've already got a calculated day, and we're in the middle of a day, just
        // get it. Otherwise, we'll start at the computed day (past or future, depending).
        if (startPosition == 0 || latestDayInfo.day == Time.EPOCH_JULIAN_DAY) {
            mCurrentDay = getStartJulianDay(mEventsPosition, false);
        } else {
            mCurrentDay = mEventArrayAdapter.getCurrentDay();
        }
        if (overdueDayInfo.before(mCurrentDay)) {
            mCurrentDay = overdueDayInfo.day;
            mPreviousJulianDay = mCurrentDay - 1;
        }
    }

    private void d(String s) {}

    /**
     * A row position with its Julian day; day stays Time.EPOCH_JULIAN_DAY when unknown, and
     * before() then returns false, so an absent overdue task never moves the start.
     */
    private static class DayInfo {
        final int position;
        int day = Time.EPOCH_JULIAN_DAY;

        DayInfo(int position) {
            this.position = position;
        }

        DayInfo(int position, int day) {
            this.position = position;
            this.day = day;
        }

        boolean before(int day) {
            return this.day > Time.EPOCH_JULIAN_DAY && this.day < day;
        }

        boolean after(int day) {
            return this.day > day;
        }

        boolean on(int day) {
            return this.day == day;
        }

        boolean before(DayInfo other) {
            return day > Time.EPOCH_JULIAN_DAY && this.day < other.day;
        }

        boolean after(DayInfo other) {
            return this.day > other.day;
        }

        boolean on(DayInfo other) {
            return this.day == other.day;
        }
    }


    /**
     * A parked multi-day event: its adapter position and its first and last Julian days, both
     * inclusive.
     */
    private static class MultipleDayInfo {
        final int mPosition;
        final int mEndDay;
        final int mStartDay;

        MultipleDayInfo(int position, int startDay, int endDay) {
            mPosition = position;
            mEndDay = endDay;
            mStartDay = startDay;
        }
    }


    /**
     * False for a multi-day row while mCurrentDay is before the window; otherwise true when the
     * row falls on or before mCurrentDay, or when every day shows a header and mCurrentDay is in
     * the window.
     */
    private boolean shouldShowHeader(DateRow row) {

        boolean showHeaders = true;
        boolean result = false;

        // Don't show the header for this multiple day event if it was on a prior day
        if (row.isMultiDay() && mCurrentDay < mWindowStart) {
            return false;
        }
        if (showHeaders || row instanceof Task) {
            if (row.isBeforeDay(mCurrentDay, mTime) || row.isOnDay(mCurrentDay, mTime) ||
                    mShowEveryDay && mCurrentDay >= mWindowStart) {
                result = true;
            }
        } else {
            if (row.isBeforeDay(mCurrentDay, mTime) || row.isOnDay(mCurrentDay, mTime) ||
                    mShowEveryDay) {
                    if (mCurrentDay >= mWindowStart) {
                        result = true;
                    }
            }
        }
        return result;
    }

    /**
     * Only EVENT rows that span more than one day can be parked.
     */
    private boolean isMultipleAndCurrent(DateRow dateRow) {
        return dateRow.type == RowType.EVENT && !mMultipleDayList.contains(dateRow)
                && dateRow.isMultiDay();
    }

    /**
     * Puts the time as yyyy-MM-dd in the default time zone directly after description, with no
     * separator; Locale.US keeps the digits ASCII.
     */
    public String formatDate(String description, long time) {
        String format = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        return String.format("%s%s", description, sdf.format(new Date(time)));
    }
    /**
     * Adds the current day's header only if the row at the cursor calls for one.
     */
    private void addHeader() {
        DateRow activeRow = mEventArrayAdapter.getItem(mEventsPosition);
        if (!shouldShowHeader(activeRow)) {
            return;
        }
        addHeader(mCurrentDayTimeInMillis);
    }

    /**
     * Records a header whose section starts at the current row count, only for a day later than
     * the last header day; mPreviousJulianDay is updated either way, so further calls on the same
     * day add nothing.
     */
    private void addHeader(long currentDayTimeInMillis) {
        if (mCurrentDay > mPreviousJulianDay) {
            mShouldIncrementSection = true;
            mEventArrayAdapter.notifyDataSetChanged();
            mHeaderInfos.add(new HeaderInfo(currentDayTimeInMillis, mRowInfos.size()));
        }
        mPreviousJulianDay = mCurrentDay;
    }

    /**
     * Adds an EVENT row pointing back at the adapter position, with the row's own date as its
     * start time.
     */
    private void addRow(DateRow dateRow, int position) {
        d("  position:" + position + " mCurrentSection:" + mCurrentSection + "  " +
                dateRow.description);
        mRowInfos.add(new RowInfo(DateRowCalculator.EVENT, dateRow.date, mCurrentSection, position));
        mEventArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Adds a HEADER_ONLY or ADD row for the given time; its adapter position is 0 since no adapter
     * row backs it.
     */
    private void addRow(int type, long millis) {
        mRowInfos.add(new RowInfo(type, millis, mCurrentSection, 0));
        mEventArrayAdapter.notifyDataSetChanged();

    }

    /**
     * mStartTime is midnight of the section's day, or 0 for the undated group.
     */
    public static class HeaderInfo {
        public final long mStartTime;
        public final int mPositionForSectionStart;

        HeaderInfo(long startTime, int sectionFirstPosition) {
            mStartTime = startTime;
            mPositionForSectionStart = sectionFirstPosition;
        }

    }

    /**
     * mStartTime is the row's date for EVENT rows and the day's midnight for the other types;
     * mAdapterPosition matters only for EVENT rows.
     */
    public static class RowInfo {
        public final int mType;
        public final long mStartTime;
        public final int mRowSection;
        public final int mAdapterPosition;

        RowInfo(int type, long startTime, int section, int adapterPosition) {
            mType = type;
            mStartTime = startTime;
            mRowSection = section;
            mAdapterPosition = adapterPosition;
        }
    }
}
