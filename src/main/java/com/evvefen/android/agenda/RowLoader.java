/*
 * Builds the agenda's merged list of rows from calendar events, tasks, contact birthdays and
 * anniversaries for one widget instance, using shared preferences to choose sources and date
 * range. The constructor fixes a reference time and builds one event service per configured
 * calendar provider. getRows and getRowsForTimePeriod start a fresh mRows, append rows from each
 * enabled source in turn, then sortAndFilter orders them and moves or drops tasks with no date.
 * Every loader appends to the shared mRows list, so the filtering in getTasks and getEvents also
 * sees any rows already added before it runs. hasBusyBits reuses the same loaders to answer
 * whether a range holds anything.
 */
package com.evvefen.android.agenda;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.text.format.Time;
import android.util.Log;

import com.evvefen.android.agenda.model.RowFilter;
import com.evvefen.android.agenda.model.SortFlags;
import com.evvefen.android.agenda.service.AbstractEventProviderService;
import com.evvefen.android.agenda.service.EventProviderServiceFactory;
import com.evvefen.android.agenda.util.MoreDateUtils;
import com.evvefen.android.agenda.util.PreferenceUtils;
import com.evvefen.android.domain.DateRow;
import com.evvefen.android.domain.RowType;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.evvefen.android.provider.ContactAnniversaryService;
import com.evvefen.android.provider.ContactBirthdaysService;
import com.evvefen.android.provider.CustomContactAnniversaryService;
import com.evvefen.android.provider.calendar.CalendarProvider;
import com.evvefen.android.provider.calendar.model.Event;
import com.evvefen.android.provider.service.TaskProviderService;
import com.evvefen.android.provider.task.TaskProvider;
import com.evvefen.android.provider.task.TaskProviderServiceFactory;
import com.evvefen.android.provider.task.TaskProviderUtils;
import com.threefiftynice.android.preference.ListPreferenceMultiSelect;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

/**
 * Not thread-safe: all loaders write into the same mRows field, so one instance should serve one
 * load at a time.
 */
public class RowLoader {
    private static final String TAG = "RowLoader";

    public static void d(String message) {
        ALog.d(message);
    }

    /**
     * Per-instance settings such as colours, refresh range and duplicate handling are read from
     * this object, while source switches come from SharedPreferencesManager.
     */
    protected Context mContext;
    protected SharedPreferences mSharedPreferences;
    protected int mInstanceId;

    /**
     * Accumulates rows across loader calls and is replaced with a new list at the start of getRows
     * and getRowsForTimePeriod.
     */
    protected List<DateRow> mRows;
    /**
     * Reference "now" captured once by setTime at construction; getStartTime and getMidnight use
     * it, while getEndTime reads the current clock.
     */
    private Time mTime;
    /**
     * One service per entry of mCalendarProviders, in the same order, filled by initProviderCache.
     */
    List<AbstractEventProviderService> mServiceCache;
    List<CalendarProvider> mCalendarProviders;
    Comparator<DateRow> mDateRowComparator = new Comparator<DateRow>() {

        public int compare(DateRow d1, DateRow d2) {
            long date1 = d1.date;
            long date2 = d2.date;
            if (d1.type == RowType.EVENT) {
                Event e1 = (Event) d1;
                if (e1.shouldOffset())
                    date1 = e1.mBeginAllDayOffset;
            } else if (d1.type == RowType.TASK) {
            } else if (d1.type == RowType.BIRTHDAY) {
            } else if (d1.type == RowType.BIRTHDAY) {
            }

            if (d2.type == RowType.EVENT) {
                Event e2 = (Event) d2;
                if (e2.shouldOffset())
                    date2 = e2.mBeginAllDayOffset;
            }
            if (date1 == date2)
                return 0;
            return date1 < date2 ? -1 : date1 > date2 ? 1 : 0;
        }
    };

    /**
     * setTime must run before any range is computed, and initProvidersAndPreferences fills the
     * provider and service lists that hasBusyBits and getEvents iterate.
     */
    public RowLoader(Context context, SharedPreferences sharedPreferences, int instanceId) {
        mContext = context;
        mSharedPreferences = sharedPreferences;
        mInstanceId = instanceId;
        mTime = new Time();
        mRows = new ArrayList<DateRow>();
        setTime();
        initProvidersAndPreferences();
    }

