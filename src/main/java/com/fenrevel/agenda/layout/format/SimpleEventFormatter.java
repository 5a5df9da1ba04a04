/*
 * Adds the date text used by the icon and inline layouts to the shared row formatting. getDate
 * shows "today" or "tomorrow" words when allowed. Otherwise it formats events by their duration
 * type and tasks and other rows with the task date pattern. applyDateSpan styles that date with
 * the row's highlight or with row_date_text. Multi-day all-day rows get no time text, because the
 * date already carries their range.
 */
package com.fenrevel.agenda.layout.format;

import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.evvefen.android.agenda.util.MoreDateUtils;
import com.evvefen.android.domain.DateRow;
import com.evvefen.android.domain.RowType;
import com.evvefen.android.provider.calendar.model.Event;
import com.fenrevel.agenda.R;

/**
 * Formatter for the inline layout, where each row starts with its own date.
 */
public class SimpleEventFormatter extends AgendaEventFormatter {

	public boolean indentNoDateRows;
	public boolean oneDatePerDay;

	public SimpleEventFormatter(Context context, int appWidgetId) {
		super(context, appWidgetId);

		// Read after super, which has already loaded this widget's preferences for getPreferences.
		oneDatePerDay = getPreferences().getBoolean(context.getString(R.string.date_icon_per_day_uri), true);
		indentNoDateRows = getPreferences().getBoolean(context.getString(R.string.indent_date_icon_uri), true);
	}

	/**
	 * Highlighted rows get only the colour span, unless highlightDescriptionOnly is set. If the
	 * row date text style is applied, the method returns true and skips the colour span.
	 */
	public boolean applyDateSpan(Spannable body, DateRow row, long now) {
		// check to see if this is a row in which we have something to highlight
		String highlightKey = getHighlightKey(row, now);
		// A highlighted row keeps its highlight on the date too, unless only descriptions are
		// highlighted.
		if (!TextUtils.isEmpty(highlightKey) && !highlightDescriptionOnly) {
			return applyColorSpan(body, row, now);
		}

		// False here means row_date_text is disabled and nothing was set, so the colour span can
		// still be applied.
		if (applyTextAppearanceAndSize(body, "row_date_text", false))
			return true;

		return applyColorSpan(body, row, now);
	}

	/**
	 * The all-day offset is applied first, so that the today and tomorrow check sees the shifted
	 * day.
	 */
	public String getDate(DateRow row) {
		// Only an all-day event whose date is not at midnight is shifted, and only for the
		// today/tomorrow test and the choice of format.
		long day = row.date;
		if (row.type == RowType.EVENT) {
			Event e = (Event) row;
			if (e.allDay && !MoreDateUtils.isMidnight(row.date)) {
				day = DateRow.getOffsetTime(row.date);
			}
		}

		// useTodayTomorrow and getTodayTomorrow come from the parent class.
		if (useTodayTomorrow && MoreDateUtils.isTodayTomorrow(day)) {
			return getTodayTomorrow(day);
		}

		// Tasks and all other row types use the task date format.
		return row.type == RowType.EVENT ? formatEventDay((Event) row) : formatTaskDay(row.date);
	}

	private String formatEventDay(Event event) {
		// One-day and zero-duration all-day events share one format. Multi-day all-day events show
		// their range.
		switch (event.durationType) {
		case ALL_DAY_DURATION_ONE:
		case ALL_DAY_DURATION_ZERO:
			return formatAllDayEvent(event);
		case ALL_DAY_DURATION_MULTI:
			return formatDateRangeWithFormatString(event, dateFormat, showEndTime);
		// Any other duration type shows its start date.
		default:
			// Timed events show the date of their start, formatted with dateFormat.
			return DateFormat.format(dateFormat, event.date).toString();
		}
	}

	private String formatTaskDay(long date) {
		// The task pattern has its own preference and default, separate from dateFormat.
		CharSequence taskDateFormat = getPreferences().getString(getContext().getString(R.string.task_date_format_uri),
				getContext().getString(R.string.task_date_format_default));
		return DateFormat.format(taskDateFormat, date).toString();
	}

	private String formatAllDayEvent(Event event) {
		long offsetDate = event.date;
		// The offset is applied only when the event asks for it through shouldOffset.
		if (event.shouldOffset())
			offsetDate = DateRow.getOffsetTime(event.date);

		String s;
		// Any formatting exception is logged, and "Error" is returned in place of the date, so a
		// single bad date does not abort the row.
		try {
			// DateFormat.format reads dateFormat as a pattern, so a bad stored pattern ends up in
			// the catch below.
			s = DateFormat.format(dateFormat, offsetDate).toString();
		} catch (Exception e) {
			Log.d(TAG, "Could not format time: " + offsetDate);
			s = "Error";
		}

		return s;
	}

	/**
	 * Multi-day all-day events get no time text here: getDate gives their date range.
	 */
	@Override
	protected CharSequence getAllDayDurationMultiTime(DateRow row) {
		return "";
	}
}
