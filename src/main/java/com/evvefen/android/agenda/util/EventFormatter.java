/*
 * Builds the time and label text shown for agenda rows (calendar events, tasks, contact birthdays
 * and anniversaries) from preferences read once at construction. getRowTime picks a path from the
 * row type and, for events, the duration type, then dispatches to abstract hooks that subclasses
 * implement, often with help from the protected helpers here. Most paths end in
 * formatDateRangeWithDateUtils, which chooses start-only, full-range or end-only text and, on API
 * 9 and above, formats in the home timezone when that preference is on. Every DateUtils range call
 * shares one StringBuilder and Formatter pair, so calls on one instance share that buffer.
 */
package com.evvefen.android.agenda.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.evvefen.android.agenda.R;
import com.evvefen.android.agenda.preference.TextFormatPreferenceSet;
import com.evvefen.android.domain.AbstractContactData;
import com.evvefen.android.domain.DateRow;
import com.evvefen.android.domain.RowType;
import com.evvefen.android.domain.UserAnniversary;
import com.evvefen.android.preference.TextFormat;
import com.evvefen.android.provider.calendar.model.Event;
import com.evvefen.android.provider.task.Task;
import com.evvefen.android.provider.task.TaskProvider;
import com.evvefen.android.provider.task.impl.AstridTask;
import com.evvefen.android.provider.task.impl.PocketInformantTask;
import com.fenrevel.agenda.util.TimeUtils;

import java.util.Formatter;
import java.util.Locale;

public abstract class EventFormatter {

    protected static final String TAG = "AWformatter";

    private static final boolean LOG = false;

    /**
     * Set to the construction time and never advanced afterwards, so getDuration measures against
     * when the formatter was built, not the current moment.
     */
    protected Time mTime;

    /**
     * Selects FORMAT_24HOUR or FORMAT_12HOUR in getRowTime, and the kk:mm or h:mmaa pattern in the
     * pre-API 9 multi-day path of getStandardTime.
     */
    public boolean m24HourTime;

    protected boolean mShowLocation;

    protected boolean mUseCalendarColorForText;

    protected boolean mAstridOldVersion;

    private Context mContext;
    private SharedPreferences mPreferences;

    TimeUtils timeUtils;

    /**
     * Defaults to the device's current timezone when no preference is stored; only read on API 9
     * and above and only when mUseHomeTz is true.
     */
    protected String mHomeTz;

    /**
     * Output buffer for mFormatter; formatDateRangeWithDateUtils empties it before each use
     * because the Formatter appends rather than overwrites.
     */
    private StringBuilder mStringBuilder;
    private Formatter mFormatter;

    private String mToday, mTomorrow;
    protected String mMultidayEndText, mBirthdayText, mAnniversaryText, mAnniversaryFormat;
    protected boolean useTodayTomorrow, mUseHomeTz;

    public EventFormatter(Context context, SharedPreferences preferences) {
        mContext = context;
        mPreferences = preferences;
        // Runs after mContext and mPreferences are assigned because it reads both; every
        // preference value is therefore fixed for the life of this instance.
        initPreferences();

        mTime = new Time();
        mTime.set(System.currentTimeMillis());
        timeUtils = new TimeUtils(mPreferences, mContext);

        // for dateUtils
        mStringBuilder = new StringBuilder(50);
        // The locale is captured once here, so a locale change later does not affect this
        // formatter's range output.
        mFormatter = new Formatter(mStringBuilder, Locale.getDefault());
    }

    /**
     * With a full countdown the difference is taken from the current instant; otherwise it is
     * taken from TimeUtils.getMidnightYesterday(), giving a day-based count. TimeUtils then
     * renders the difference.
     */
    protected String getCountdown(long date, boolean useFullCountdown,
                                  int indicatorLength, int topUnits) {
        long difference;
        if (useFullCountdown) {
            difference = TimeUtils.getDifference(date, System.currentTimeMillis());
        } else {
            difference = TimeUtils.getDifference(date,
                    TimeUtils.getMidnightYesterday());
        }
        return timeUtils
                .getCountdown(difference, useFullCountdown, indicatorLength,
                        topUnits);
    }

