/*
 * Builds the cursor rows of a scrolling agenda widget from a list of DateRow items, putting day
 * header rows between the item rows. loadCursor walks the list day by day from a start day. It
 * groups undated tasks under one tasks header and, when the preference is on, earlier rows under
 * one overdue header, and it stops when the list runs out or 600 days past today. buildMultiDay
 * does the same walk but also queues events that span several days in mMultipleDayList, and
 * addMultidayRows writes them again on the days they cover, either above or below each day's own
 * rows. getRow and getHeader turn one item or header into values ordered by the projection. Both
 * walks write mLastHeaderJulian, and buildMultiDay reads whatever value was left last.
 */
package com.fenrevel.agenda.scrolling;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.format.Time;
import android.util.Log;

import com.evvefen.android.agenda.compat.APIWrapper;
import com.evvefen.android.agenda.util.MoreDateUtils;
import com.evvefen.android.domain.DateRow;
import com.evvefen.android.domain.RowType;
import com.evvefen.android.provider.calendar.model.Event;
import com.fenrevel.agenda.AgendaWidget;
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.layout.format.DateRowWidgetFormatter;
import com.fenrevel.agenda.preference.AgendaWidgetPreferenceHelper;
import com.fenrevel.agenda.provider.ScrollingInlineDataProvider.DataProviderColumns;
import com.fenrevel.agenda.util.WidgetHelper;

import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The fields below carry state through the day loop of buildMultiDay and into addMultidayRows,
 * which reads mCurrentDay and mDayHeaderAdded directly instead of taking them as arguments.
 */
public class NativeRowScrollingCursorMap extends AbstractScrollingCursorMap {
    /**
     * Set when the current day gets a header row. buildMultiDay clears it at the end of each pass,
     * and addMultidayRows sets it when it writes a header for a day that has only carried-over
     * events.
     */
    boolean mDayHeaderAdded;
    /**
     * Julian day that buildMultiDay is walking. It starts at today, or at the day of the earliest
     * dated earlier task, and addMultidayRows compares queued entries against it.
     */
    int mCurrentDay;
    /**
     * Set by buildMultiDay when it writes the undated tasks header, so that header appears once;
     * loadCursor keeps its own local flag instead.
     */
    boolean mTasksHeader;
    boolean mOverdueHeader;
    /**
     * Set after a run of undated task rows and cleared whenever a header is added; it feeds the
     * last clause of the header test.
     */
    boolean mLastHeaderWasTasks;
    /**
     * Multi-day events found so far by buildMultiDay, which creates a new list on each call;
     * addMultidayRows removes entries whose end day has passed.
     */
    LinkedList<MultipleDayInfo> mMultipleDayList;

    /**
     * Records the last header written: 0 for the tasks header, -1 for the overdue header,
     * otherwise the Julian day of a day header. buildMultiDay and addMultidayRows skip a day
     * header when this already equals mCurrentDay, which matters when a pass repeats the same day.
     */
    private int mLastHeaderJulian;

    /**
     * Field initializers run after the superclass constructor, so this formatter is built with the
     * mContext and mAppWidgetId that constructor has set.
     */
    DateRowWidgetFormatter mFormatterDate = new DateRowWidgetFormatter(mContext,
            mAppWidgetId);

    public NativeRowScrollingCursorMap(Context context, SharedPreferences prefs, int appWidgetId,
                                       String[] projection) {
        super(context, prefs, appWidgetId, projection);
    }