    /**
     * Replaces mServiceCache with an empty list before setCalendarsIndependent refills it. Calling
     * setCalendarsIndependent on its own would append a second set of services.
     */
    public void initProvidersAndPreferences() {
        d("instanceId:" + mInstanceId);
        mCalendarProviders = PreferenceUtils.getCalendarProvidersFromPreferences(mContext.getApplicationContext());
        mServiceCache = new ArrayList<AbstractEventProviderService>();
        SharedPreferencesManager spm = SharedPreferencesManager.getSharedPreferencesManager();
        SharedPreferences widgetPrefs = spm.getSharedPreferences(mContext, mInstanceId);
        // Each independence switch is read from this widget's own preference set, not from
        // mSharedPreferences.
        setCalendarsIndependent(PreferenceUtils.useIndependentCalendars(mContext, widgetPrefs));
        setTasksIndependent(PreferenceUtils.useIndependentTasks(mContext, widgetPrefs));
        setAnniversariesIndependent(PreferenceUtils.useIndependentAnniversaries(mContext, widgetPrefs));
    }

    private boolean mIndependentAnniversaries;

    public void setAnniversariesIndependent(boolean independentAnniversaries) {
        mIndependentAnniversaries = independentAnniversaries;
    }

    private boolean mIndependentCalendars;

    /**
     * Independent calendars read their settings under this widget's instance id. Otherwise
     * instance id 0 is used, so every widget shares the same calendar selection.
     */
    public void setCalendarsIndependent(boolean independentCalendars) {
        mIndependentCalendars = independentCalendars;
        int calInstanceId = 0;
        if (mIndependentCalendars)
            calInstanceId = mInstanceId;
        d("mIndependentCalendars:" + mIndependentCalendars + " calendarInstanceId:" + calInstanceId);

        initProviderCache(calInstanceId);
    }

    /**
     * Appends to the existing cache without clearing it; with no providers the cache stays as it
     * was.
     */
    private void initProviderCache(int calInstanceId) {
        if (mCalendarProviders.size() > 0) {
            for (int i = 0; i < mCalendarProviders.size(); i++) {
                mServiceCache.add(EventProviderServiceFactory.getEventProviderService(mContext, mSharedPreferences,
                        calInstanceId, mCalendarProviders.get(i)));
            }
        }
    }

    private boolean mIndependentTasks;

    public void setTasksIndependent(boolean independentTasks) {
        mIndependentTasks = independentTasks;
    }

    /**
     * Reads the stored multi-select string for this provider (default empty) and parses it into
     * the tag array passed to the task service.
     */
    private String[] getTags(TaskProvider provider, SharedPreferences preferences) {
        String prefKey = TaskProviderUtils.getTaskTagPreferenceKey(provider);
        String prefValue = preferences.getString(prefKey, "");
        String[] tags = null;
        if (prefValue != null) {
            tags = ListPreferenceMultiSelect.parseStoredValue(prefValue);
        }
        return tags;
    }

    /**
     * Task source settings come from this instance's preferences when tasks are independent, else
     * from the global set; display settings always come from mSharedPreferences.
     */
    private void getTasks(long startTime, long endTime, boolean showNoDeadlineTasks) {
        // Default task colour is red when none has been chosen.
        int textColor = mSharedPreferences.getInt(mContext.getString(R.string.ssi_gtask_colour_uri), Color.RED);
        boolean alwaysUseColors = mSharedPreferences.getBoolean(
                mContext.getString(R.string.always_override_task_colors_uri), false);
        boolean showOngoingAndOverdue = mSharedPreferences.getBoolean(
                mContext.getString(R.string.show_ongoing_and_overdue_uri), true);

        SharedPreferences taskPreferences;
        if (mIndependentTasks)
            taskPreferences = SharedPreferencesManager.preferences(mContext, mInstanceId);
        else
            taskPreferences = SharedPreferencesManager.preferences(mContext, SharedPreferencesManager.GLOBAL_ID);

        d("mIndependentTasks:" + mIndependentTasks);
        List<TaskProvider> checkedTaskProviders = TaskProviderUtils.getCheckedTaskProviders(taskPreferences);
        // Each checked provider gets its own service configured with the same colour and no-date
        // setting before its tasks are appended.
        for (TaskProvider taskProvider : checkedTaskProviders) {
            TaskProviderService taskService = TaskProviderServiceFactory.getTaskProviderService(mContext,
                    mSharedPreferences, taskProvider);

            taskService.setColor(textColor);
            taskService.alwaysUseColors(alwaysUseColors);
            taskService.setNoDateTasks(showNoDeadlineTasks);
            mRows.addAll((taskService.getTasks(getTags(taskProvider, taskPreferences))));
        }
        d("mRows pre remove:" + mRows.size());
        // Walks all of mRows, not only the task rows just added, dropping rows after endTime,
        // undated rows (date near the epoch) when they are hidden, and dated rows before startTime
        // when ongoing and overdue items are hidden.
        Iterator<DateRow> itr = mRows.iterator();
        while (itr.hasNext()) {
            DateRow row = itr.next();
            if (row.date > endTime) {
                itr.remove();
            }
            if (!showNoDeadlineTasks && MoreDateUtils.isNearEpoch(row.date)) {
                itr.remove();
            }

            if (row.date < startTime && !MoreDateUtils.isNearEpoch(row.date) && !showOngoingAndOverdue)
                itr.remove();
        }

        d("mRows post remove:" + mRows.size());
    }

