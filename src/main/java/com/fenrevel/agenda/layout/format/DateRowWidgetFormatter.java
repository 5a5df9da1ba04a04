/*
 * Formats the text of date-row agenda widgets on top of AgendaEventFormatter. The constructor
 * reads row-header settings from the widget's preferences. The two time overrides show clock times
 * instead of the inherited text for events whose endDay is later than startDay. getDayRowHeader
 * turns a Julian day number into a header: a today or tomorrow label or a date pattern with
 * week-number support, an optional countdown, and dateFontSize laid over the result.
 */
package com.fenrevel.agenda.layout.format;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.StyleSpan;

import com.evvefen.android.agenda.util.MoreDateUtils;
import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.calendar.model.Event;
import com.fenrevel.agenda.R;

public class DateRowWidgetFormatter extends AgendaEventFormatter {
	
	/**
	 * Style span that getDayRowHeader lays over every character of each header it builds.
	 */
	public StyleSpan dateFontSize;
	public CharSequence rowHeaderDateFormat;
	public int rowHeaderColor;
	public int rowHeaderAlpha;
	
	boolean mShowMultiDayEvery;

	public DateRowWidgetFormatter(Context context, int appWidgetId) {
		super(context, appWidgetId);
		// Header pattern, colour and alpha come from this widget's preferences. rowHeaderAlpha
		// falls back to 0xD2 when unset, and the lock-screen builder forces it to 0x00.
		rowHeaderDateFormat=getPreferences().getString(context.getString(R.string.row_date_format_uri),context.getString(R.string.row_date_format_default));
		rowHeaderColor=getPreferences().getInt(context.getResources().getString(R.string.row_header_color_uri),0xFF000000);
		rowHeaderAlpha=getPreferences().getInt(context.getResources().getString(R.string.row_header_transparency_uri),0xD2);
		// When true, getMultiDayDiffTime shows clock times instead of the superclass text for
		// events spanning days.
		mShowMultiDayEvery=getPreferences().getBoolean(getContext().getString(R.string.show_multiday_for_each_day_uri),false);
	}
	@Override
	protected CharSequence getStandardTime(Event row, int format,
			boolean usingStartTime, boolean usingEndTime) {
		CharSequence eventTime;
		// Only events ending on a later day than they start take this path; events that end on
		// their start day keep the superclass format.
		if (row.endDay>row.startDay)
		{
			Time startTime = new Time();
			startTime.set(row.date);
			long startMillis = startTime.toMillis(false);
			Time endTime = new Time();
			endTime.set(row.endDate);
			long endMillis = endTime.toMillis(false);
			String timeFormat;
			// kk gives an hour field on a 24-hour clock and h:mmaa a 12-hour time with an AM/PM
			// marker, chosen by the inherited m24HourTime.
			if (m24HourTime) {
				timeFormat = "kk:mm";
			} else {
				timeFormat = "h:mmaa";
			}
			StringBuilder timeText=new StringBuilder();
			// There are three cases: start only; start, " - " and end when the end, start and
			// showEndTime flags are all set; or mMultidayEndText plus the end time when only the
			// end is wanted. With neither flag the result is an empty string. Example: 24-hour
			// mode, 09:00 until 17:30 the next day, all flags set, gives "09:00 - 17:30".
			if (usingStartTime) {
				timeText.append(DateFormat.format(timeFormat, startMillis).toString());
			}
			if (usingEndTime && showEndTime && usingStartTime)
			{
				timeText.append(" - ");
				timeText.append(DateFormat.format(timeFormat, endMillis).toString());
			}
			if (usingEndTime && !usingStartTime)
			{
				timeText.append(mMultidayEndText+DateFormat.format(timeFormat, endMillis).toString());
			}
			eventTime = timeText.toString();
		} else {
			eventTime = super.getStandardTime(row, format, usingStartTime, usingEndTime);
		}
		return eventTime;
	}
	@Override
	protected CharSequence getMultiDayDiffTime(DateRow row, int format,
			String dateFormat, String dateTimeDivider, boolean showEndTime, boolean usingStartTime, boolean usingEndTime) {
		CharSequence eventTime;
		// The clock-time form applies only to Event rows with mShowMultiDayEvery on; other DateRow
		// types, and the default false setting, keep the superclass text.
		if (row instanceof Event && mShowMultiDayEvery)
		{
			Event event = (Event) row;
			if (event.endDay>event.startDay)
			{
				Time startTime = new Time();
				startTime.set(row.date);
				long startMillis = startTime.toMillis(false);
				Time endTime = new Time();
				endTime.set(event.endDate);
				long endMillis = endTime.toMillis(false);
				String timeFormat;
				if (m24HourTime) {
					timeFormat = "kk:mm";
				} else {
					timeFormat = "h:mmaa";
				}
				StringBuilder timeText=new StringBuilder();
				if (usingStartTime) {
					timeText.append(DateFormat.format(timeFormat, startMillis).toString());
				}
				// Unlike in getStandardTime, the showEndTime tested here is the method parameter,
				// which hides the inherited field.
				if (usingEndTime && showEndTime && usingStartTime)
				{
					timeText.append(" - ");
					timeText.append(DateFormat.format(timeFormat, endMillis).toString());
				}
				if (usingEndTime && !usingStartTime)
				{
					timeText.append(mMultidayEndText+DateFormat.format(timeFormat, endMillis).toString());
				}
				eventTime = timeText.toString();
			} else {
				eventTime = super.getMultiDayDiffTime(row, format, dateFormat, dateTimeDivider, showEndTime, usingStartTime, usingEndTime);
			}
		} else {
			eventTime = super.getMultiDayDiffTime(row, format, dateFormat, dateTimeDivider, showEndTime, usingStartTime, usingEndTime);
		}
		return eventTime;
	}
	public Spannable getDayRowHeader(int dateRow) {
        boolean isTodayTomorrow = false;
        Time time = new Time();
        // dateRow is a Julian day number; normalize fills in the derived fields before conversion
        // to milliseconds.
        time.setJulianDay(dateRow);
        time.normalize(false);
        long dateMillis = time.toMillis(false);
        Context context=getContext();

        isTodayTomorrow = MoreDateUtils.isTodayTomorrow(dateMillis);
        SpannableStringBuilder headerString = new SpannableStringBuilder();
        // The today and tomorrow labels come from user-editable preferences with resource
        // defaults; any other day uses the configured date pattern.
        if (useTodayTomorrow && isTodayTomorrow) {
            if (DateUtils.isToday(dateMillis)) {
                headerString.append(getPreferences().getString(context.getString(R.string.today_string_uri),context.getString(R.string.today_string_default)));
            } else {
                headerString.append(getPreferences().getString(context.getString(R.string.tomorrow_string_uri),context.getString(R.string.tomorrow_string_default)));
            }
        } else {
        	headerString.append(formatDateHeader((String)rowHeaderDateFormat, dateMillis).toString());
        }
        // The countdown is skipped for today and tomorrow even when useTodayTomorrow is off,
        // because this test checks isTodayTomorrow alone.
        if (!isTodayTomorrow && dayCountdown)
        {
        	headerString.append(getCountdown(dateMillis, countdownRemainder, 4, 4));
        }
        headerString.setSpan(dateFontSize, 0, headerString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return headerString;
    }
	
    private CharSequence formatDateHeader(String dateFormat,long dateMillis) {
    	// Substitute the week number, which DateFormat does not support
    	if (dateFormat.contains("w"))
    	{
    		Time t = new Time();
    		t.set(dateMillis);
    		dateFormat=dateFormat.replace("w", String.valueOf(t.getWeekNumber()));
    	}
		String formatted = DateFormat.format(dateFormat, dateMillis).toString();

		return formatted;
	}

	protected CharSequence getAllDayDurationMultiTime(DateRow row,
			int julianDay) {
		// Returns the formatted date range only when mShowMultiDayDate is set, else an empty
		// string. The row must be an Event for the cast to succeed.
		if (mShowMultiDayDate)
		{
			return formatDateRangeWithFormatString((Event)row,dateFormat,showEndTime);
		} else {
			return "";
		}
	}
}