    protected Context getContext() {
        return mContext;
    }

    @SuppressWarnings("deprecation")
    protected void initPreferences()
    {
        // Each key is a string resource; missing booleans default to false, except
        // useTodayTomorrow, which defaults to true.
        mShowLocation = mPreferences.getBoolean(mContext.getResources().getString(R.string.location_uri), false);
        m24HourTime = mPreferences.getBoolean(mContext.getResources().getString(R.string.time_format_24_uri), false);
        mUseCalendarColorForText = mPreferences.getBoolean(mContext.getResources().getString(R.string.use_calendar_colour_uri), false);
        mAstridOldVersion = mPreferences.getBoolean(mContext.getResources().getString(R.string.astrid_old_version_uri), false);

        useTodayTomorrow = mPreferences.getBoolean(mContext.getString(R.string.use_today_string_uri),true);
        mUseHomeTz = mPreferences.getBoolean(mContext.getString(R.string.use_home_timezone_uri),false);
        mHomeTz = mPreferences.getString(mContext.getString(R.string.home_timezone_uri),Time.getCurrentTimezone());

        mToday = mPreferences.getString(mContext.getString(R.string.today_string_uri),mContext.getString(R.string.today_string_default));
        mTomorrow = mPreferences.getString(mContext.getString(R.string.tomorrow_string_uri),mContext.getString(R.string.tomorrow_string_default));
        mMultidayEndText = mPreferences.getString(mContext.getString(R.string.multi_day_last_day_text_uri),mContext.getString(R.string.multi_day_last_day_text_default));
    }

    protected SharedPreferences getPreferences() {
        return mPreferences;
    }

    /**
     * Only EVENT rows can yield text; a null or whitespace-only location gives an empty string,
     * while a non-blank one is returned untrimmed.
     */
    protected CharSequence getLocation(DateRow row) {
        String location = "";

        if (row.type == RowType.EVENT) {
            Event event = ((Event) row);
            // check for null in initial load, then just blank
            if (event.location != null && !event.location.trim().equals(""))
                location = event.location;
        }

        return location;

    }

    /**
     * The age or year count is the difference between the row date and the parsed contact
     * eventDate, divided by DateUtils.YEAR_IN_MILLIS with integer truncation. Dates within a day
     * of the epoch skip this, and any parse or cast failure is logged and leaves the count empty,
     * so the formatted text is still built.
     */
    protected SpannableStringBuilder getAnnualPrefixSuffix(DateRow row, String providerPrefix) {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        String yearDiffStr = "";
        try {
            if (!MoreDateUtils.isNearEpoch(row.date)) {
                Time birthdayTime = new Time();
                birthdayTime.parse3339(((AbstractContactData) row).eventDate);
                yearDiffStr = String.valueOf(TimeUtils.getDifference(row.date,
                        birthdayTime.toMillis(true)) / DateUtils.YEAR_IN_MILLIS);
            }
        } catch (Exception e) {
            Log.d(TAG, "could not parse birthday when formatting:");
        }

        String displayStr = "";
        if (row.type == RowType.BIRTHDAY) {
            // Each row type reads its own preference key with a default format; rows of any other
            // type return an empty builder.
            TextFormat textFormat = new TextFormat("(%a)", mContext.getString(R.string.birthday_text_default), "");
            displayStr = TextFormatPreferenceSet.buildFormattedString(mPreferences, textFormat, "birthday_text_format", yearDiffStr, providerPrefix);
        } else if (row.type == RowType.ANNIVERSARY) {
            TextFormat textFormat = new TextFormat("(%a)", mContext.getString(R.string.anniversary_text_default), "");
            displayStr = TextFormatPreferenceSet.buildFormattedString(mPreferences, textFormat, "anniversary_text_format", yearDiffStr, providerPrefix);
        } else if (row.type == RowType.USER_ANNIVERSARY) {
            // Custom anniversaries use the row's own anniversaryType as the default text, and any
            // %c left in the result is then replaced with that same type.
            String anniversaryType = ((UserAnniversary) row).anniversaryType;
            TextFormat textFormat = new TextFormat("(%a)", ((UserAnniversary) row).anniversaryType, "");
            displayStr = TextFormatPreferenceSet.buildFormattedString(mPreferences, textFormat, "custom_anniversary_text_format", yearDiffStr, providerPrefix).replace("%c", anniversaryType);
        }
        sb.append(displayStr);

        return sb;
    }


