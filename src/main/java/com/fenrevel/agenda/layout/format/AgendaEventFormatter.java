/*
 * Turns one widget's preferences into styled row text. The constructor loads that widget's
 * SharedPreferences and caches its layout flags in fields. The time-text overrides pass those
 * flags to the parent's formatting helpers. getHighlightKey picks a highlight text setting for a
 * row at a given time. applyColorSpan, applyTimeSpan and applyCountdownSpan each try that
 * highlight first, then fall back through the row kind's style to "event_text".
 * createRowTimeDescription styles time, description, location and countdown as separate pieces and
 * then joins them, because every span covers its whole Spannable.
 */
package com.fenrevel.agenda.layout.format;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

import com.evvefen.android.agenda.util.EventFormatter;
import com.evvefen.android.domain.DateRow;
import com.evvefen.android.domain.RowType;
import com.evvefen.android.provider.calendar.model.Event;
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.preference.AgendaWidgetPreferenceHelper;
import com.fenrevel.agenda.util.AWPreferenceUtils;
import com.fenrevel.agenda.util.AbsoluteFontSizeWrapper;

/**
 * Base of the widget's row formatters. It reads the preferences of one widget and styles the row
 * text with the text settings stored per element: a key such as "event_text" has "_enabled",
 * "_color", "_type", "_style" and "_size" preferences.
 */
public abstract class AgendaEventFormatter extends EventFormatter {

	/**
	 * Read only by getAllDayDurationMultiTime: when false, multi-day all-day events get no date
	 * range in their time text.
	 */
	protected boolean mShowMultiDayDate;
	/**
	 * A DateFormat pattern, used here for multi-day ranges and by SimpleEventFormatter for the
	 * inline date.
	 */
	protected String dateFormat;
	/**
	 * Defaults to ", ". It goes after the description when a location follows, and the inline
	 * builder also puts it after the date.
	 */
	public String dateTimeDivider;
	/**
	 * Defaults to ": ". It goes after the time, before the description, in the one-line order.
	 */
	public String timeDescriptionDivider;

	protected boolean noDurationStartTime;
	protected boolean showEndTime;
	public boolean alternateRowLayout;
	public boolean oneLineForText;
	public boolean useRowBackground;

	public boolean alwaysShowRowDay;
	public boolean highlightDescriptionOnly;

	/**
	 * eventCountdown decides whether createRowTimeDescription adds a countdown, and
	 * countdownRemainder is passed on to getCountdown.
	 */
	public boolean eventCountdown;
	public boolean dayCountdown;
	public boolean countdownRemainder;

	/**
	 * Private, and read through showCalendarColor(). The layout builders use it to decide whether
	 * the colour bullet is drawn or only its space is kept.
	 */
	private boolean showCalendarColor;
	public boolean calendarColorPadding;

	/**
	 * When true, applyTextColor drops the alpha of every text colour.
	 */
	protected boolean mScrolling;

	/**
	 * super must receive this widget's preferences before setPreferences runs, because
	 * setPreferences reads them back through getPreferences.
	 */
	public AgendaEventFormatter(Context context, int appWidgetId) {
		super(context, AWPreferenceUtils.fetchPreferences(context, appWidgetId));
		setPreferences();
	}

