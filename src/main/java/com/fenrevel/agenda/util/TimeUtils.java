/*
 * Formats millisecond differences into countdown text made of a number followed by a unit
 * abbreviation from string resources. Units are fixed spans: a year is 52 weeks (31449600000 ms),
 * a month a twelfth of that (2620800000 ms), then week, day, hour, minute and second. getCountdown
 * joins the largest fitting unit for a difference with, optionally, the largest fitting unit for
 * getRemainder's leftover. An instance needs a Context to read the resource strings.
 */
package com.fenrevel.agenda.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.Time;

import com.fenrevel.agenda.R;

public class TimeUtils {
	/**
	 * Unit codes run from largest to smallest; getCountdownString compares granularity against
	 * HOUR, MINUTE and SECOND, so a higher code allows finer units.
	 */
	public static final int YEAR = 0;
	public static final int MONTH = 1;
	public static final int WEEK = 2;
	public static final int DAY = 3;
	public static final int HOUR = 4;
	public static final int MINUTE = 5;
	public static final int SECOND = 6;

	public static final int INDEX_ABBREVIATION = 0;
	public static final int INDEX_FULL = 1;
	public static final int INDEX_PLURAL = 2;

	/**
	 * Rows follow the unit codes YEAR to SECOND; columns follow the INDEX constants.
	 */
	public static int[][] TIME_UNIT_STRING_RESOURCES = { { R.string.year_abbreviation, R.string.year, R.string.year_plural },
		{ R.string.month_abbreviation, R.string.month, R.string.month_plural }, { R.string.week_abbreviation, R.string.week, R.string.week_plural },
		{ R.string.day_abbreviation, R.string.day, R.string.day_plural }, { R.string.hour_abbreviation, R.string.hour, R.string.hour_plural },
		{ R.string.minute_abbreviation, R.string.minute, R.string.minute_plural },
		{ R.string.second_abbreviation, R.string.second, R.string.second_plural }};

	/**
	 * Takes the leftover after the largest unit that is strictly exceeded, e.g. 90000 ms exceeds a
	 * minute and leaves 30000; at or below one minute it returns the sub-second part, so exactly
	 * 60000 yields 0.
	 */
	public static long getRemainder(long millisUntilTime) {
		long remainder = 0l;
		if (millisUntilTime > 31449600000l) {
			remainder = millisUntilTime % 31449600000l;
		} else if (millisUntilTime > 2620800000l) {
			remainder = millisUntilTime % 2620800000l;
		} else if (millisUntilTime > 604800000l) {
			remainder = millisUntilTime % 604800000l;
		} else if (millisUntilTime > 86400000l) {
			remainder = millisUntilTime % 86400000l;
		} else if (millisUntilTime > 3600000) {
			remainder = millisUntilTime % 3600000;
		} else if (millisUntilTime > 60000) {
			remainder = millisUntilTime % 60000;
		} else {
			remainder = millisUntilTime % 1000;
		}
		return remainder;
	}

	/**
	 * Computes the difference between two dates in milliseconds
	 *
	 * @param then
	 *            the later date
	 * @param now
	 *            the earlier date
	 * @return then minus now, negative if now is after then
	 */
	public static long getDifference(long then, long now) {
		return then - now;
	}

	SharedPreferences mSharedPreferences;
	Context mContext;

	/**
	 * Creates a new TimeUtils object
	 */
	public TimeUtils(SharedPreferences sharedPreferences, Context context) {
		mSharedPreferences = sharedPreferences;
		mContext = context;
	}

	/**
	 * With difference 90000, both granularities SECOND and showRemainder true, the result is " (1"
	 * + minute abbreviation + "30" + second abbreviation + ")"; an empty major part yields an
	 * empty string with no parentheses.
	 */
	public String getCountdown(long difference, boolean showRemainder, int highestGranularity, int lowestGranularity) {
		StringBuilder sb = new StringBuilder();

		String major = getCountdownString(difference, highestGranularity);

		if (!TextUtils.isEmpty(major)) {
			sb.append(" (");
			sb.append(major);
			if (showRemainder) {
				String minor = getCountdownString(TimeUtils.getRemainder(difference), lowestGranularity);
				sb.append(minor);
			}
			sb.append(")");
		}

		return sb.toString();
	}