    /**
     * True only when the time is exactly 00:00:00 in UTC and equals the UTC midnight of now; for
     * example a task at 00:00 UTC on the same UTC day as now passes, one at 00:00 UTC the next day
     * does not.
     */
    protected boolean isMidnightTodayTask(long timeInMillis, long now) {

        // check and see if it's midnight
        boolean ret = isMidnight(timeInMillis, true);
        // then see if it's today
        if (ret) {
            long todayInMillis = MoreDateUtils.toMidnight(now, false);
            ret = (todayInMillis == timeInMillis);
        }

        return ret;

    }

    /**
     * The midnight Time only supplies zero fields for comparison; the test is whether hour, minute
     * and second of millis, read in UTC, are all zero.
     */
    public static boolean isMidnight(long millis, boolean ignoreDst) {
        Time midnight = new Time();
        midnight.hour = 0;
        midnight.minute = 0;
        midnight.second = 0;
        midnight.normalize(false);

        Time timeInMillis = new Time();
        // always use UTC for contacts and tasks
        timeInMillis.switchTimezone("UTC");
        // The timezone is switched before set so the fields are computed as UTC wall-clock values.
        timeInMillis.set(millis);
        if (ignoreDst)
            timeInMillis.normalize(true);

        return (midnight.hour == timeInMillis.hour)
                && (midnight.second == timeInMillis.second)
                && (midnight.minute == timeInMillis.minute);
    }

    /**
     * Any day other than today, not just tomorrow, gets the tomorrow label.
     */
    protected String getTodayTomorrow(long now) {
        return DateUtils.isToday(now) ? mToday : mTomorrow;
    }

    /**
     * For a start after mTime the result is whole days between start and end; otherwise it counts
     * days from mTime to end plus one, e.g. an end 2.5 days away gives 2 + 1 = "3 more days", and
     * one or fewer days gives an empty string.
     */
    private String getDuration(long start, long end) {

        String duration = "";

        if (start > mTime.toMillis(true)) {
            duration = (((end - start) / DateUtils.DAY_IN_MILLIS)) + " days";
        } else {
            int daysEnd = (int) ((end - mTime.toMillis(true)) / DateUtils.DAY_IN_MILLIS);
            daysEnd++;

            if (daysEnd > 1)
                duration = daysEnd + " more days";
        }

        return duration;
    }

