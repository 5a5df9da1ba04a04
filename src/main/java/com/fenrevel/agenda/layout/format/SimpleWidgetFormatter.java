/*
 * Formats the date and time columns of a plain list row. getDate gives a today/tomorrow label when
 * that preference is on, otherwise a date string chosen by row kind, with all-day events shifted
 * through DateRow.getOffsetTime where needed. getRowTime adds the time text, and applyDateSpan
 * styles the date text, letting a highlight colour take precedence over text appearance. The
 * constructor fixes the bold or normal date style and two layout flags from preferences.
 */
package com.fenrevel.agenda.layout.format;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.util.Log;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.domain.RowType;
import com.evvefen.android.provider.calendar.model.Event;
import com.evvefen.android.provider.task.Task;
import com.evvefen.android.provider.task.TaskProvider;
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.util.MoreDateUtils;

/**
 * Format dates as the user wants
 */
public class SimpleWidgetFormatter extends WidgetFormatter {

	public StyleSpan		dateStyle;
	public boolean 		indentNoDateRows;
	public boolean		oneDatePerDay;

	public SimpleWidgetFormatter(Context context, int appWidgetId) {
		super(context, appWidgetId);
		
		dateStyle = getDateStyle();
		oneDatePerDay = mPrefs.getBoolean(mContext.getString(R.string.date_icon_per_day_uri), true);
		indentNoDateRows = mPrefs.getBoolean(mContext.getResources().getString(R.string.indent_date_icon_uri), true);
	}
	
	/**
	 * Bold only when the "row_date_text_style" preference is the string "1"; any other value,
	 * including the default "0", gives normal.
	 */
	private StyleSpan getDateStyle() {
		boolean isBoldEventDate = mPrefs.getString("row_date_text_style", "0").equals("1");
		
		int intStyle = Typeface.NORMAL;
		if (isBoldEventDate)
			intStyle = Typeface.BOLD;
		
		return new StyleSpan(intStyle);
	}

	public boolean applyDateSpan(final Spannable body, final DateRow row, final long mNow) {
		// check to see if this is a row in which we have something to highlight
		String highlightkey = getHighlightKey(row, mNow);
		// A non-empty highlight key outranks the text appearance unless highlighting is limited to
		// the description.
		if (! TextUtils.isEmpty(highlightkey) && ! highlightDescriptionOnly) {
			return applyColorSpan(body, row, mNow);
		}
		
		// When applyTextAppearanceAndSize returns true, no colour span is applied.
		if (applyTextAppearanceAndSize(body, "row_date_text"))
			return true;
		
		// apply color span (if has highlights)
		return applyColorSpan(body, row, mNow);
	}
	
	public String getDate(DateRow row) {
		// The shifted day is used only for the today/tomorrow test; the formatting below starts
		// again from row.date or the event.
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
		
        // Reads the use-today-string preference directly, default false, rather than the
        // useTodayTomorrow field.
        if (mPrefs.getBoolean(mContext.getString(R.string.use_today_string_uri), false)) {
        	if (isTodayTomorrow(day_in_micro_seconds)) {
	        	return getTodayTomorrow(day_in_micro_seconds);
	        }
		}
		
		// Events are formatted by duration type; tasks and any other row kind both use the task
		// date format.
		return (row.type == com.evvefen.android.domain.RowType.EVENT ? formatEventDay((Event) row)
				: row.type == com.evvefen.android.domain.RowType.TASK ? formatTaskDay(row.date) : formatGenericDay(row.date));
	}

	private String formatEventDay(Event event) {
		switch (event.durationType) {
		case STANDARD:
			// Standard events show only the start date; their times come from getRowTime.
			return DateFormat.format(dateFormat, event.date).toString();
		case ALL_DAY_DURATION_ONE:
			return formatAllDayEvent(event);
		case  ALL_DAY_DURATION_ZERO:
			return formatAllDayEvent(event);
		case ALL_DAY_DURATION_MULTI:
			// Multi-day all-day events show their whole range here, which is why getRowTime leaves
			// them empty.
			return formatDateRangeWithFormatString(event);
		case DURATION_MULTI_DIFF_TIME:
			return DateFormat.format(dateFormat, event.date).toString();
		default:
			return DateFormat.format(dateFormat, event.date).toString();			
		}
	}
	
	private String formatTaskDay(long date) {
		CharSequence dateFormat = mPrefs.getString(mContext.getString(R.string.task_date_format_uri),
				mContext.getString(R.string.task_date_format_default));
		return DateFormat.format(dateFormat, date).toString();
	}
	
	private String formatGenericDay(long date) {
		CharSequence dateFormat = mPrefs.getString(mContext.getString(R.string.task_date_format_uri),
				mContext.getString(R.string.task_date_format_default));
		return DateFormat.format(dateFormat, date).toString();
	}

	private String formatAllDayEvent(Event event) {
		long offsetDate = event.date;
		// Only events for which shouldOffset holds are shifted; the rest keep event.date.
		if (event.shouldOffset())
			offsetDate = DateRow.getOffsetTime(event.date);

		String s;
		// A formatting failure is logged with the raw millis and shown as the literal "Error"
		// rather than thrown.
		try {
			s = DateFormat.format(dateFormat, offsetDate).toString();
		} catch (Exception e) {
			Log.d("AWformatter", "Could not format time: " + offsetDate);
			s = "Error";
		}

		return s;
	}

	@Override
	public CharSequence getRowTime(DateRow row) {
		CharSequence retVal = "";
		if (row.type == RowType.EVENT) {

			// One-day and multi-day all-day events get no time text; standard and zero-duration
			// events follow showEndTime.
			switch (((Event) row).durationType) {
			case STANDARD:
				retVal = formatDateRangeWithDateUtils(((Event) row).date, ((Event) row).endDate,
						showEndTime, ICON_STANDARD);
				break;
			case ALL_DAY_DURATION_ONE:
				break;
			case ALL_DAY_DURATION_MULTI:
				break;
			case ALL_DAY_DURATION_ZERO:
				if (noDurationStartTime)
					retVal = formatDateRangeWithDateUtils(((Event) row).date,
							((Event) row).endDate,
							showEndTime, ICON_STANDARD);

				break;
			case DURATION_MULTI_DIFF_TIME:
				Event event = (Event) row;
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
			if (task.taskProvider == TaskProvider.ASTRID) {
				// Only Astrid tasks with a nonzero date whose next second fails the midnight test
				// get a time, passed with equal start and end.
				if (row.date != 0 && !MoreDateUtils.isMidnight(row.date + 1000)) {
					retVal = formatDateRangeWithDateUtils(((Task) row).date, ((Task) row).date, false,
							ICON_STANDARD);
				}
			}
		}

		return retVal;
	}

	@Override
	public String formatDateRangeWithDateUtils(long start, long end, boolean showEnd, int flags) {
		if (showEnd) {
			return DateUtils.formatDateRange(mContext, start, end, flags);
		}

		return DateUtils.formatDateTime(mContext, start, flags);
	}

	
}
