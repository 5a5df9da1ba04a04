/*
 * Formats the header shown above each day of the agenda and the time text of each row.
 * getDayRowHeader turns a Julian day into millis, then builds either a today/tomorrow label or a
 * date from the row header pattern, optionally followed by a countdown, and styles the whole
 * header with dateFontSize. The constructor reads the header pattern, colour and transparency from
 * preferences. getRowTime chooses a time string by row kind and event duration type.
 */
package com.fenrevel.agenda.layout.format;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.StyleSpan;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.domain.RowType;
import com.evvefen.android.provider.calendar.model.Event;
import com.evvefen.android.provider.task.Task;
import com.evvefen.android.provider.task.TaskProvider;
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.util.MoreDateUtils;
import com.fenrevel.agenda.util.TimeUtils;

/**
 * Formats the day row headers as the user wants
 */
public class RowWidgetFormatter extends WidgetFormatter {
	public StyleSpan dateFontSize;
	/**
	 * Row header date pattern, later cast to String for formatDateHeader; its default comes from
	 * resources.
	 */
	public CharSequence rowHeaderDateFormat;
	public int rowHeaderColor;
	public int rowHeaderAlpha;

	public RowWidgetFormatter(Context context, int appWidgetId) {
		super(context, appWidgetId);
		
		rowHeaderDateFormat = mPrefs.getString(mContext.getString(R.string.row_date_format_uri),
				mContext.getString(R.string.row_date_format_default));
		rowHeaderColor = mPrefs.getInt(mContext.getResources().getString(
				R.string.row_header_color_uri), Color.BLACK);
		rowHeaderAlpha = mPrefs.getInt(mContext.getResources().getString(
				R.string.row_header_transparency_uri), 234);
	}

	/**
	 * The Julian day goes through Time with DST not ignored, so timeInMillis is the start of that
	 * day in the local zone.
	 */
	public Spannable getDayRowHeader(int julianDay) {
		Time dayTime = new Time();
		dayTime.setJulianDay(julianDay);
		long timeInMillis = dayTime.toMillis(false);
		boolean isTodayTomorrow = isTodayTomorrow(timeInMillis);
		
		SpannableStringBuilder retVal = new SpannableStringBuilder();
		if (useTodayTomorrow && isTodayTomorrow) {
			if (DateUtils.isToday(timeInMillis))
				retVal.append(mPrefs.getString(mContext.getString(R.string.today_string_uri),
						mContext.getString(R.string.today_string_default)));
			else { // Tomorrow
				// Tomorrow is found by stepping back one Julian day and testing for today. If
				// that fails, the header is left empty.
				if (DateUtils.isToday(new Time().setJulianDay(julianDay - 1)))
					retVal.append(mPrefs.getString(mContext.getString(R.string.tomorrow_string_uri),
							mContext.getString(R.string.tomorrow_string_default)));
			}
		} else {
			// The cast holds because the constructor fills rowHeaderDateFormat from getString.
			retVal.append(formatDateHeader((String) rowHeaderDateFormat, timeInMillis).toString());
		}
		
		// The countdown is appended after the label or date, and is skipped whenever
		// isTodayTomorrow holds, whether or not the label option is on.
		if (!isTodayTomorrow && dayCountdown) {
			final long mNow = mTime.toMillis(true);
			final long difference = TimeUtils.getDifference(timeInMillis, mNow);
			retVal.append(timeUtils.getCountdown(difference, countdownRemainder, 4, 4));
		}

		// 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE; dateFontSize covers the whole header.
		retVal.setSpan(dateFontSize, 0, retVal.length(), 33);
		return retVal;
	}

	/**
	 * Every 'w' in the pattern is replaced by the Time week number before DateFormat sees it, e.g.
	 * "EEE, w" in week 7 becomes "EEE, 7".
	 */
	private CharSequence formatDateHeader(String dateformat, long day) {
		if (dateformat.contains("w")) {
			Time time = new Time();
			time.set(day);
			int weeknumber = time.getWeekNumber();
			dateformat = dateformat.replace("w", String.valueOf(weeknumber));
		}
		String date = DateFormat.format(dateformat, day).toString();
		return date;
	}

	@Override
	public CharSequence getRowTime(DateRow row) {
		CharSequence retVal = "";
		if (row.type == RowType.EVENT) {
			Event event = (Event) row;

			// Standard events, and zero-duration ones when noDurationStartTime is set, show the
			// start time, plus the end when showEndTime is on; multi-day all-day events show a
			// range only with mShowMultiDayDate, and one-day all-day events show nothing.
			switch (((Event) row).durationType) {
			case STANDARD:
				retVal = formatDateRangeWithDateUtils(event.date, event.endDate, showEndTime,
						ICON_STANDARD);
				break;
			case ALL_DAY_DURATION_ONE:
				break;
			case ALL_DAY_DURATION_MULTI:
				if (mShowMultiDayDate) {
					retVal = formatDateRangeWithFormatString(event);
				}
				break;
			case ALL_DAY_DURATION_ZERO:
				if (noDurationStartTime)
					retVal = formatDateRangeWithDateUtils(event.date, event.endDate, showEndTime,
							ICON_STANDARD);

				break;
			case DURATION_MULTI_DIFF_TIME:
				// Start time, " - ", end date in dateFormat, dateTimeDivider, end time, since the
				// end falls on another day.
				retVal = getFormattedTime(event.date, ICON_STANDARD) + " - "
						+ DateFormat.format(dateFormat, event.endDate).toString()
						+ dateTimeDivider
						+ getFormattedTime(event.endDate, ICON_STANDARD);
				break;
			}
		} else if (row.type == RowType.TASK) {
			Task task = ((Task) row);
			// Only Astrid tasks with a nonzero date whose next second fails the midnight test get
			// a start-only time; every other task keeps the empty string.
			if (task.taskProvider == TaskProvider.ASTRID) {
				if (row.date != 0 && !MoreDateUtils.isMidnight(row.date + 1000)) {
					retVal =  formatDateRangeWithDateUtils(((Task) row).date, ((Task) row).date, false,
							ICON_STANDARD);
				}
			}
		}

		return retVal;
	}
}
