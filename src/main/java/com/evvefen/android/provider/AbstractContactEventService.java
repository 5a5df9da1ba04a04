/*
 * Gives contact date services their shared parts: the context, the preferences, a fixed "now" and
 * helpers on date strings. A subclass parses a stored date with parseAnniversaryDate, finds its
 * next occurrence from the captured day with getNextAnniversary, and keeps a normalized date with
 * finalizeEventValue. Because now is taken once, one service instance counts every row from the
 * same day.
 */
package com.evvefen.android.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;

import com.evvefen.android.domain.DateRow;

import java.util.List;

/**
 * Base of the services that list dates stored on contacts. It reads a contact event date and finds
 * its next yearly occurrence.
 */
public abstract class AbstractContactEventService {

  private Context mContext;
  private SharedPreferences mSharedPreferences;

  /**
   * Now, as set when the service is built. The next anniversary is counted from its day.
   */
  protected Time mTime;

  public AbstractContactEventService(Context context, SharedPreferences sharedPreferences) {
    mContext = context;
    mSharedPreferences = sharedPreferences;
    mTime = new Time();
    // Captured once here, so a service kept across midnight still counts from the day it was
    // built.
    mTime.set(System.currentTimeMillis());
  }

  /**
   * The rows whose next anniversary falls from startTime up to, not including, endTime.
   */
  public abstract List<DateRow> getEvents(long startTime, long endTime);

  public Context getContext() {
    return mContext;
  }

  public SharedPreferences getSharedPreferences() {
    return mSharedPreferences;
  }

  /**
   * Parses a contact event date. "--MM-DD" carries no year and gives year 0; anything else is read
   * as RFC 3339, such as "1982-11-11" or "1982-11-11T00:00:00.000Z". Returns null when the value
   * cannot be parsed.
   */
  protected Time parseAnniversaryDate(String value) {
    Time time = new Time();
    try {
      if (value.startsWith("--")) {
        // Characters 2 to 3 are the month and 5 to 6 the day; Time months start at 0, so "--11-11"
        // gives day 11, month 10, year 0.
        time.set(Integer.parseInt(value.substring(5, 7)), Integer.parseInt(value.substring(2, 4)) - 1, 0);
      } else {
        time.parse3339(value);
      }
    } catch (Exception e) {
      return null;
    }
    return time;
  }

  /**
   * The anniversary's month and day at local midnight: this year when that day is today or later,
   * otherwise next year.
   */
  protected Time getNextAnniversary(Time anniversary) {
    Time next = new Time();
    next.set(anniversary.monthDay, anniversary.month, mTime.year);
    // With today 5 March, an anniversary on 1 March moves to next year while one on 5 March stays
    // this year.
    if (anniversary.month < mTime.month
        || (anniversary.month == mTime.month && anniversary.monthDay < mTime.monthDay)) {
      next.year++;
    }
    return next;
  }

  /**
   * The event date a row keeps for counting years: the parsed date as an RFC 3339 date, or the
   * stored value unchanged when it did not parse (time is null) or has no year.
   */
  protected String finalizeEventValue(Time time, String value) {
    if (time == null || time.year == 0) {
      return value;
    }
    // The argument true formats a date-only value such as "1982-11-11".
    return time.format3339(true);
  }

}