	/**
	 * Keys are resource strings, so every flag takes the default written here when the widget has
	 * never stored it. For example, a fresh widget shows end times and uses row backgrounds, but
	 * no countdowns.
	 */
	private void setPreferences() {
		Context context = getContext();
		SharedPreferences prefs = getPreferences();

		mShowMultiDayDate = prefs.getBoolean(context.getString(R.string.multiday_events_show_date_uri), true);
		dateFormat = prefs.getString(context.getString(R.string.inline_date_format_uri), context.getString(R.string.inline_date_format_default));
		dateTimeDivider = prefs.getString(context.getString(R.string.second_third_divider_uri), ", ");
		timeDescriptionDivider = prefs.getString(context.getString(R.string.third_fourth_divider_uri), ": ");
		noDurationStartTime = prefs.getBoolean(context.getString(R.string.show_no_duration_start_time_uri), false);
		showEndTime = prefs.getBoolean(context.getString(R.string.time_format_show_end_time_uri), true);
		alternateRowLayout = prefs.getBoolean(context.getString(R.string.alternate_row_layout_uri), false);
		oneLineForText = prefs.getBoolean(context.getString(R.string.text_single_line_uri), false);

		// Not a single key: AWPreferenceUtils.useScrolling derives it from the whole preference
		// set.
		mScrolling = AWPreferenceUtils.useScrolling(prefs);
		useRowBackground = prefs.getBoolean(context.getString(R.string.use_row_background_skin_uri), true);
		highlightDescriptionOnly = prefs.getBoolean(context.getString(R.string.highlight_description_only_uri), false);

		showCalendarColor = prefs.getBoolean(context.getString(R.string.show_calendar_color_uri), true);
		calendarColorPadding = prefs.getBoolean(context.getString(R.string.use_calendar_color_padding_uri), true);
		alwaysShowRowDay = prefs.getBoolean(context.getString(R.string.date_row_show_every_day_uri), false);

		eventCountdown = prefs.getBoolean(context.getString(R.string.show_event_countdown_uri), false);
		dayCountdown = prefs.getBoolean(context.getString(R.string.show_day_countdown_uri), false);
		countdownRemainder = prefs.getBoolean(context.getString(R.string.show_countdown_remainder_uri), false);
	}

	public boolean showCalendarColor() {
		return showCalendarColor;
	}

	/**
	 * A one-day all-day event has no time to show.
	 */
	@Override
	protected CharSequence getAllDayTime(DateRow row, int flags) {
		return "";
	}

	/**
	 * The start time shows only when the user asked for the start time of events with no
	 * duration.
	 */
	@Override
	protected CharSequence getAllDayDurationZeroTime(DateRow row, int flags) {
		return getAllDayDurationZeroTime(row, flags, noDurationStartTime, showEndTime);
	}

	/**
	 * The cast assumes every row that reaches this case is an Event. The end of the range is
	 * included only when showEndTime is set.
	 */
	@Override
	protected CharSequence getAllDayDurationMultiTime(DateRow row) {
		if (mShowMultiDayDate) {
			return formatDateRangeWithFormatString((Event) row, dateFormat, showEndTime);
		} else {
			return "";
		}
	}

	@Override
	protected CharSequence getStandardTime(Event row, int flags, boolean showStart, boolean showEnd) {
		// Passes the user's showEndTime alongside the caller's per-call showStart and showEnd, and
		// the parent overload combines them.
		return getStandardTime(row, flags, showStart, showEnd, showEndTime);
	}

	@Override
	protected CharSequence getMultiDayDiffTime(DateRow row, int flags, boolean showStart, boolean showEnd) {
		// Adds the user's date pattern, divider and end-time flag to the caller's flags for events
		// that span days.
		return getMultiDayDiffTime(row, flags, dateFormat, dateTimeDivider, showEndTime, showStart, showEnd);
	}

	/**
	 * The highlight text setting that applies to the row at the given time, or "" when none
	 * does.
	 */
	protected String getHighlightKey(DateRow row, long time) {
		// "" stands for no highlight. Callers test the result with TextUtils.isEmpty.
		String highlightKey = "";
		// The offset time is only used for the EVENT today test. The other cases test row.date
		// directly.
		long rowTime = DateRow.getOffsetTime(row.date);

		switch (row.type) {
		case EVENT:
			Event evt = (Event) row;
			// Events that should not be offset are tested by their raw date.
			rowTime = evt.shouldOffset() ? rowTime : row.date;

			boolean isToday = DateUtils.isToday(rowTime);
			// The "enabled" preference here is read by its literal key and defaults to true.
			if (getPreferences().getBoolean("highlight_event_text_enabled", true)) {
				if (evt.allDay) {
					// An all-day event is highlighted when it falls on today or overlaps time. A
					// timed event is highlighted only while it overlaps time.
					if (isToday || evt.overlaps(time)) {
						highlightKey = "highlight_allday_event_text";
					}
				} else {
					if (evt.overlaps(time)) {
						highlightKey = "highlight_event_text";
					}
				}
			}

			// A today highlight is the fallback when no overlap highlight was chosen or
			// highlighting is switched off.
			if (TextUtils.isEmpty(highlightKey) && isToday) {
				highlightKey = "highlight_todays_event_text";
			}
			break;
		case TASK:
			// A task due at midnight today is date-only, so it is not marked overdue even though
			// its millis are already past. Tasks with date 0 have no due date and get no
			// highlight.
			if (row.date != 0) {
				// Example: at 14:00, a task due at 09:00 today gets "overdue_tasks_format", and a
				// task due at 18:00 today gets the today highlight.
				if (row.date < time && !isMidnightTodayTask(row.date, time)) {
					highlightKey = "overdue_tasks_format";
				} else if (DateUtils.isToday(row.date)) {
					highlightKey = "highlight_todays_event_text";
				}
			}
			break;
		default:
			// Birthdays, anniversaries and other rows use their raw date, with no offset.
			if (DateUtils.isToday(row.date)) {
				highlightKey = "highlight_todays_event_text";
			}
			break;
		}
		return highlightKey;
	}