	/**
	 * Returns only the abbreviation column, falling back to the seconds abbreviation for unknown
	 * unit codes.
	 */
	private String getTimeUnitString(int unit, int value) {
		String result;
		switch (unit) {
		case YEAR:
			result = mContext.getString(TIME_UNIT_STRING_RESOURCES[0][INDEX_ABBREVIATION]);
			break;
		case MONTH:
			result = mContext.getString(TIME_UNIT_STRING_RESOURCES[1][INDEX_ABBREVIATION]);
			break;
		case WEEK:
			result = mContext.getString(TIME_UNIT_STRING_RESOURCES[2][INDEX_ABBREVIATION]);
			break;
		case DAY:
			result = mContext.getString(TIME_UNIT_STRING_RESOURCES[3][INDEX_ABBREVIATION]);
			break;
		case HOUR:
			result = mContext.getString(TIME_UNIT_STRING_RESOURCES[4][INDEX_ABBREVIATION]);
			break;
		case MINUTE:
			result = mContext.getString(TIME_UNIT_STRING_RESOURCES[5][INDEX_ABBREVIATION]);
			break;
		case SECOND:
			result = mContext.getString(TIME_UNIT_STRING_RESOURCES[6][INDEX_ABBREVIATION]);
			break;
		default:
			result = mContext.getString(TIME_UNIT_STRING_RESOURCES[6][INDEX_ABBREVIATION]);
			break;
		}
		return result;
	}

	/**
	 * Translates a given time difference in milliseconds into a human readable format
	 *
	 * @param difference
	 *            the difference in milliseconds
	 * @param granularity
	 *            the smallest unit below a day that may be used
	 *
	 * @return an empty string if no allowed unit fits, otherwise the amount in the largest unit that fits
	 */
	public String getCountdownString(long difference, int granularity) {
		String result = "";
		long value = 0;
		int unit = SECOND;
		// Day and larger units ignore granularity; e.g. 5400000 ms gives 1 hour when granularity
		// is HOUR or finer, but an empty string when granularity is DAY.
		if (difference >= 31449600000l) {
			value = difference / 31449600000l;
			unit = YEAR;
		} else if (difference >= 2620800000l) {
			value = difference / 2620800000l;
			unit = MONTH;
		} else if (difference >= 604800000l) {
			value = difference / 604800000l;
			unit = WEEK;
		} else if (difference >= 86400000l) {
			value = difference / 86400000l;
			unit = DAY;
		} else if (difference >= 3600000 && granularity >= HOUR) {
			value = difference / 3600000;
			unit = HOUR;
		} else if (difference >= 60000 && granularity >= MINUTE) {
			value = difference / 60000;
			unit = MINUTE;
		} else if (difference >= 1000 && granularity >= SECOND) {
			value = difference / 1000;
			unit = SECOND;
		} else {
			return result;
		}
		// The number and the abbreviation are joined with no space.
		result = String.valueOf(value).concat(getTimeUnitString(unit, (int) value));
		return result;
	}

	/**
	 * Moves to 00:00:00 of the next local day; toMillis normalizes a monthDay past the month's
	 * end, and true makes it work out DST itself rather than use the isDst field.
	 */
	public static long getMidnightTonight() {
		Time t = new Time();
		t.set(System.currentTimeMillis());
		t.hour = 0;
		t.second = 0;
		t.minute = 0;
		t.monthDay++;
		return t.toMillis(true);
	}

	/**
	 * Returns 00:00:00 of the current local day, with the same DST handling as getMidnightTonight.
	 */
	public static long getMidnightYesterday() {
		Time t = new Time();
		t.set(System.currentTimeMillis());
		t.hour = 0;
		t.second = 0;
		t.minute = 0;
		return t.toMillis(true);
	}
}
