/*
 * Builds the text for the date icon and the time column of an agenda widget row from the widget's
 * stored preferences. getRowTime picks a time string by row kind and event duration type.
 * formatIconDateWithHTML turns a row's date into a sized, styled Spannable by way of getIconDate,
 * which chooses between today/tomorrow labels, a user date format and a countdown.
 * getScrollingFontSize and getScrollingSize map a stored size number to an HTML size tag. Flags
 * such as showEndTime, useTodayTomorrow and dayCountdown come from the WidgetFormatter base class.
 */
package com.fenrevel.agenda.layout.format;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.AbsoluteSizeSpan;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.domain.RowType;
import com.evvefen.android.provider.calendar.model.Event;
import com.evvefen.android.provider.task.Task;
import com.evvefen.android.provider.task.TaskProvider;
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.util.AbsoluteFontSizeWrapper;
import com.fenrevel.agenda.util.MoreDateUtils;
import com.fenrevel.agenda.util.TimeUtils;

public class IconWidgetFormatter extends WidgetFormatter {

	public boolean oneDatePerDay;

	public IconWidgetFormatter(Context context, int appWidgetId) {
		super(context, appWidgetId);

		oneDatePerDay = mPrefs.getBoolean(mContext.getString(R.string.date_icon_per_day_uri), true);
	}

	@Override
	public CharSequence getRowTime(DateRow row) {
		CharSequence retVal = "";
		// Events get a string chosen by duration type: one-day all-day events stay empty,
		// multi-day all-day ones show a range only when mShowMultiDayDate is set, and
		// zero-duration ones show a time only when noDurationStartTime is set.
		if (row.type == RowType.EVENT) {
			Event event = (Event) row;

			switch (event.durationType) {
			case STANDARD:
				retVal = formatDateRangeWithDateUtils(event.date, event.endDate, showEndTime, ICON_STANDARD);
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
				// The event spans days at different times, so the end needs its date: start time,
				// " - ", end date in dateFormat, dateTimeDivider, then end time.
				retVal = getFormattedTime(event.date, ICON_STANDARD) + " - "
						+ DateFormat.format(dateFormat, event.endDate).toString()
						+ dateTimeDivider
						+ getFormattedTime(event.endDate, ICON_STANDARD);
				break;
			}
		} else if (row.type == RowType.TASK) {
			Task task = ((Task) row);
			// Only Astrid tasks can get a time; other task providers keep the empty string.
			if (task.taskProvider == TaskProvider.ASTRID) {
				// A date of 0 gets no time, and neither does one whose next second passes
				// MoreDateUtils.isMidnight; the time shown is the start alone, since showEnd is
				// false.
				if (row.date != 0 && !MoreDateUtils.isMidnight(row.date + 1000)) {
					retVal =  formatDateRangeWithDateUtils(((Task) row).date, ((Task) row).date, false,
							ICON_STANDARD);
				}
			}
		}

		return retVal;
	}