    protected CharSequence getTaskTime(Task row, int flags) {

        String timeString = "";
        Time outdatedTime = new Time();

        // For Astrid, a near-epoch date or a date that lands on local midnight after adding one
        // second marks the task as possibly timeless when the old-version preference is on, and
        // such tasks show no time.
        if (row.taskProvider == TaskProvider.ASTRID) {
            // hours/mins aren't set on Astrid tasks with no start/due time
            // add one second to account for clock rounding

            outdatedTime.set(row.date + 1000);
            boolean noTimeMaybe = false;
            if (mAstridOldVersion &&
                    (MoreDateUtils.isNearEpoch(row.date) ||
                            MoreDateUtils.isMidnight(outdatedTime.toMillis(false)))) {
                noTimeMaybe = true;
            }

            // A time is shown when the old-version preference is on or AstridTask.hasDueTime
            // accepts the date, and the task was not marked timeless above.
            if ((mAstridOldVersion || AstridTask.hasDueTime(row.date)) && !noTimeMaybe) {
                if (!noTimeMaybe)
                    outdatedTime.set(row.date);

                timeString = formatDateRangeWithDateUtils(row.date, row.date, false, flags,
                        outdatedTime.timezone, true, true);
            }
        } else if (row.taskProvider == TaskProvider.POCKET_INFORMANT) {
            // Pocket Informant tasks carry an explicit hasTime flag, so no midnight guessing is
            // needed.
            if (((PocketInformantTask)row).hasTime) {
                timeString = formatDateRangeWithDateUtils(row.date, row.date, false, flags,
                        outdatedTime.timezone, true, true);
            }
        } else if (showTaskTime(row.taskProvider)) {
            // Other providers show a time only if showTaskTime allows it, the date is not within a
            // day of the epoch, and it does not fall on local midnight.
            if (!MoreDateUtils.isNearEpoch(row.date)) {
                outdatedTime.set(row.date);
                if (!MoreDateUtils.isMidnight(outdatedTime.toMillis(false))) {
                    timeString = formatDateRangeWithDateUtils(row.date, row.date, false, flags,
                            outdatedTime.timezone, true, true);
                }
            }
        }

        return timeString;
    }

    /**
     * Shows nothing unless showStart; showEndTime doubles as the end-time preference, so the end
     * appears exactly when showEndTime is true.
     */
    protected CharSequence getAllDayDurationZeroTime(DateRow row, int flags, boolean showStart,
            boolean showEndTime) {
        String timeString = "";
        if (showStart) {
            Time outdatedTime = new Time();
            outdatedTime.set(row.date);
            timeString = formatDateRangeWithDateUtils(row.date, ((Event) row).endDate,
                    showEndTime, flags, outdatedTime.timezone, true, true);
        }
        return timeString;
    }

    /**
     * Below API 9, events spanning several days are built by hand with DateFormat patterns. For
     * example showStart and showEndTime true with the preference off gives only the start time;
     * showStart false with showEndTime true gives mMultidayEndText followed by the end time.
     * Everything else goes through formatDateRangeWithDateUtils.
     */
    protected CharSequence getStandardTime(Event row, int flags, boolean showStart,
            boolean showEndTime, boolean showEndTimePref) {

        String timeString = "";
        if (showStart || showEndTime) {
            Time outdatedTimeStart = new Time();
            outdatedTimeStart.set(row.date);
            long startMillis = outdatedTimeStart.toMillis(false);

            Time outdatedTimeEnd = new Time();
            outdatedTimeEnd.set(row.endDate);
            long endMillis = outdatedTimeEnd.toMillis(false);

            if (row.startDay < row.endDay && Build.VERSION.SDK_INT < 9) {
                String format;
                if (m24HourTime)
                    format = "kk:mm";
                else
                    format = "h:mmaa";

                String startString = "", endString = "";
                StringBuilder sb = new StringBuilder();

                if (showStart)
                    startString = DateFormat.format(format, startMillis).toString();

                if (showEndTime)
                    endString = DateFormat.format(format, endMillis).toString();

                sb.append(startString);

                if (showEndTime && showEndTimePref & showStart)
                    sb.append(" - ");

                // the user wants to show end time
                // or (they have null start time and want the end time)
                if ((showEndTime && showEndTimePref) || (showEndTime && !showStart))
                    sb.append(mMultidayEndText + endString);

                timeString = sb.toString();
            } else {
                timeString = formatDateRangeWithDateUtils(startMillis, endMillis,
                        showEndTimePref, flags, outdatedTimeStart.timezone, showStart, showEndTime);
            }
        }

        return timeString;
    }