    /**
     * Only the NO_DEADLINE_TASKS flag matters here; other filter flags are ignored.
     */
    private void getTasks(long startTime, long endTime, EnumSet<RowFilter> flags) {
        boolean showNoDeadlineTasks = flags.contains(RowFilter.NO_DEADLINE_TASKS);
        getTasks(startTime, endTime, showNoDeadlineTasks);
    }

    /**
     * Returns true at the first calendar service that reports activity. Otherwise it loads tasks
     * (excluding undated ones), then birthdays, anniversaries and custom anniversaries into mRows,
     * stopping at the first step after which mRows is non-empty.
     */
    public boolean hasBusyBits(long startTime, long endTime) {
        boolean hasBusyBits = false;
        for (AbstractEventProviderService service : mServiceCache) {
            if (service.hasBusyBits(startTime, endTime)) {
                hasBusyBits = true;
                return hasBusyBits;
            }
        }
        getTasks(startTime, endTime, false);
        if (mRows.size() > 0)
            hasBusyBits = true;
        else {
            getBirthdays(startTime, endTime);
            if (mRows.size() > 0)
                hasBusyBits = true;
            else {
                getAnniversaries(startTime, endTime);
                if (mRows.size() > 0)
                    hasBusyBits = true;
                else {
                    getCustomAnniversaries(startTime, endTime);
                    if (mRows.size() > 0)
                        hasBusyBits = true;
                }
            }
        }
        return hasBusyBits;
    }

    /**
     * Appends events from every cached service, then optionally removes duplicates and rows
     * outside the range. Elapsed times are logged between steps.
     */
    private void getEvents(String where, long rangeBegin, long rangeEnd, int limit) {
        boolean showOngoingAndOverdue = mSharedPreferences.getBoolean(
                mContext.getString(R.string.show_ongoing_and_overdue_uri), true);
        boolean showMultiCalDup = mSharedPreferences.getBoolean(mContext.getString(R.string.show_duplicates_once_uri),
                true);

        long split = System.currentTimeMillis();
        Iterator<AbstractEventProviderService> itr = mServiceCache.iterator();
        while (itr.hasNext()) {
            AbstractEventProviderService service = itr.next();
            // A failure in one service is logged and skipped, so the remaining services still
            // contribute.
            try {
                mRows.addAll(service.getEvents(rangeBegin, rangeEnd, limit, where));
                d("mRows for " + service.toString() + ":" + (System.currentTimeMillis() - split));
                split = System.currentTimeMillis();
            } catch (Exception e) {
                Log.e(TAG, "some error stopped events from being loaded");
                e.printStackTrace();
            }
        }
        // When duplicates should be shown once, keeps the first occurrence of each row by equals,
        // preserving order; the contains check makes this quadratic in the number of rows.
        if (!showMultiCalDup) {
            d("pre clear duplicates size:" + mRows.size());
            ArrayList<DateRow> temp = new ArrayList<DateRow>();
            Iterator<DateRow> dupItr = mRows.iterator();
            while (dupItr.hasNext()) {
                DateRow row = dupItr.next();
                if (!temp.contains(row))
                    temp.add(row);
            }
            mRows.clear();
            mRows.addAll(temp);
            d("post clear duplicates size:" + mRows.size());

        }
        d("remove duplicates:" + (System.currentTimeMillis() - split));
        split = System.currentTimeMillis();
        if (!showOngoingAndOverdue) {
            Iterator<DateRow> rowIter = mRows.iterator();
            while (rowIter.hasNext()) {
                DateRow row = rowIter.next();
                // A row survives only if it is before rangeEnd and is either not before rangeBegin
                // or undated. For example, with a range of days 10 to 17, rows dated day 12 and
                // undated rows stay, while day 8 and day 20 are removed.
                if (row.date < rangeEnd && !(row.date < rangeBegin && !MoreDateUtils.isNearEpoch(row.date))
                        && !showOngoingAndOverdue)
                    continue;
                else
                    rowIter.remove();
            }
        }
        d("remove ongoingAndOverdue:" + (System.currentTimeMillis() - split));
        split = System.currentTimeMillis();
    }

