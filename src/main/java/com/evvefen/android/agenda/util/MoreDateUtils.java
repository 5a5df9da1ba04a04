/*
 * Static date helpers for the agenda formatters: near-epoch checks, local midnight tests,
 * today-or-tomorrow detection, truncation to UTC midnight and English day-of-month suffixes. Each
 * method builds its own Time or Calendar, so no state is shared between calls.
 */
package com.evvefen.android.agenda.util;

import android.text.format.DateUtils;
import android.text.format.Time;

import java.util.Calendar;
import java.util.TimeZone;

public class MoreDateUtils {

    private static final String TAG = MoreDateUtils.class.getSimpleName();

    /**
     * True for any value under one day after the epoch, negatives included; EventFormatter treats
     * such dates as having no date or time.
     */
    public static boolean isNearEpoch(long time) {
        return time < DateUtils.DAY_IN_MILLIS;
    }

    public static boolean isMidnight(long timeInMillis) {
        return MoreDateUtils.isMidnight(timeInMillis, false);
    }

    /**
     * Reads the fields in the device's default zone, unlike EventFormatter.isMidnight, which reads
     * them in UTC.
     */
    public static boolean isMidnight(long timeInMillis, boolean ignoreDst) {
        Time midnight = new Time();
        midnight.hour = 0;
        midnight.minute = 0;
        midnight.second = 0;

        Time timeInMillisTime = new Time();
        timeInMillisTime.set(timeInMillis);
        if (ignoreDst)
            timeInMillisTime.normalize(true);

        return (midnight.hour == timeInMillisTime.hour)
                && (midnight.second == timeInMillisTime.second)
                && (midnight.minute == timeInMillisTime.minute);

    }

    public static boolean isTodayTomorrow(long time) {

        boolean isTodayTomorrow = false;
        if (DateUtils.isToday(time)) {
            isTodayTomorrow = true;
        } else {
            Time timeToday = new Time();
            timeToday.set(time);
            // Stepping back one day turns tomorrow into today, e.g. tomorrow at 10:00 becomes
            // today at 10:00 and passes isToday; normalize rolls monthDay 0 back to the previous
            // month's last day.
            timeToday.monthDay -= 1;
            // normalize to today
            timeToday.normalize(true);
            long todayInMillis = timeToday.toMillis(true);

            isTodayTomorrow = DateUtils.isToday(todayInMillis);
        }

        return isTodayTomorrow;
    }

    public static long toMidnight(long time) {
        return toMidnight(time, false);
    }

    public static long toMidnight(long time, boolean normalize) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // The calendar is put into UTC before the fields are cleared, so the result is 00:00 UTC
        // of the UTC date, e.g. 15:30 UTC becomes 00:00 UTC that day.
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    public static String getDayOfMonthSuffix(final int n) {
        if (n < 1 || n > 31) {
            throw new IllegalArgumentException("illegal day of month: " + n);
        }
        // Eleventh to thirteenth take "th"; otherwise the last digit decides, e.g. 21 gives "st",
        // 22 "nd", 23 "rd", 24 "th".
        if (n >= 11 && n <= 13) {
            return "th";
        }
        switch (n % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }

    }
}