    /**
     * Walks the rows once in order, advancing currentDay from the start day. On each day it writes
     * a header when the test below passes, then every row before or on that day. Each inner loop
     * stops at the first row that breaks its condition, so the walk relies on rows arriving in
     * date order. Any exception ends the walk and returns the rows added so far, and that includes
     * an empty list failing on get(0).
     */
    @Override
    public Cursor loadCursor(List<DateRow> dateRows) {
        int headerColor = mFormatterDate.rowHeaderColor;
        ScrollingWidgetMatrixCursor ret = new ScrollingWidgetMatrixCursor(mProjection, 16);

        try {

            final int eventsSize = dateRows.size();

            int eventsPosition = 0;

            final Object headerBackground;
            if (!mPostProcessing) {
                // The header bitmap is as wide as the widget width looked up by its provider class
                // name, and as tall as the row_height dimension.
                int maxWidth = WidgetHelper.getWidgetDimensions(AppWidgetManager
                        .getInstance(mContext).getAppWidgetInfo(mAppWidgetId).provider
                        .getClassName())[WidgetHelper.WIDTH];
                headerBackground = mBitmapHelper.generateBitmap(headerColor, mFormatterDate.rowHeaderAlpha,
                        mSkin.dayRowBackground, mContext.getApplicationContext().getResources()
                                .getDimensionPixelSize(R.dimen.row_height), maxWidth);
            } else {
                // In post-processing mode no bitmap is generated, and the header background column
                // gets the Integer 1 instead.
                headerBackground = 1;
            }

            boolean tasksHeader = false;
            boolean overdueHeader = false;
            boolean eventsBefore;
            boolean eventsOn;

            boolean useOverdueHeader = mPreferences.getBoolean(mContext.getString(R.string
                    .use_overdue_header_uri), true);
            // Today as a Julian day, using the offset of mTime. The walk ends 600 days later: with
            // today at 2460000, no day from 2460600 on is walked.
            final int today = Time.getJulianDay(mNow, mTime.gmtoff);
            int currentDay = getStartTime(mTime, mNow);

            // Without the overdue header, earlier rows are not grouped, so the walk starts on the
            // first row's own day instead of the start day. If that first row is undated, the
            // first dated row is used instead.
            if (dateRows.get(0).isBeforeDay(currentDay, mTime) && !useOverdueHeader) {
                if (!MoreDateUtils.isNearEpoch(dateRows.get(0).date)) {
                    currentDay = dateRows.get(0).getJulianDay(mTime);
                } else {
                    int firstNonZeroIndex = 0;
                    // The loop stops at the first dated row. For example, undated, undated, then a
                    // row dated day 200 gives index 2 and sets currentDay to 200. If no row is
                    // dated, the index stays 0 and currentDay is left as it was.
                    for (int i = 0; firstNonZeroIndex == 0 && i < dateRows.size(); i++) {
                        if (!MoreDateUtils.isNearEpoch(dateRows.get(i).date)) {
                            firstNonZeroIndex = i;
                        }
                    }
                    if (firstNonZeroIndex > 0) {
                        currentDay = dateRows.get(firstNonZeroIndex).getJulianDay(mTime);
                    }
                }
            }

            boolean increment;

            do {

                // Each pass moves to the next day unless a branch below clears this; in that case
                // the same day is tried again with the next row.
                increment = true;
                DateRow dateRow = dateRows.get(eventsPosition);

                // This is the same test as showHeader. A header is written for a row before or on
                // currentDay. When alwaysShowRowDay is set, a header is written on every pass,
                // including days that have no rows.
                boolean showHeader = dateRow.isBeforeDay(currentDay, mTime)
                        || dateRow.isOnDay(currentDay, mTime) || mFormatterDate.alwaysShowRowDay
                        || (mLastHeaderWasTasks && dateRow.isOnDay(currentDay, mTime));

                if (showHeader) {

                    final SpannableStringBuilder headerValue;

                    // Only the first undated task opens the localized tasks header; after that
                    // tasksHeader stays true for the rest of the call.
                    if (dateRow.type == RowType.TASK && MoreDateUtils.isNearEpoch(dateRow.date)
                            && !tasksHeader) {
                        mLastHeaderJulian = 0;
                        headerValue = new SpannableStringBuilder(
                                ((AgendaWidget) mContext.getApplicationContext()).localize(R
                                        .string.tasks));

                        tasksHeader = true;
                    } else if (dateRow.isBeforeDay(currentDay, mTime) && !overdueHeader
                            && useOverdueHeader) {
                        // All rows before currentDay share one overdue header. Its text is the
                        // user's override preference, or the default string when no override is
                        // stored.
                        mLastHeaderJulian = -1;
                        final String ongoingValue =
                                mPreferences.getString(mContext.getString(
                                                R.string.ongoing_and_overdue_override_uri),
                                        mContext.getString(R.string
                                                .ongoing_and_overdue_override_default)
                                );

                        headerValue = new SpannableStringBuilder(ongoingValue);
                        overdueHeader = true;
                    } else {

                        // Otherwise the header names currentDay itself, not the row's date.
                        mLastHeaderJulian = currentDay;

                        headerValue =
                                new SpannableStringBuilder(
                                        mFormatterDate.getDayRowHeader(currentDay));
                    }

                    // The header's click and row time come from the row's own date, while the
                    // header text names currentDay.
                    Object[] values = getHeader(mProjection, dateRow.date, headerBackground, headerValue);
                    ret.addRow(values);
                    mLastHeaderWasTasks = false;
                }

                eventsBefore = dateRow.isBeforeDay(currentDay, mTime);
                eventsOn = dateRow.isOnDay(currentDay, mTime);

                // With the overdue header on, the day does not advance after a pass over earlier
                // rows, so the next pass writes the header for the start day itself.
                if (eventsBefore && useOverdueHeader) {
                    increment = false;
                }

                // Dated earlier rows are written one after another, until a row falls on or after
                // currentDay or the list ends.
                if (dateRow.isBeforeDay(currentDay, mTime) && eventsBefore
                        && !MoreDateUtils.isNearEpoch(dateRow.date)) {

                    // The two loops differ only in clearing increment inside the loop; with the
                    // overdue header on, increment was already cleared above.
                    if (useOverdueHeader) {
                        while (dateRow.isBeforeDay(currentDay, mTime) && eventsBefore) {
                            increment = false;
                            ret.addRow( getRow(dateRow) );

                            eventsPosition++;

                            if (eventsPosition < eventsSize) {
                                dateRow = dateRows.get(eventsPosition);
                            } else {
                                eventsBefore = false;
                            }
                        }
                    } else {
                        // Without the overdue header, the day still advances after these rows are
                        // written.
                        while (dateRow.isBeforeDay(currentDay, mTime) && eventsBefore) {
                            ret.addRow( getRow(dateRow) );
                            eventsPosition++;

                            if (eventsPosition < eventsSize) {
                                dateRow = dateRows.get(eventsPosition);
                            } else {
                                eventsBefore = false;
                            }
                        }
                    }

                } else if (MoreDateUtils.isNearEpoch(dateRow.date)
                        && dateRow.type == RowType.TASK) {
                    // Undated tasks are written as one run. The flag ends the run at the end of
                    // the list, so get is never called past the last index.
                    boolean events = true;
                    while (MoreDateUtils.isNearEpoch(dateRow.date) && dateRow.type == RowType.TASK
                            && events) {
                        ret.addRow( getRow(dateRow) );
                        eventsPosition++;

                        if (eventsPosition < eventsSize) {
                            events = true;
                        } else {
                            events = false;
                        }
                        if (events) {
                            dateRow = dateRows.get(eventsPosition);
                        }
                        // Marks the task run, so a following row on the same day still gets a
                        // header and the day does not advance.
                        mLastHeaderWasTasks = true;
                        increment = false;
                    }

                } else if (dateRow.isOnDay(currentDay, mTime) && eventsOn) {
                    // Writes all rows on currentDay together; eventsOn turns false at the end of
                    // the list and so also ends the loop.
                    while(dateRow.isOnDay(currentDay, mTime) && eventsOn){
                        ret.addRow(getRow(dateRow));

                        eventsPosition++;

                        if (eventsPosition < eventsSize) {
                            eventsOn = true;
                        } else {
                            eventsOn = false;
                        }
                        if (eventsOn) {
                            dateRow = dateRows.get(eventsPosition);
                        }
                    }
                }

                if (increment) {
                    currentDay++;
                }

            } while (eventsPosition < eventsSize && currentDay < (today + 600));

        } catch (Exception e) {
            // The exception is caught here so the widget still gets the rows built before the
            // failure.
            e.printStackTrace();
        }

        // The elapsed time is measured from mNow, the reference time used for today, not from the
        // start of this method.
        Log.d("AbstractScrollingCursorMap", "query data refreshed in " + (System
                .currentTimeMillis() -mNow) + "ms");

        return ret;
    }