    private void filter(EnumSet<RowFilter> flags, EnumSet<SortFlags> sortFlags) {

    }

    /**
     * Sorts by DateRow's natural ordering first, so rows whose dates are near the epoch land at
     * the front before this method moves or drops them.
     */
    void sortAndFilter(EnumSet<RowFilter> flags, EnumSet<SortFlags> sortFlags) {
        long split = System.currentTimeMillis();
        Collections.sort(mRows);
        d("actual sort:" + (System.currentTimeMillis() - split));
        split = System.currentTimeMillis();
        int tempSize = mRows.size();
        boolean noDateTasksToBottom = sortFlags.contains(SortFlags.NO_DATE_TO_BOTTOM);
        boolean showNoDateTasks = flags.contains(RowFilter.NO_DEADLINE_TASKS);
        // For example, after sorting, [undated task A, event on day 3, task on day 5] becomes
        // [event, task, A] when undated tasks are shown and sent to the bottom, or [event, task]
        // when they are hidden. Undated rows that are not tasks are left where the sort put them.
        if (noDateTasksToBottom || !showNoDateTasks) {
            List<DateRow> toRemove = new ArrayList<DateRow>();
            List<DateRow> bottom = new ArrayList<DateRow>();
            DateRow d;
            for (int i = 0; i < tempSize; i++) {
                if (MoreDateUtils.isNearEpoch(mRows.get(i).date)) {
                    d = mRows.get(i);
                    if (d.type == RowType.TASK) {
                        toRemove.add(d);
                        if (showNoDateTasks) {
                            bottom.add(d);
                        }
                    }
                    boolean remove = false;
                    if (remove)
                        toRemove.add(d);
                    else {
                        boolean shouldFilter = false;
                        if (shouldFilter) {
                            boolean shouldInclude = true;
                            if (!shouldInclude)
                                toRemove.add(d);
                        }
                    }
                }
            }
            // Undated tasks are removed and then re-appended in their sorted order only when they
            // are shown.
            mRows.removeAll(toRemove);
            if (showNoDateTasks)
                mRows.addAll(bottom);
        }
        d("no_date_tasks_to_bottom_uri:" + (System.currentTimeMillis() - split));
        split = System.currentTimeMillis();
    }

    /**
     * Reads a boolean switch (default false) named by the given string resource, from this
     * instance's preferences when anniversaries are independent, else from the global set.
     */
    private boolean useAnniversaryType(int typeResource) {
        boolean useContactBirthdays;
        if (mIndependentAnniversaries) {
            useContactBirthdays = SharedPreferencesManager.getSharedPreferencesManager()
                    .getSharedPreferences(mContext, mInstanceId).getBoolean(mContext.getString(typeResource), false);
        } else {
            useContactBirthdays = SharedPreferencesManager.getSharedPreferencesManager()
                    .getSharedPreferences(mContext, SharedPreferencesManager.GLOBAL_ID).getBoolean(mContext.getString(typeResource), false);
        }
        return useContactBirthdays;
    }

    /**
     * The birthday account and the colours are read from the same set as the switches.
     */
    private SharedPreferences getAnniversaryPreferences() {
        return SharedPreferencesManager.preferences(mContext, mIndependentAnniversaries ? mInstanceId : SharedPreferencesManager.GLOBAL_ID);
    }