	public Spannable formatIconDateWithHTML(DateRow row) {
		SpannableStringBuilder msg = new SpannableStringBuilder();
		// All-day events whose date fails the midnight test are moved with DateRow.getOffsetTime
		// before display; every other row uses row.date as is.
		long day_in_micro_seconds = row.date;
		if (row.type == com.evvefen.android.domain.RowType.EVENT) {
			Event e = (Event) row;
			if (e.allDay) {
				if (MoreDateUtils.isMidnight(row.date))
					day_in_micro_seconds = row.date;
				else
					day_in_micro_seconds = DateRow.getOffsetTime(row.date);
			}
		}
		int intSize = mPrefs.getInt("icon_date_text_size", 11);

		AbsoluteSizeSpan sizeSpan;
		// AbsoluteSizeSpan's two-argument (size, dip) constructor exists from API level 5, so the
		// wrapper is only reached above level 4; older platforms get the plain pixel-size span.
		if (Integer.parseInt(Build.VERSION.SDK) > 4) {
			sizeSpan = AbsoluteFontSizeWrapper.getAbsoluteSizeSpan(intSize, true);
		} else
			sizeSpan = new AbsoluteSizeSpan(intSize);

		// getIconDate may return several lines, and Html.fromHtml would fold newlines into spaces,
		// so each becomes a <br/> before parsing.
		msg.append(Html.fromHtml(getIconDate(day_in_micro_seconds).replace("\n", "<br/>")));

		applyTextAppearance(msg, "icon_date_text");
		applyTextColor(msg, "icon_date_text");

		// The size span goes on last and covers the whole text, inclusive at both ends.
		msg.setSpan(sizeSpan, 0, msg.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

		return msg;
	}

	/**
	 * Returns a today/tomorrow label, a date in the icon date format, or, when dayCountdown is on,
	 * a countdown that replaces whichever of those was chosen first.
	 */
	public String getIconDate(long day_in_micro_seconds) {

		boolean isTodayTomorrow = isTodayTomorrow(day_in_micro_seconds);

		String dateString = "";
		// When isTodayTomorrow holds but neither isToday test below does, dateString stays empty.
		if (useTodayTomorrow && isTodayTomorrow) {
			if (DateUtils.isToday(day_in_micro_seconds))
				dateString = mPrefs.getString(mContext.getString(R.string.today_string_uri),
						mContext.getString(R.string.today_string_default));
			else { // Tomorrow
				// 86400000 ms is one day, so this asks whether the previous day is today.
				if (DateUtils.isToday(day_in_micro_seconds - 86400000)) {
					dateString = mPrefs.getString(mContext.getString(R.string.tomorrow_string_uri),
							mContext.getString(R.string.tomorrow_string_default));
				}
			}
		} else {

			dateString = DateFormat.format(mPrefs.getString(mContext.getString(R.string.icon_date_format_uri),
					mContext.getString(R.string.icon_date_format_default)),
					day_in_micro_seconds).toString();
		}

		// This branch runs whatever useTodayTomorrow says, so today and tomorrow get their labels
		// here even when the label option is off.
		if (dayCountdown) {
			long difference = 0;
			// Today and tomorrow keep their strings instead of a countdown
			if (DateUtils.isToday(day_in_micro_seconds)) {
				dateString = mPrefs.getString(mContext.getString(R.string.today_string_uri),
						mContext.getString(R.string.today_string_default));
			} else if (DateUtils.isToday(day_in_micro_seconds - 86400000)) {
				dateString = mPrefs.getString(mContext.getString(R.string.tomorrow_string_uri),
						mContext.getString(R.string.tomorrow_string_default));
			} else {
				// The countdown comes from the gap TimeUtils.getDifference computes between the
				// day and mTime's current millis.
				difference = TimeUtils.getDifference(day_in_micro_seconds,
						mTime.toMillis(true));
				dateString = timeUtils.getCountdown(difference,
						countdownRemainder, 4,
						4);
			}

		}

		return dateString;
	}

	/**
	 * Reads key + "_scrolling_size", e.g. key "icon_date_text" reads
	 * "icon_date_text_scrolling_size"; a missing value gives 2, which maps to "<normal>".
	 */
	public String getScrollingFontSize(String key) {
		int size = mPrefs.getInt(key + "_scrolling_size", 2); // Default normal
		return getScrollingSize(size);
	}

	public String getScrollingSize(int size) {
		String scrollSize;
		// 1 gives "<small>", 3 gives "<big>", and 2 or any other number, including 0 and
		// negatives, gives "<normal>".
		switch (size) {
		case 1:
			scrollSize = "<small>";
			break;
		case 2:
			scrollSize = "<normal>";
			break;
		case 3:
			scrollSize = "<big>";
			break;
		default:
			scrollSize = "<normal>";
			break;
		}

		return scrollSize;
	}
}