    /**
     * Produces the start time, then, when the preference and showEndTime allow it, a space, the
     * end label, the end date in the given format, the divider and the end time.
     */
    protected CharSequence getMultiDayDiffTime(DateRow row, int flags, String format,
                                               String lastDayDateTimeDivider, boolean showEndTimePref, boolean showStart,
                                               boolean showEndTime) {
        String timeString = "";

        if (showStart || showEndTime) {
            Event event = ((Event) row);
            StringBuilder sb = new StringBuilder();
            if (showStart)
                sb.append(getFormattedTime(event.date, flags));

            if (showEndTimePref && showEndTime) {
                sb.append(" " + mMultidayEndText);
                sb.append(DateFormat.format(format, event.endDate).toString());
                sb.append(lastDayDateTimeDivider);
                sb.append(getFormattedTime(event.endDate, flags));
            }
            timeString = sb.toString();
        }

        return timeString;
    }

    /**
     * Listed providers show a time; every other provider, including any not named, falls to the
     * default and shows none.
     */
    protected boolean showTaskTime(TaskProvider provider) {
        boolean showTime;
        switch (provider) {
            case SSI_GTASK:
            case DATO_GTASK:
            case GOT_TO_DO:
            case GTO:
            case CALENGOO:
            case ULTIMATE_TODO:
            case DTG_GTD:
            case ULTIMATE_TODO_TAB:
            case DUE_TODAY:
            case SPRINGPAD:
            case POCKET_INFORMANT:
            case ASTRID_3:
            case ASTRID:
                showTime = true;
                break;
            case TASK_SYNC:
            case TEAM_TASKS:
            case TEAM_TASKS_PAID:
            case TOUCHDOWN:
            case TOUCHDOWN_2:
            case TOUCHDOWN_TAB:
            case NOTEPAD:
            case NOTEPAD_DONATE:
            default:
                showTime = false;
                break;
        }

        return showTime;
    }

    /**
     * Flags always include FORMAT_SHOW_TIME plus exactly one of the 24-hour or 12-hour flags. Rows
     * that are neither events nor tasks, and events with an unlisted duration type, get an empty
     * string.
     */
    public CharSequence getRowTime(DateRow row, boolean showStart, boolean showEndTime) {
        CharSequence timeString;
        int flags = DateUtils.FORMAT_SHOW_TIME;
        if (m24HourTime)
            flags |= DateUtils.FORMAT_24HOUR;
        else
            flags |= DateUtils.FORMAT_12HOUR;

        if (row.type == RowType.EVENT) {
            switch (((Event) row).durationType) {
                case STANDARD:
                    timeString = getStandardTime(((Event) row), flags, showStart, showEndTime);
                    break;
                case ALL_DAY_DURATION_ONE:
                    timeString = getAllDayTime(row, flags);
                    break;
                case ALL_DAY_DURATION_ZERO:
                    timeString = getAllDayDurationZeroTime(row, flags);
                    break;
                case ALL_DAY_DURATION_MULTI:
                    timeString = getAllDayDurationMultiTime(row);
                    break;
                case DURATION_MULTI_DIFF_TIME:
                    timeString = getMultiDayDiffTime(row, flags, showStart, showEndTime);
                    break;
                default:
                    timeString = "";
                    break;
            }
        } else if (row.type == RowType.TASK) {
            timeString = getTaskTime((Task) row, flags);
        } else
            timeString = "";

        return timeString;

    }

    protected abstract CharSequence getAllDayTime(DateRow row, int flags);

    protected abstract CharSequence getAllDayDurationMultiTime(DateRow row);

    protected abstract CharSequence getAllDayDurationZeroTime(DateRow row, int flags);

    protected abstract CharSequence getMultiDayDiffTime(DateRow row, int flags, boolean showStart,
            boolean showEndTime);

    protected abstract CharSequence getStandardTime(Event row, int flags, boolean showStart,
            boolean showEndTime);

    public abstract Spannable createRowTimeDescription(DateRow row, long now,
            boolean showStartTimePref, boolean showEndTimePref);