    /**
     * True for a row before or on currentDay, and for every row when alwaysShowRowDay is set.
     */
    private boolean showHeader(DateRow row, int currentDay) {
        return row.isBeforeDay(currentDay, mTime) || row.isOnDay(currentDay, mTime)
                || mFormatterDate.alwaysShowRowDay
                || (mLastHeaderWasTasks && row.isOnDay(currentDay, mTime));
    }

    /**
     * Default item row with both description flags true. buildMultiDay and addMultidayRows pass
     * other flag pairs for the separate days of a multi-day event.
     */
    private Object[] getRow(final DateRow dateRow) {
        return getRow(dateRow, getDateRowDescription(dateRow, mFormatterDate, mNow,
                true,true));
    }

    /**
     * Fills one value per projection column, so the array lines up with the cursor's columns.
     * Columns not matched below stay null.
     */
    private Object[] getRow(final DateRow dateRow, final String description) {
        Object[] values = new Object[mProjection.length];
        final int count = mProjection.length;

        for (int i = 0; i < count; i++) {
            final String column = mProjection[i];
            if (DataProviderColumns._id.toString().equals(column)) {
                // The _id column carries the row's click value from getRowClick.
                values[i] = getRowClick(dateRow);
            } else if (DataProviderColumns.date.toString().equals(column)) {
                values[i] = description;
            } else if (DataProviderColumns.img_color.toString().equals(column)) {
                values[i] = getRowColor(dateRow, mFormatterDate, mBitmapHelper, mSkin,
                        AgendaWidgetPreferenceHelper.getRowColorIcon(mContext, mPreferences,
                                dateRow));
            } else if (DataProviderColumns.inline_padding.toString().equals(column)) {
                // Item rows and header rows both use an empty string for inline padding.
                values[i] = "";
            } else if (DataProviderColumns.text.toString().equals(column)) {
                values[i] = dateRow.description;
            } else if (DataProviderColumns.row_background.toString().equals(column)) {
                values[i] = getRowBackgroundColor(mFormatterDate);
            } else if (DataProviderColumns.row_background_header.toString().equals(column)) {
                // Item rows leave the header background empty; only getHeader fills it.
                values[i] = null;
            } else if (DataProviderColumns.row_divider.toString().equals(column)) {
                // When getDivider gives null, the divider falls back to the row background color.
                Object divider = getDivider();

                if (divider == null) {
                    divider = getRowBackgroundColor(mFormatterDate);
                }

                values[i] = divider;
            }
        }

        return values;
    }