    /**
     * Contact birthdays are loaded only when enabled and on API level 5 or higher; the query
     * starts at midnight of startTime's day so birthdays earlier that day are included.
     */
    private void getBirthdays(long startTime, long endTime) {
        boolean useContactBirthdays = useAnniversaryType(R.string.show_contact_birthdays_uri);

        if (useContactBirthdays && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            ContactBirthdaysService contactBirthdays = new ContactBirthdaysService(mContext, getAnniversaryPreferences());
            // The stored account is "type_____name". Index 0 is the account type and index 1 the
            // name; a value without the separator, including the default, leaves both set to the
            // "all" string.
            String[] pulledAccountNameAndType = getAnniversaryPreferences()
                    .getString(mContext.getString(R.string.birthday_account_uri),
                            mContext.getString(R.string.birthday_account_all))
                    .split("_____");

            String accountName = mContext.getString(R.string.birthday_account_all);
            String accountType = mContext.getString(R.string.birthday_account_all);

            if (pulledAccountNameAndType != null && pulledAccountNameAndType.length > 1) {
                accountName = pulledAccountNameAndType[1];
                accountType = pulledAccountNameAndType[0];
            }
            contactBirthdays.setAccountName(accountName);
            contactBirthdays.setAccountType(accountType);
            mRows.addAll(contactBirthdays.getEvents(getMidnight(startTime), endTime));
        }
    }

    /**
     * Same gating and midnight-aligned start as getBirthdays, without an account filter.
     */
    private void getAnniversaries(long startTime, long endTime) {
        boolean useContactAnniversary = useAnniversaryType(R.string.show_contact_anniversary_uri);

        if (useContactAnniversary && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            ContactAnniversaryService contactAnniversaries = new ContactAnniversaryService(mContext, getAnniversaryPreferences());
            mRows.addAll(contactAnniversaries.getEvents(getMidnight(startTime), endTime));
        }
    }

    /**
     * Same pattern for custom contact anniversaries, controlled by their own switch.
     */
    private void getCustomAnniversaries(long startTime, long endTime) {
        boolean useCustomAnniversary = useAnniversaryType(R.string.show_custom_contact_anniversaries_uri);

        if (useCustomAnniversary && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            CustomContactAnniversaryService contactAnniversaries = new CustomContactAnniversaryService(mContext,
                    getAnniversaryPreferences());
            mRows.addAll(contactAnniversaries.getEvents(getMidnight(startTime), endTime));
        }
    }

    /**
     * Adds a whole number of days, parsed from the string, to time; for example "7" adds
     * 604,800,000 ms. A non-numeric string throws NumberFormatException.
     */
    private long normalizeTime(long time, String actualPastRefreshTime) {
        long pastRefreshValue = Integer.parseInt(actualPastRefreshTime);
        pastRefreshValue *= 1000 * 60 * 60 * 24;
        return (time + pastRefreshValue);
    }

    /**
     * Builds 23:59:59 on today's date in the default time zone; toMillis(true) ignores
     * daylight-saving state when converting.
     */
    public static long getLastSecondOfToday() {
        Time today = new Time();
        today.set(System.currentTimeMillis());
        today.hour = 23;
        today.second = 59;
        today.minute = 59;
        return today.toMillis(true);
    }

    /**
     * Defaults to 56 days ahead. A stored value of "0" ends the range at the last second of today;
     * any other number N ends it N days after the current clock time.
     */
    private long getEndTime() {
        long endTime = 0;
        long time = System.currentTimeMillis();
        String actualRefreshTime = mSharedPreferences.getString((String) mContext.getResources()
                .getText(R.string.future_refresh_uri), "56");

        int refreshTimeInt = Integer.parseInt(actualRefreshTime);
        if (refreshTimeInt == 0) {
            endTime = getLastSecondOfToday();
        } else {
            endTime = normalizeTime(time, actualRefreshTime);
        }

        return endTime;
    }