	/**
	 * Styles the row text: a highlight first, then the style of the row's kind, then the event
	 * text style. A false return means nothing was styled.
	 */
	public boolean applyColorSpan(Spannable s, DateRow row, long time) {
		// Each attempt styles nothing when its key is disabled, so a failed step leaves no spans
		// behind for the next step to layer on.
		String highlightKey = getHighlightKey(row, time);
		// A false return means the highlight key is disabled, so the row falls back to its
		// normal styling.
		if (!TextUtils.isEmpty(highlightKey) && applyTextAppearanceAndSize(s, highlightKey, false)) {
			return true;
		}

		boolean applied;
		// The highlight was absent or its key disabled, so the row's kind decides which style
		// comes next.
		switch (row.type) {
		case EVENT:
			applied = applyEventColor(s, (Event) row);
			break;
		case TASK:
			applied = applyKindColor(s, row, "task_text");
			break;
		case BIRTHDAY:
			applied = applyKindColor(s, row, "contact_birthday_text");
			break;
		default:
			applied = applyKindColor(s, row, "anniversary_birthday_text");
			break;
		}
		return applied;
	}

	/**
	 * The calendar colour wins over the kind's key, and it always sizes by "event_text" rather
	 * than by the kind's key. The last step uses "event_text", which applyTextColor colours even
	 * when disabled, so every path here returns true.
	 */
	private boolean applyKindColor(Spannable s, DateRow row, String key) {
		boolean applied = false;
		if (applyCalendarColor(s, row, "event_text")) {
			applied = true;
		} else if (applyTextAppearanceAndSize(s, key, false)) {
			applied = true;
		} else {
			applied = applyTextAppearanceAndSize(s, "event_text", false);
		}
		return applied;
	}

	/**
	 * Same order as applyKindColor, except that an enabled allday_event_text comes before the
	 * calendar colour for all-day events.
	 */
	private boolean applyEventColor(Spannable s, Event event) {
		boolean applied = false;

		// For all-day events, the allday_event_text style comes before the calendar color.
		if (event.allDay && applyTextAppearanceAndSize(s, "allday_event_text", false)) {
			applied = true;
		} else if (applyCalendarColor(s, event, "event_text")) {
			applied = true;
		} else if (applyTextAppearanceAndSize(s, "event_text", false)) {
			applied = true;
		}

		return applied;
	}

