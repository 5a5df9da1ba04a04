/*
 * Supplies date helpers for agenda tests: UTC parsing of timestamp strings, fixed instants around
 * August 2012, a Time set to the current clock, and a printer for event day ranges.
 */
package com.evvefen.android.agenda.util;

import android.text.format.Time;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.calendar.model.Event;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class TestUtils {
    /**
     * Set once to the current time in the constructor. getTime hands out this same mutable object.
     */
    final Time mTime = new Time();

    public final long EPOCH;
    public final long FIRST_AUGUST_MIDNIGHT;
    public final long FIFTH_AUGUST_MIDNIGHT;
    public final long EIGHTH_AUGUST_MIDNIGHT;
    public final long TENTH_AUGUST_MIDNIGHT;
    public final long EIGHTEENTH_AUGUST_MIDNIGHT;

    public Time getTime() {
        return mTime;
    }

    public TestUtils() throws ParseException {
        super();
        mTime.set(System.currentTimeMillis());
        EPOCH = 0;
        FIRST_AUGUST_MIDNIGHT = TestUtils.parseDate("2012-08-01T00:00:00Z").getTime();
        // Each constant is the UTC millis of the string shown. For example, FIFTH_AUGUST_MIDNIGHT
        // is 2012-08-06T00:00Z, the midnight that ends 5 August.
        FIFTH_AUGUST_MIDNIGHT = TestUtils.parseDate("2012-08-06T00:00:00Z").getTime();
        EIGHTH_AUGUST_MIDNIGHT = TestUtils.parseDate("2012-08-09T00:00:00Z").getTime();
        TENTH_AUGUST_MIDNIGHT = TestUtils.parseDate("2012-08-11T00:00:00Z").getTime();
        EIGHTEENTH_AUGUST_MIDNIGHT = TestUtils.parseDate("2012-08-19T00:00:00Z").getTime();
    }

    public static Date parseDate(String date) throws ParseException {
        // The quoted 'Z' is matched as a literal, and the zone comes from setTimeZone, here zero
        // offset. A new formatter is built on each call.
        DateFormat inputDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        inputDateFormatter.setTimeZone(TimeZone.getTimeZone("Etc/GMT+0"));
        return inputDateFormatter.parse(date);
    }

    public static Date parseDate(String date, TimeZone tz) throws ParseException {
        // Under a zone two hours ahead of UTC, "2012-08-01T00:00:00Z" parses to 2012-07-31T22:00Z,
        // because the trailing Z is only a literal.
        DateFormat inputDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        inputDateFormatter.setTimeZone(tz);
        return inputDateFormatter.parse(date);
    }

    public static void debugRows(List<DateRow> dateRows) {
        for (DateRow dateRow : dateRows) {
            // Each row is cast to Event, so a row of any other type throws ClassCastException.
            System.out.println(dateRow.description + ": " + ((Event) dateRow).startDay + "," + ((Event) dateRow).endDay);
        }
    }
}