    /**
     * The format argument is a set of DateUtils flag bits, not a pattern string.
     */
    protected String getFormattedTime(long timeInMillis, int format) {
        return DateUtils.formatDateTime(mContext, timeInMillis, format);
    }

    /**
     * Start plus end preference and showEndTime gives a full range, start alone gives the start
     * time, a missing start with showEndTime gives mMultidayEndText plus the end time, and neither
     * gives an empty string. Each path makes at most one range call, so clearing the buffer once
     * here is enough.
     */
    public String formatDateRangeWithDateUtils(long date1, long date2,
            boolean showEndTimePref, int flags, String tz, boolean showStart, boolean showEndTime) {
        String ret;

        mStringBuilder.setLength(0);
        if (showStart) {
            if (showEndTimePref && showEndTime) {
                ret = getFullTime(date1, date2, flags, tz);
            } else {
                ret = getStartTime(date1, flags, tz);
            }

        } else if (showEndTime) { // !hasStart
            ret = mMultidayEndText + getEndTime(date2, flags, tz);
        } else { // !hasStart && !hasEndTime
            ret = "";
        }

        return ret;
    }

    public String formatDateRangeWithFormatString(Event event, String format,
            boolean showEndTime) {
        String result = "";
        long date1 = event.date;
        long date2 = event.endDate;

        // Rows flagged for offset use their stored all-day begin and end instead of the raw dates.
        if (event.shouldOffset()) {
            date1 = event.mBeginAllDayOffset;
            date2 = event.mEndAllDayOffset;
        }

        if (showEndTime) {
            Time t1 = new Time();
            t1.set(date2);

            // an end at exactly midnight belongs to the previous day
            if ((t1.hour | t1.minute | t1.second) == 0) {
                --t1.monthDay;
                t1.normalize(true);
            }

            result = DateFormat.format(format, date1).toString() + " - "
                    + DateFormat.format(format, t1.toMillis(true)).toString();
        } else {
            result = DateFormat.format(format, date1).toString();
        }

        return result;
    }

    /**
     * The home timezone overrides the passed zone only when enabled; below API 9 the device zone
     * is used whatever is passed.
     */
    private String getStartTime(long date1, int flags, String tz) {
        String time = "";

        if (Build.VERSION.SDK_INT >= 9) {
            if (mUseHomeTz)
                time = DateUtils.formatDateRange(mContext, mFormatter, date1, date1, flags, mHomeTz).toString();
            else
                time = DateUtils.formatDateRange(mContext, mFormatter, date1, date1, flags, tz).toString();
        } else { // NB: no timezone here
            time = DateUtils.formatDateTime(mContext, date1, flags);
        }

        return time;
    }

    private String getEndTime(long date1, int flags, String tz) {
        String time = "";

        if (Build.VERSION.SDK_INT >= 9) {
            if (mUseHomeTz)
                time = DateUtils.formatDateRange(mContext, mFormatter, date1, date1, flags, mHomeTz).toString();
            else
                time = DateUtils.formatDateRange(mContext, mFormatter, date1, date1, flags, tz).toString();
        } else { // NB: no timezone here
            time = DateUtils.formatDateTime(mContext, date1, flags);
        }

        return time;
    }

    /**
     * Below API 9 the range is formatted without the shared Formatter, so mStringBuilder is not
     * written on that path.
     */
    private String getFullTime(long date1, long date2, int flags, String tz) {
        String time = "";
        if (Build.VERSION.SDK_INT >= 9) {
            if (mUseHomeTz)
                time = DateUtils.formatDateRange(mContext, mFormatter, date1, date2, flags, mHomeTz).toString();
            else
                time = DateUtils.formatDateRange(mContext, mFormatter, date1, date2, flags, tz).toString();
        } else {
            time = DateUtils.formatDateRange(mContext, date1, date2, flags);
        }
        return time;
    }

}