	/**
	 * mUseCalendarColorForText comes from the parent class. The colour is the row's own color
	 * field, not a text preference.
	 */
	private boolean applyCalendarColor(Spannable s, DateRow dateRow, String key) {
		boolean applied = false;

		if (mUseCalendarColorForText) {
			// The calendar color covers the whole span. Size and appearance are added only if the
			// key is enabled, but the result is true either way.
			s.setSpan(new ForegroundColorSpan(dateRow.color), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// These two calls only add spans when key is enabled, and their results are ignored.
			applyTextSize(s, key, false);
			applyTextAppearance(s, key);
			applied = true;
		}
		return applied;
	}

	/**
	 * The time uses row_time_text when the row has no highlight, or when only descriptions are
	 * highlighted. Otherwise, or if row_time_text is disabled, it takes the description's
	 * styling.
	 */
	private boolean applyTimeSpan(Spannable s, DateRow row, long time) {
		// Example: with a highlighted row and highlightDescriptionOnly false, the time skips
		// row_time_text and gets the same highlight as the description.
		String highlightKey = getHighlightKey(row, time);
		if ((TextUtils.isEmpty(highlightKey) || highlightDescriptionOnly)
				&& applyTextAppearanceAndSize(s, "row_time_text", false)) {
			return true;
		} else {
			return applyColorSpan(s, row, time);
		}
	}

	/**
	 * Same rule as the time span, except that highlightDescriptionOnly is ignored.
	 */
	private boolean applyCountdownSpan(Spannable s, DateRow row, long time) {
		// The countdown only uses countdown_text on rows with no highlight. A highlighted row's
		// countdown takes the highlight style, whatever highlightDescriptionOnly says.
		String highlightKey = getHighlightKey(row, time);
		if (TextUtils.isEmpty(highlightKey) && applyTextAppearanceAndSize(s, "countdown_text", false)) {
			return true;
		} else {
			return applyColorSpan(s, row, time);
		}
	}

	/**
	 * Builds the styled time, description and location of a row, followed by its countdown. In
	 * the standard layout they share one line; in the alternate layout the description comes
	 * first and the time and location go on a second line, unless the text is kept to one line.
	 */
	@Override
	public Spannable createRowTimeDescription(DateRow row, long now, boolean showStartTimePref,
			boolean showEndTimePref) {
		// Each piece gets its own spans before it is appended, because the apply methods span from
		// 0 to the length of the Spannable they are given.
		SpannableStringBuilder text = new SpannableStringBuilder();

		// getRowTime comes from the parent class, with the caller's start and end flags.
		SpannableStringBuilder rowTime = new SpannableStringBuilder(getRowTime(row, showStartTimePref, showEndTimePref));
		SpannableStringBuilder description = new SpannableStringBuilder();

		if (row.type == RowType.BIRTHDAY || row.type == RowType.ANNIVERSARY
				|| row.type == RowType.USER_ANNIVERSARY) {
			// The user's text format holds the name ("%t") and the age ("%a").
			description = getAnnualPrefixSuffix(row, row.description);
		} else if (!TextUtils.isEmpty(row.description)) {
			description = new SpannableStringBuilder(row.description);
		}
		// getLocation comes from the parent class. An empty location drops out through
		// showLocation.
		SpannableString location = new SpannableString(getLocation(row));
		// mShowLocation comes from the parent class. Both it and a non-empty location are needed
		// before any location text or its divider is added.
		boolean showLocation = mShowLocation && !TextUtils.isEmpty(location);

		// oneLineForText forces the one-line order even when the alternate layout is chosen.
		if (!alternateRowLayout || oneLineForText) {
			if (!TextUtils.isEmpty(rowTime)) {
				if (!TextUtils.isEmpty(timeDescriptionDivider)) {
					// The divider is appended before the span is applied, so it takes the time's
					// styling.
					rowTime.append(timeDescriptionDivider);
				}
				// Example: "10:00" with the default divider becomes "10:00: ", and the whole
				// string is styled as time.
				applyTimeSpan(rowTime, row, now);
				text.append(rowTime);
			}

			if (!TextUtils.isEmpty(description)) {
				// A divider is added after the description only when a location will follow it.
				if (showLocation && !TextUtils.isEmpty(dateTimeDivider)) {
					description.append(dateTimeDivider);
				}
				// Without a location, the description ends with no divider.
				applyColorSpan(description, row, now);
				text.append(description);
			}

			if (showLocation) {
				applyColorSpan(location, row, now);
				text.append(location);
			}
		} else {
			if (!TextUtils.isEmpty(description)) {
				applyColorSpan(description, row, now);
				text.append(description);
			}
			// The line break is added only when something will follow it.
			if (!TextUtils.isEmpty(rowTime) || showLocation) {
				// Example: a row with only a description gets no trailing line break.
				text.append("\n");
			}

			if (!TextUtils.isEmpty(rowTime)) {
				// Here the divider is only tested for null, so an empty divider is appended with
				// no effect.
				if (showLocation && dateTimeDivider != null) {
					rowTime.append(dateTimeDivider);
				}
				applyTimeSpan(rowTime, row, now);
				text.append(rowTime);
			}

			if (showLocation) {
				applyColorSpan(location, row, now);
				text.append(location);
			}
		}

		// A countdown is shown only for rows still in the future.
		if (eventCountdown && row.date > now) {
			// The countdown is appended with no divider of its own, and its style is decided
			// separately by applyCountdownSpan.
			SpannableStringBuilder countdown = new SpannableStringBuilder(getCountdown(row.date, countdownRemainder, 4, 4));
			applyCountdownSpan(countdown, row, now);
			text.append(countdown);
		}

		return text;
	}

	/**
	 * "event_text" is colored even when disabled, so it is the last fallback and always returns
	 * true from here.
	 */
	public boolean applyTextColor(Spannable s, String key) {
		// The default colour comes from AgendaWidgetPreferenceHelper.OldDefaults when the widget
		// has never stored "<key>_color".
		boolean applied = false;
		if (isEnabled(key) || key.equals("event_text")) {
			int color = getPreferences().getInt(key + "_color", AgendaWidgetPreferenceHelper.OldDefaults.getDefaultTextColor(key));
			// While scrolling, alpha is forced to 255 and only the RGB values are kept.
			if (mScrolling)
				color = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
			s.setSpan(new ForegroundColorSpan(color), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			applied = true;
		}
		return applied;
	}

	/**
	 * Applies the typeface, style, size and color of the text setting key, each only while the
	 * setting is enabled. With forceSize the size is applied in any case, for views whose own
	 * text size is left to the span.
	 */
	public boolean applyTextAppearanceAndSize(Spannable s, String key, boolean forceSize) {
		// Appearance and size are set before colour, but only the colour result is returned. For a
		// disabled key other than "event_text", nothing is set when forceSize is false.
		applyTextAppearance(s, key);
		applyTextSize(s, key, forceSize);

		return applyTextColor(s, key);
	}

	public boolean applyTextAppearance(Spannable s, String key) {
		boolean applied = false;

		if (isEnabled(key)) {
			// The "_type" value is a font family name handed to TypefaceSpan.
			String type = getPreferences().getString(key + "_type", AgendaWidgetPreferenceHelper.getTypefaceDefault(key));
			// The stored style is a numeric string passed to StyleSpan. A non-numeric value
			// throws NumberFormatException.
			int style = Integer.parseInt(getPreferences().getString(key + "_style", AgendaWidgetPreferenceHelper.OldDefaults.getStyleDefault(key)));

			s.setSpan(new StyleSpan(style), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			s.setSpan(new TypefaceSpan(type), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			applied = true;
		}

		return applied;
	}

	public boolean applyTextSize(Spannable s, String key, boolean force) {
		boolean applied = false;

		if (force || isEnabled(key)) {
			// Falls back to NORMAL_DEFAULT_FONT_SIZE when "<key>_size" was never stored.
			int size = getPreferences().getInt(key + "_size", AgendaWidgetPreferenceHelper.NORMAL_DEFAULT_FONT_SIZE);
			// On SDK 3 no size span is set, yet true is still returned so callers treat the size
			// as handled. Only SDK levels above 4 have the dip-aware span.
			if (Integer.parseInt(Build.VERSION.SDK) == 3) {
				applied = true;
			} else {
				AbsoluteSizeSpan span;
				if (Integer.parseInt(Build.VERSION.SDK) > 4)
					span = AbsoluteFontSizeWrapper.getAbsoluteSizeSpan(size, true);
				else
					span = new AbsoluteSizeSpan(size);

				s.setSpan(span, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				applied = true;
			}
		}
		return applied;
	}

	private boolean isEnabled(String key) {
		// Each key reads "<key>_enabled", and its default comes per key from
		// AgendaWidgetPreferenceHelper.
		return getPreferences().getBoolean(key + "_enabled", AgendaWidgetPreferenceHelper.getEnabledDefault(key));
	}
}