    /**
     * Loads every source regardless of the show flags, then trims to limit. For example, 35 rows
     * with limit 20 returns a new list of the first 20. With fewer rows than limit, mRows itself
     * is returned, so later loads on this object replace that reference rather than changing the
     * returned list.
     */
    public List<DateRow> getRows(int limit, String where, EnumSet<RowFilter> flags, EnumSet<SortFlags> sortFlags) {
        final long rangeBegin = getStartTime();
        final long rangeEnd = getEndTime();
        mRows = new ArrayList<DateRow>();

        getTasks(rangeBegin, rangeEnd, flags);
        d("this.mRows getTasks:" + mRows.size());

        getBirthdays(rangeBegin, rangeEnd);
        d("this.mRows getBirthdays:" + mRows.size());

        getAnniversaries(rangeBegin, rangeEnd);
        d("this.mRows getAnniversaries:" + mRows.size());

        getCustomAnniversaries(rangeBegin, rangeEnd);
        d("this.mRows getCustomAnniversaries:" + mRows.size());

        getEvents(where, rangeBegin, rangeEnd, limit);
        d("this.mRows getEvents:" + mRows.size());

        sortAndFilter(flags, sortFlags);
        List<DateRow> toBeReturned;
        int rowsSize = mRows.size();
        if (rowsSize >= limit) {
            toBeReturned = new ArrayList<DateRow>();
            toBeReturned.addAll(mRows.subList(0, limit));
            d("rowsSize:" + rowsSize + " returning this.mRows getEvents:" + mRows.size());
        } else {
            d("returning this.mRows getEvents:" + mRows.size());
            toBeReturned = mRows;
        }
        return toBeReturned;
    }

    /**
     * Unlike getRows, only tasks, birthdays and events are loaded, each gated by its flag;
     * anniversaries are never included. Events are requested with a limit of 0, and no trimming is
     * applied afterwards.
     */
    public List<DateRow> getRowsForTimePeriod(long start, long end, String where, EnumSet<RowFilter> flags,
                                              EnumSet<SortFlags> sortFlags) {
        boolean showNoDeadlineTasks = flags.contains(RowFilter.NO_DEADLINE_TASKS);
        boolean showEvents = flags.contains(RowFilter.SHOW_EVENTS);
        boolean showTasks = flags.contains(RowFilter.SHOW_TASKS);
        boolean showBirthdays = flags.contains(RowFilter.SHOW_BIRTHDAYS);

        long split = System.currentTimeMillis();
        this.mRows = new ArrayList<DateRow>();
        if (showTasks == true) {
            getTasks(start, end, showNoDeadlineTasks);
        }
        d("getRowsForTimePeriod getTasks:" + (System.currentTimeMillis() - split));
        split = System.currentTimeMillis();
        if (showBirthdays) {
            getBirthdays(start, end);
        }
        d("getRowsForTimePeriod getBirthdays:" + (System.currentTimeMillis() - split));
        split = System.currentTimeMillis();
        if (showEvents) {
            getEvents(where, start, end, 0);
        }
        d("getRowsForTimePeriod getEvents:" + (System.currentTimeMillis() - split));
        split = System.currentTimeMillis();
        sortAndFilter(flags, sortFlags);
        d("sort:" + (System.currentTimeMillis() - split));
        split = System.currentTimeMillis();

        return this.mRows;
    }

    /**
     * A stored value of "-1" starts at midnight of mTime's day. Otherwise the range starts N days
     * before mTime; for example "2" gives mTime minus 172,800,000 ms, and the default "0" starts
     * at mTime.
     */
    private long getStartTime() {
        long startTime = 0;
        String actualPastRefreshTime = mSharedPreferences.getString((String) mContext.getResources().getText(
                R.string.past_refresh_uri), "0");
        long pastRefreshValue = Integer.parseInt(actualPastRefreshTime);
        if (pastRefreshValue == -1)
            startTime = getMidnight(0);
        else
            startTime = (mTime.toMillis(true)) - pastRefreshValue * 1000 * 60 * 60 * 24;
        return startTime;
    }

    /**
     * A millisTime of 0 means use the date of mTime; any other value is converted to a date first.
     * The result is 00:00:00 of that day in the default time zone.
     */
    private long getMidnight(long millisTime) {
        long startTime = 0;
        Time midnightTime = new Time(mTime);
        if (millisTime != 0) {
            midnightTime.set(millisTime);
        }

        midnightTime.hour = 0;
        midnightTime.minute = 0;
        midnightTime.second = 0;
        startTime = midnightTime.toMillis(true);
        return startTime;
    }

    @Override
    public String toString() {
        return "RowLoader{" + "mContext=" + mContext + ", mSharedPreferences=" + mSharedPreferences
                + ", mInstanceId=" + mInstanceId + ", mRows=" + mRows + ", mTime=" + mTime + '}';
    }

    /**
     * Captures the current instant into mTime; it is only called from the constructor, so later
     * loads keep this instant as their start reference.
     */
    private void setTime() {
        Calendar now = Calendar.getInstance();
        long nowInMillis = now.getTimeInMillis();
        mTime.set(nowInMillis);
    }
}