    /**
     * Works like loadCursor, except for how it treats events. Rows before the walked day are
     * written only when they are tasks, and an event that spans several days is queued with its
     * index and day range so addMultidayRows can write it on the days it covers. When the rows run
     * out, the trailing loop keeps writing queued events until the queue empties or the 600-day
     * limit is reached. The header flags mTasksHeader and mOverdueHeader are fields and are only
     * ever set to true here, so their values carry over from earlier calls.
     */
    public Cursor buildMultiDay(List<DateRow> dateRows) {

        // A new queue is made on every call, so no entry from an earlier call is kept.
        mMultipleDayList = new LinkedList<>();

        int headerColor = mFormatterDate.rowHeaderColor;
        ScrollingWidgetMatrixCursor ret = new ScrollingWidgetMatrixCursor(mProjection, 16);

        // Decides whether queued multi-day rows go above or below each day's own rows.
        final boolean multidayAtTop = mPreferences.getBoolean(mContext.getString(R.string
                .multi_day_events_at_top_uri), false);

        try {
            final int eventsSize = dateRows.size();

            int eventsPosition = 0;

            final Object headerBackground;
            if (!mPostProcessing) {
                int maxWidth = WidgetHelper.getWidgetDimensions(
                        AppWidgetManager.getInstance(mContext)
                                .getAppWidgetInfo(mAppWidgetId).provider
                                .getClassName())[WidgetHelper.WIDTH];

                headerBackground = mBitmapHelper.generateBitmap(headerColor, mFormatterDate.rowHeaderAlpha,
                        mSkin.dayRowBackground,
                        mContext.getApplicationContext().getResources().
                                getDimensionPixelSize(R.dimen.row_height),
                        maxWidth);
            } else {
                headerBackground = 1;
            }

            final boolean useOverdueHeader = mPreferences.getBoolean(
                    mContext.getString(R.string.use_overdue_header_uri), true);

            final int today = Time.getJulianDay(mNow, mTime.gmtoff);

            // Set only when a dated task lies before today. The overdue header needs it, because
            // earlier events produce no rows of their own.
            boolean taskBeforeToday = false;

            mCurrentDay = today;

            // Scans the leading rows before today for the first dated task; the scan stops there,
            // or at the first row that is not before today.
            if (dateRows.get(0).isBeforeDay(mCurrentDay, mTime)) {

                int firstNonZeroIndex = 0;

                int i = 0;
                while (!taskBeforeToday && i < dateRows.size() && dateRows.get(i)
                        .isBeforeDay(mCurrentDay, mTime)) {
                    if (dateRows.get(i).type == RowType.TASK
                            && !MoreDateUtils.isNearEpoch(dateRows.get(i).date)) {
                        firstNonZeroIndex = i;
                        taskBeforeToday = true;
                    }

                    i++;
                }

                // With the overdue header off and such a task found, the walk starts on that
                // task's day; a task due three days ago starts mCurrentDay at today minus 3.
                if (!useOverdueHeader && taskBeforeToday) {
                    mCurrentDay = dateRows.get(firstNonZeroIndex).getJulianDay(mTime);
                }
            }

            boolean increment;

            do {
                increment = true;
                DateRow dateRow = dateRows.get(eventsPosition);

                boolean showHeader = showHeader(dateRow, mCurrentDay);
                // Even when the test passes, no header is added if this pass already has one or if
                // the last header already named this day. That second case happens when a pass
                // repeats the day.
                if (showHeader && !mDayHeaderAdded && mLastHeaderJulian != mCurrentDay) {
                    final SpannableStringBuilder headerValue;

                    if (dateRow.type == RowType.TASK && MoreDateUtils.isNearEpoch(dateRow.date)
                            && !mTasksHeader) {
                        mLastHeaderJulian = 0;
                        headerValue = new SpannableStringBuilder(
                                ((AgendaWidget) mContext.getApplicationContext())
                                        .localize(R.string.tasks));
                        mTasksHeader = true;
                    } else if (dateRow.isBeforeDay(mCurrentDay, mTime) && !mOverdueHeader
                            && useOverdueHeader && taskBeforeToday) {
                        // Unlike in loadCursor, this overdue header also requires taskBeforeToday.
                        mLastHeaderJulian = -1;

                        final String ongoingValue =
                                mPreferences
                                        .getString(mContext
                                                        .getString(R.string
                                                                .ongoing_and_overdue_override_uri),
                                                mContext.getString(R.string
                                                        .ongoing_and_overdue_override_default)
                                        );
                        headerValue = new SpannableStringBuilder(ongoingValue);
                        mOverdueHeader = true;
                    } else {
                        mLastHeaderJulian = mCurrentDay;
                        headerValue = new SpannableStringBuilder(mFormatterDate
                                .getDayRowHeader(mCurrentDay));
                    }

                    ret.addRow(getHeader(mProjection, dateRow.date, headerBackground, headerValue));
                    mLastHeaderWasTasks = false;
                    mDayHeaderAdded = true;
                }

                final boolean eventsBefore = dateRow.isBeforeDay(mCurrentDay, mTime);
                boolean eventsOn = dateRow.isOnDay(mCurrentDay, mTime);

                if (eventsBefore && useOverdueHeader) {
                    increment = false;
                }

                // With multidayAtTop set, queued events are written before this pass's own rows,
                // and they may add the day header if there isn't one yet.
                if (multidayAtTop && mMultipleDayList.size() > 0) {
                    addMultidayRows(ret, dateRow, dateRows, headerBackground);
                }

                if (MoreDateUtils.isNearEpoch(dateRow.date) && dateRow.type == RowType.TASK) {
                    boolean events = true;
                    while (MoreDateUtils.isNearEpoch(dateRow.date) && dateRow.type == RowType.TASK
                            && events) {
                        ret.addRow(getRow(dateRow));
                        eventsPosition++;

                        if (eventsPosition < eventsSize) {
                            events = true;
                        } else {
                            events = false;
                        }

                        if (events) {
                            dateRow = dateRows.get(eventsPosition);
                        }

                        mLastHeaderWasTasks = true;
                        increment = false;
                    }
                } else if (eventsBefore && !MoreDateUtils.isNearEpoch(dateRow.date)) {
                    // For earlier rows, tasks are written and spanning events are queued with
                    // their index; any other row is passed over without a row of its own.
                    boolean events = true;
                    if (useOverdueHeader) {
                        while (dateRow.isBeforeDay(mCurrentDay, mTime) && events) {
                            if (isMultipleAndCurrent(dateRow)) {
                                mMultipleDayList.add(new MultipleDayInfo(eventsPosition,
                                        ((Event) dateRow).startDay,
                                        ((Event) dateRow).endDay
                                ));
                            }

                            if (dateRow.type == RowType.TASK) {
                                ret.addRow(getRow(dateRow));
                            }

                            eventsPosition++;

                            if (eventsPosition < eventsSize) {
                                events = true;
                            } else {
                                events = false;
                            }

                            if (events) {
                                dateRow = dateRows.get(eventsPosition);
                            }
                        }
                        // Once the overdue run is done, no later overdue header is written, either
                        // in this call or in later ones.
                        mOverdueHeader = true;
                    } else {
                        while (dateRow.isBeforeDay(mCurrentDay, mTime) && events) {
                            if (isMultipleAndCurrent(dateRow)) {
                                mMultipleDayList.add(new MultipleDayInfo(eventsPosition,
                                        ((Event) dateRow).startDay,
                                        ((Event) dateRow).endDay
                                ));
                            }

                            if (dateRow.type == RowType.TASK) {
                                ret.addRow(getRow(dateRow));
                            }

                            eventsPosition++;

                            if (eventsPosition < eventsSize) {
                                events = true;
                            } else {
                                events = false;
                            }

                            if (events) {
                                dateRow = dateRows.get(eventsPosition);
                            }
                        }

                        // The day advances only if the list ended while rows were still before it.
                        // Otherwise the same day is walked again, starting from the first row on
                        // or after it.
                        increment = dateRow.isBeforeDay(mCurrentDay, mTime);
                    }

                } else if (eventsOn) {
                    // Rows on the day are written here. A spanning event is also queued from here,
                    // and it is written with the start-day flags (true, false) that
                    // addMultidayRows uses for an entry's start day.
                    while (dateRow.isOnDay(mCurrentDay, mTime) && eventsOn) {
                        if (isMultipleAndCurrent(dateRow)) {
                            mMultipleDayList.add(new MultipleDayInfo(eventsPosition,
                                    ((Event) dateRow).startDay,
                                    ((Event) dateRow).endDay
                            ));

                            ret.addRow(getRow(dateRow, getDateRowDescription(dateRow,
                                    mFormatterDate, mNow, true, false)));
                        } else {
                            ret.addRow(getRow(dateRow));
                        }

                        eventsPosition++;

                        if (eventsPosition < eventsSize) {
                            eventsOn = true;
                        } else {
                            eventsOn = false;
                        }
                        if (eventsOn) {
                            dateRow = dateRows.get(eventsPosition);
                        }
                    }
                }

                // In below mode, queued events are written only after a pass that began on a row
                // on or after the walked day, never after a pass over earlier rows.
                if (!eventsBefore && !multidayAtTop && mMultipleDayList.size() > 0) {
                    addMultidayRows(ret, dateRow, dateRows, headerBackground);
                }

                if (increment) {
                    mCurrentDay++;
                }

                // Cleared on every pass. When a day is repeated after its day header,
                // mLastHeaderJulian still stops a second header.
                mDayHeaderAdded = false;

            } while (eventsPosition < eventsSize && mCurrentDay < (today + 600));
            // Multi-day events that go on after the last row still get their rows on their later days.
            while (mMultipleDayList.size() > 0 && mCurrentDay < (today + 600)) {
                addMultidayRows(ret, null, dateRows, headerBackground);
                // Each pass writes the queued events for one day and moves on. Entries drop out
                // once their end day has passed, and the loop ends when the queue is empty or the
                // 600-day limit is reached.
                mCurrentDay++;
                mDayHeaderAdded = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d("AbstractScrollingCursorMap", "query data refreshed in " + (System
                .currentTimeMillis() - mNow) + "ms");

        return ret;
    }

    /**
     * Returns the header click as a URI string built from the click helper's intent for rowTime.
     * It returns null when there is no intent or the intent cannot be converted, which leaves the
     * header without a click.
     */
    protected String getHeaderClick(final long rowTime) {
        final Intent intent = mAgendaWidgetClickHelper.getHeaderClickIntent(rowTime);

        if (intent != null) {

            // SDK versions below 4 use Intent.toURI; later versions go through APIWrapper with the
            // intent scheme.
            if (Build.VERSION.SDK_INT < 4) {
                return intent.toURI();
            }

            try {
                return APIWrapper.toUri(intent, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                // Don't pass a click.
                Log.d("AbstractScrollingCursorMap", "could not parse clicker");
            }
        }

        return null;
    }

    /**
     * Writes one row for each queued multi-day event that has not ended by mCurrentDay, and
     * removes the ones that have. The flag pair marks the entry's day. Example: for an entry with
     * start 100 and end 102, a written row uses (true, false) on day 100, (false, false) on day
     * 101 and (false, true) on day 102, and the entry is removed on day 103. rowHeader is the
     * header background, passed on to getHeader.
     */
    private void addMultidayRows(ScrollingWidgetMatrixCursor ret, DateRow currentRow,
                                 List<DateRow> dateRows, Object rowHeader) {
        final Iterator<MultipleDayInfo> iter = mMultipleDayList.iterator();

        MultipleDayInfo multipleDay;
        while (iter.hasNext()) {
            multipleDay = iter.next();

            if (multipleDay.mEndDay < mCurrentDay) {
                iter.remove();
            } else {

                // The entry is skipped when its own row counts as on this day, because the main
                // walk writes on-day rows itself.
                if (!dateRows.get(multipleDay.mPosition).isOnDay(mCurrentDay, mTime)) {

                    // A day that has only carried-over events still gets one day header, unless
                    // one is already there or the last header already named this day.
                    if (!mDayHeaderAdded && mLastHeaderJulian != mCurrentDay) {
                        SpannableStringBuilder headerValue = new SpannableStringBuilder(
                                mFormatterDate.getDayRowHeader(mCurrentDay));
                        // the header opens the day it heads, which holds no row of its own
                        ret.addRow(getHeader(mProjection, new Time(mTime).setJulianDay(mCurrentDay), rowHeader, headerValue));
                        mLastHeaderWasTasks = false;
                        mDayHeaderAdded = true;
                    }

                    if (multipleDay.mEndDay == mCurrentDay) {
                        ret.addRow(getRow(dateRows.get(multipleDay.mPosition),
                                getDateRowDescription(dateRows.get(multipleDay.mPosition),
                                        mFormatterDate, mNow, false, true)
                        ));
                    } else if (multipleDay.mStartDay == mCurrentDay) {
                        ret.addRow(getRow(dateRows.get(multipleDay.mPosition),
                                getDateRowDescription(dateRows.get(multipleDay.mPosition),
                                        mFormatterDate, mNow, true, false)
                        ));
                    } else {
                        ret.addRow(getRow(dateRows.get(multipleDay.mPosition),
                                getDateRowDescription(dateRows.get(multipleDay.mPosition),
                                        mFormatterDate, mNow, false, false)
                        ));
                    }
                }
            }
        }
    }


    /**
     * This applies the header text appearance to headerValue itself before it is read. Columns not
     * matched below stay null. The _id column carries the click URI built from rowTime.
     */
    protected Object[] getHeader(final String[] projection, final long rowTime,
                                 final Object rowHeader, final SpannableStringBuilder headerValue) {
        mFormatterDate.applyTextAppearanceAndSize(headerValue, "row_date_text", true);

        Object[] values = new Object[projection.length];
        final int count = projection.length;

        for(int i = 0; i < count; i++) {
            final String column = projection[i];

            if (DataProviderColumns._id.toString().equals(column)) {
                values[i] = getHeaderClick(rowTime);
            } else if (DataProviderColumns.date.toString().equals(column)) {
                values[i] = applyFontSize(headerValue, "row_date_text");
            } else if (DataProviderColumns.row_background_header.toString().equals(column)) {
                // The background chosen for the walk, either the bitmap or 1, goes only into
                // header rows.
                values[i] = rowHeader;
            } else if (DataProviderColumns.row_divider.toString().equals(column)) {
                // Header rows carry no divider.
                values[i] = null;
            } else if (DataProviderColumns.inline_padding.toString().equals(column)) {
                values[i] = "";
            }
        }

        return values;
    }


    /**
     * True only for EVENT rows whose endDay is after their startDay, meaning events that span more
     * than one day; these are the rows buildMultiDay queues.
     */
    private boolean isMultipleAndCurrent(DateRow dateRow) {
        if (dateRow.type == RowType.EVENT) {
            int endDay = ((Event) dateRow).endDay;
            if (endDay > ((Event) dateRow).startDay) {
                return true;
            }
        }

        return false;
    }


    /**
     * Queue entry holding the event's index in dateRows plus its start and end Julian days. Note
     * that the constructor takes the start day before the end day.
     */
    private static class MultipleDayInfo {
        final int mPosition;
        final int mEndDay, mStartDay;

        MultipleDayInfo(int position, int startDay, int endDay) {
            mPosition = position;
            mEndDay = endDay;
            mStartDay = startDay;
        }
    }
}
