/*
 * Turns calendar events, tasks and birthday rows into styled agenda text for a single widget,
 * using that widget's own preferences. The constructor reads every setting once into fields and
 * builds the DateUtils format mask, so later calls only format. createRowTimeDescription is the
 * main path: it builds time, description, location and countdown text, and styles each part
 * separately. Styling goes through getHighlightKey, which picks a preference key prefix.
 * applyTextAppearanceAndSize then reads the style, size and color stored under that prefix.
 * Subclasses share the protected fields and the today/tomorrow and day-count helpers.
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
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;

import com.evvefen.android.domain.Birthday;
import com.evvefen.android.domain.DateRow;
import com.evvefen.android.domain.RowType;
import com.evvefen.android.provider.calendar.model.Event;
import com.evvefen.android.provider.task.Task;
import com.evvefen.android.provider.task.TaskProvider;
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.preference.AgendaWidgetPreferenceHelper;
import com.fenrevel.agenda.preference.SharedPreferencesManager;
import com.fenrevel.agenda.util.AbsoluteFontSizeWrapper;
import com.fenrevel.agenda.util.MoreDateUtils;
import com.fenrevel.agenda.util.TimeUtils;

public abstract class WidgetFormatter {
	protected static final String TAG = "AWformatter";
	
	/**
	 * Per-widget preferences from SharedPreferencesManager; every key lookup in this class reads
	 * from here.
	 */
	protected SharedPreferences mPrefs;
	protected Context mContext;
	/**
	 * Snapshot of "now" taken in the constructor. Countdowns and getNumDays measure from this, not
	 * from the time argument the span methods receive.
	 */
	protected Time mTime;
	/**
	 * When true, applyTextColor forces full opacity on every text color it sets.
	 */
	protected boolean mScrolling;
	
	protected boolean mShowMultiDayDate;
	/**
	 * DateFormat pattern used for multi-day all-day ranges and for the end date of multi-day timed
	 * events.
	 */
	protected String dateFormat;
	/**
	 * Inserted before the location in both layouts, and between end date and end time for
	 * DURATION_MULTI_DIFF_TIME events.
	 */
	public String dateTimeDivider;
	/**
	 * Appended after the time text, only in the standard (non-alternate) layout.
	 */
	public String timeDescriptionDivider;
	
	protected boolean noDurationStartTime;
	protected boolean showEndTime;
	private boolean showLocation;
	public boolean alternateRowLayout;
	private boolean useCalendarColorForText;
	public boolean useRowBackground;
	
	
	public boolean alwaysShowRowDay;
	/**
	 * When true, the time part of a highlighted row keeps the plain row_time_text style, so only
	 * the description shows the highlight.
	 */
	public boolean highlightDescriptionOnly;
	
	public boolean eventCountdown;
	public boolean dayCountdown;
	public boolean countdownRemainder;
	protected boolean useTodayTomorrow;
	
	protected String timeFormat;
	/**
	 * Field initializer value only; createFormatMasks replaces it during construction with a
	 * DateUtils flag mask.
	 */
	public int ICON_STANDARD = 1;
	
	private boolean showCalendarColor;
	public boolean calendarColorPadding;
	
	public WidgetFormatter(Context context, int appWidgetId) {
		mContext = context;		
		// mPrefs has to be assigned before setPreferences runs, because every setting is read from
		// it.
		mPrefs = SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(context.getApplicationContext(), appWidgetId);
		
		setPreferences();
		mTime = new Time();
		mTime.set(System.currentTimeMillis());
		// timeUtils is created after setPreferences, so nothing in setPreferences may use it;
		// createRowTimeDescription needs it for countdowns.
		timeUtils = new TimeUtils(mPrefs, mContext);
	}
	
	private void setPreferences() {
        mShowMultiDayDate = mPrefs.getBoolean(mContext.getString(R.string.multiday_events_show_date_uri), true);       
        
        //Use inline date format string + date/time divider + description/time divider for formatted ordering...
        dateFormat = mPrefs.getString((String)mContext.getResources().getText(R.string.inline_date_format_uri), (String)mContext.getResources().getText(R.string.inline_date_format_default));
        dateTimeDivider =  mPrefs.getString((String)mContext.getResources().getText(R.string.second_third_divider_uri), ", ");
        timeDescriptionDivider = mPrefs.getString((String)mContext.getResources().getText(R.string.third_fourth_divider_uri), ": ");
        noDurationStartTime = mPrefs.getBoolean(mContext.getResources().getString(R.string.show_no_duration_start_time_uri), false);
        showEndTime = mPrefs.getBoolean(mContext.getResources().getString(R.string.time_format_show_end_time_uri), true);

        showLocation = mPrefs.getBoolean(mContext.getResources().getString(R.string.location_indicator_uri), false);
        alternateRowLayout = mPrefs.getBoolean(mContext.getResources().getString(R.string.alternate_row_layout_uri), false);
        useCalendarColorForText = mPrefs.getBoolean(mContext.getResources().getString(R.string.highlight_use_calendar_colour_uri), false);

        mScrolling = mPrefs.getBoolean(mContext.getResources().getString(R.string.use_scrolling_uri), false);
        useRowBackground = mPrefs.getBoolean(mContext.getResources().getString(R.string.use_row_background_skin_uri), true);
        
        highlightDescriptionOnly = mPrefs.getBoolean(mContext.getResources().getString(R.string.highlight_description_only_uri), false);
        // Builds ICON_STANDARD from the 24-hour and abbreviated-month settings; getRowTime needs
        // that mask before any row is formatted.
        createFormatMasks();

        showCalendarColor = mPrefs.getBoolean(mContext.getString(R.string.show_calendar_color_uri), true);
        calendarColorPadding = mPrefs.getBoolean(mContext.getString(R.string.use_calendar_color_padding_uri), true);
        alwaysShowRowDay = mPrefs.getBoolean(mContext.getString(R.string.date_row_show_every_day_uri), false);
        
        eventCountdown = mPrefs.getBoolean(mContext.getString(R.string.show_event_countdown_uri), false);
        dayCountdown = mPrefs.getBoolean(mContext.getString(R.string.show_day_countdown_uri), false);
        countdownRemainder = mPrefs.getBoolean(mContext.getString(R.string.show_countdown_remainder_uri), false);
        useTodayTomorrow = mPrefs.getBoolean(mContext.getString(R.string.use_today_string_uri), false);
	}
	
    boolean currentTask(Task row, long time) {
        long rowTime = DateRow.getOffsetTime(row.date);
    	return DateUtils.isToday(rowTime); 
    }

    /**
     * Returns "" when nothing special applies, so callers fall back to per-type colors. Events:
     * with highlighting enabled (default true), an all-day event that is today or overlaps time
     * gets the all-day key, and a timed event that overlaps time gets the event key. Otherwise any
     * event dated today gets the today key. Tasks with date 0 have no due date and get "".
     * Birthdays only get the today key.
     */
    protected String getHighlightKey(DateRow row, long time) {
    	String highlightKey = "";
    	long rowTime = DateRow.getOffsetTime(row.date);
    	
    	switch(row.type) {
    	case EVENT:
    		Event evt = (Event)row;
        	// Events that should not be offset are tested on their raw date instead of the offset
        	// time.
        	rowTime = evt.shouldOffset() ? rowTime : row.date;
        	
        	
        	
    		boolean isToday = DateUtils.isToday(rowTime);
    		if(mPrefs.getBoolean("highlight_event_text_enabled", true)) {
    			if(evt.allDay) {
    				if(isToday || evt.overlaps(time)) {
    					highlightKey = "highlight_allday_event_text";
    				}
    			}
    			else {
    				if(evt.overlaps(time)) {
    					highlightKey = "highlight_event_text";
    				}
    			}
    		}
    		
    		if(TextUtils.isEmpty(highlightKey) && isToday) {
    			highlightKey = "highlight_todays_event_text";
    		}
    		
    		break;
    	case TASK:
    		boolean isMidnightDateTask = isMidnightTodayTask(row.date, time);
    		if(row.date != 0) {
    			// A task due exactly at today's midnight is earlier than now but is not counted
    			// overdue. It falls through to the today check instead.
    			if(row.date < time && !isMidnightDateTask) {
    				highlightKey = "overdue_tasks_format";
    			}
    			else if(DateUtils.isToday(row.date)) {
    				highlightKey = "highlight_todays_event_text";
    			}
    		}
    		break;
    	case BIRTHDAY:
    		boolean isTodayBirthday = DateUtils.isToday(row.date);
    		if(isTodayBirthday) {
    			highlightKey = "highlight_todays_event_text";
    		}
    		break;
    	case DATE:
    		break;
    	}
    	return highlightKey;
    }
       
    
    
	/**
	 * A non-empty highlight key wins only if its color actually applies. That happens when the
	 * key's _enabled preference is on, or when the key is event_text. Otherwise the row type's
	 * normal coloring is used. Returns whether any color span was set.
	 */
	public boolean applyColorSpan(Spannable s, DateRow row, long time) {
		boolean applied = false;
        switch(row.type) {
        	case EVENT:
        		String highlightEvtKey = getHighlightKey(row, time);
        		if(!TextUtils.isEmpty(highlightEvtKey) && applyTextAppearanceAndSize(s, highlightEvtKey)) {
        			applied = true;
        		}
        		else {
        			applied = applyEventColor(s, (Event)row);
        		}
        		break;
        	case TASK:
        		String highlightTaskKey = getHighlightKey(row, time);
        		if(!TextUtils.isEmpty(highlightTaskKey) && applyTextAppearanceAndSize(s, highlightTaskKey)) {
        			applied = true;
        		}
        		else {
        			applied = applyTaskColor(s, row);
        		}
        		break;
        	case BIRTHDAY:
        		String highlightBirthdayKey = getHighlightKey(row, time);
        		if(!TextUtils.isEmpty(highlightBirthdayKey) && applyTextAppearanceAndSize(s, highlightBirthdayKey)) {
        			applied = true;
        		}
        		else {
        			applied = applyBirthdayColor(s, row);
        		}
        		break;
    		default:
    			if(applyCalendarColor(s, row, "event_text")) {
    				applied = true;
    			}
	        	else if(applyTextAppearanceAndSize(s, "event_text")) { 
	        		applied = true;
	        	}
	        	break;
        }
        return applied;
	}
	
	/**
	 * Order of preference: calendar color (when that setting is on), then the birthday style, then
	 * the generic event_text style, which always sets a color.
	 */
	private boolean applyBirthdayColor(Spannable s, DateRow row) {
		boolean applied = false;
		if(applyCalendarColor(s, row, "event_text")) {
			applied = true;
		}
		else if(applyTextAppearanceAndSize(s, "contact_birthday_text")) {
			applied = true;
		}
		else {
			applied = applyTextAppearanceAndSize(s, "event_text");
		}
		return applied;
	}
	
	private boolean applyTaskColor(Spannable s, DateRow row) {
		boolean applied = false;
		if(applyCalendarColor(s, row, "event_text")) {
			applied = true;
		}
		else if(applyTextAppearanceAndSize(s, "task_text")) {
			applied = true;
		}
		else {
			applied = applyTextAppearanceAndSize(s, "event_text");
		}
		return applied;
	}
	
	/**
	 * All-day events try their own style first, even before calendar color. A disabled all-day
	 * style falls through to calendar color or event_text.
	 */
	private boolean applyEventColor(Spannable s, Event event) {
    	boolean applied = false;
    	
    	if(event.allDay && applyTextAppearanceAndSize(s, "allday_event_text")) {
			applied = true;
		}
    	else if(applyCalendarColor(s, event, "event_text")) {
    		applied = true;
    	}
    	else if(applyTextAppearanceAndSize(s, "event_text")) { 
    		applied = true;
    	}
    	
    	return applied;
	}
	
	/**
	 * Sets the row's own color over the whole text and still applies size and appearance from the
	 * given key. Returns false without touching the text when calendar-colored text is off.
	 */
	private boolean applyCalendarColor(Spannable s, DateRow dateRow, String key) {
		boolean applied = false;
		
		if(useCalendarColorForText) {
			s.setSpan(new ForegroundColorSpan(dateRow.color), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			applyTextSize(s, key);
			applyTextAppearance(s, key);
			applied = true;
		}
		return applied;
	}

	public boolean showCalendarColor() {
		return showCalendarColor; 
	}
	
	/**
	 * Only events have locations. A blank or whitespace-only location becomes "", but a non-blank
	 * one is returned untrimmed.
	 */
	CharSequence getLocation(DateRow row) {
    	CharSequence location = "";
    	if(row.type == RowType.EVENT) {
    		Event evt = (Event)row;
    		if(evt.location != null && !evt.location.trim().equals("")) {
    			location = evt.location;
    		}
    	}
    	return location;
    }
	
	private boolean applyTimeColor(SpannableStringBuilder s) {
		return applyTextAppearanceAndSize(s, "row_time_text");
	}

	private boolean applyCountdownColor(SpannableStringBuilder s) {
		return applyTextAppearanceAndSize(s, "countdown_text");
	}
	
	/**
	 * Applies color span to locations.
	 * @param s
	 * @param row
	 * @param time
	 */
	
	private void applyLocationSpan(SpannableString s, DateRow row, long time) {
		applyColorSpan(s, row, time);
	}
	
	/**
	 * Styles the time with row_time_text when the row has no highlight, or when only descriptions
	 * are highlighted. If that style's color is disabled, or the row is highlighted, the time gets
	 * the same coloring as the description.
	 */
	private boolean applyTimeSpan(SpannableStringBuilder s, DateRow row, long time) {
		String highlightkey = getHighlightKey(row, time);
		if((TextUtils.isEmpty(highlightkey) || highlightDescriptionOnly) && applyTimeColor(s)) {
			return true;
		}
		else {
			return applyColorSpan(s, row, time);
		}
	}
	
	/**
	 * Like applyTimeSpan, but highlightDescriptionOnly is ignored, so a highlighted row always
	 * colors its countdown with the highlight.
	 */
	private boolean applyCountdownSpan(SpannableStringBuilder s, DateRow row, long time) {
		String highlightkey = getHighlightKey(row, time);
		if(TextUtils.isEmpty(highlightkey) && applyCountdownColor(s)) {
			return true;
		}
		else {
			return applyColorSpan(s, row, time);
		}
	}
	
	/**
	 * Applies color span to descriptions.
	 * @param title
	 * @param row
	 * @param time
	 */
	private void applyDescriptionSpan(SpannableStringBuilder title, DateRow row, long time) {
		applyColorSpan(title, row, time);
	}	
    
    /**
     * Each part is spanned before it is appended, so each span covers only that part. Standard
     * layout: time + timeDescriptionDivider, then description, then dateTimeDivider + location.
     * Alternate layout: description, a newline if time or location follows, then time, then
     * dateTimeDivider + location. Location appears only when showLocation is on and the location
     * is non-blank.
     */
    public Spannable createRowTimeDescription(DateRow row, long time) {
    	SpannableStringBuilder text = new SpannableStringBuilder();
    	
        SpannableStringBuilder rowTime = new SpannableStringBuilder(getRowTime(row));
        SpannableStringBuilder description = new SpannableStringBuilder();
        
        if(!TextUtils.isEmpty(row.description)) {
        	description = new SpannableStringBuilder(row.description);
        }
        SpannableString location = new SpannableString(getLocation(row));
        
        if(row.type == RowType.BIRTHDAY) {
        	// Runs before layout so that the prefix and age are styled as part of the description.
        	setBirthdayPrefixSuffix(row, description);
        }
        
        if(!alternateRowLayout) {
        	if(!TextUtils.isEmpty(rowTime))  {
        		if (!TextUtils.isEmpty(timeDescriptionDivider)) {
        			rowTime.append(timeDescriptionDivider);
        		}
        		applyTimeSpan(rowTime, row, time);
        		text.append(rowTime);
        	}
        	
        	if(!TextUtils.isEmpty(description)) {
        		if(showLocation && !TextUtils.isEmpty(location) && !TextUtils.isEmpty(dateTimeDivider)) {
        			description.append(dateTimeDivider);
        		}
        		applyDescriptionSpan(description, row, time);
        		text.append(description);
        	}
        	
        	if(showLocation && !TextUtils.isEmpty(location)) {
        		applyLocationSpan(location, row, time);
        		text.append(location);
        	}
        	
        }
        else {
        	if(!TextUtils.isEmpty(description)){
        		applyDescriptionSpan(description, row, time);
        		text.append(description);
        	}
        	if(!TextUtils.isEmpty(rowTime) || (showLocation && !TextUtils.isEmpty(location))) {
        		text.append("\n");
        	}
        	
        	if(!TextUtils.isEmpty(rowTime)) {
	        	if(showLocation && !TextUtils.isEmpty(location) && dateTimeDivider != null) {
	        		rowTime.append(dateTimeDivider);
	        	}
	        	
	        	applyTimeSpan(rowTime, row, time);
	        	text.append(rowTime);
        	}
        	
        	if(showLocation && !TextUtils.isEmpty(location)) {
        		applyLocationSpan(location, row, time);
        		text.append(location);
        	}
        }
        
        // Countdowns are added only for rows later than time. The difference is taken against the
        // constructor snapshot mTime.
        if(eventCountdown && row.date > time) {
        	long difference = TimeUtils.getDifference(row.date, mTime.toMillis(true));
        	SpannableStringBuilder countdown = new SpannableStringBuilder(timeUtils.getCountdown(difference, countdownRemainder, 4, 4));
        	applyCountdownSpan(countdown, row, time);
        	text.append(countdown);
        }
        
        return text;
    }
    
    /**
     * Example: description "X" with a parseable birthday gives the birthday string, a space, "X",
     * then " (age)". If parsing or the Birthday cast throws, the age suffix is dropped but the
     * prefix is still inserted.
     */
    private void setBirthdayPrefixSuffix(DateRow row, SpannableStringBuilder description) {
    	String yrsOld = "";
    	
    	try {
	    	Time dob = new Time();
	    	dob.parse3339(((Birthday)row).birthday);
	    	long t = TimeUtils.getDifference(row.date, dob.toMillis(true));
	    	// The age is truncated by integer division, so a partial year never rounds up.
	    	long age = t / 31449600000L; //convert number to years
	    	yrsOld = " (" + age + ")";
    	} catch(Exception e) {
    		Log.d(TAG, "could not parse birthday when formatting");
    	}
    	
	    String prefix = mContext.getString(R.string.birthday) + " ";
	    description.insert(0, prefix);
	    description.append(yrsOld);
    }
  	
	/**
	 * event_text applies its color even when its _enabled flag is off, which makes it the
	 * last-resort style in the apply chains.
	 */
	public boolean applyTextColor(Spannable s, String key) {
    	boolean applied = false;
        // Both the enabled default and the color default come from AgendaWidgetPreferenceHelper
        // for the given key.
        if(mPrefs.getBoolean(key + "_enabled", AgendaWidgetPreferenceHelper.getEnabledDefault(key)) || key.equals("event_text")) {
            int color = mPrefs.getInt(key + "_color", AgendaWidgetPreferenceHelper.OldDefaults.getDefaultTextColor(key));
            if (mScrolling) //force an opaque color while scrolling
                color = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
            s.setSpan(new ForegroundColorSpan(color), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            applied = true;
        }
        return applied;
    }
	
    /**
     * Appearance and size are applied first for their side effects. Only the color result decides
     * the return value, so callers treat "applied" as "a color was set".
     */
    public boolean applyTextAppearanceAndSize(Spannable s, String key) {  
    	applyTextAppearance(s, key);
    	applyTextSize(s, key);
        
        return applyTextColor(s, key);
    }
    
    
    public boolean applyTextAppearance(Spannable s, String key) {
        boolean applied = false;
        
        if(mPrefs.getBoolean(key + "_enabled", AgendaWidgetPreferenceHelper.getEnabledDefault(key))) {
	    	String type = mPrefs.getString(key + "_type", "sans_serif");
	        String style = String.valueOf("0");
	        // The style is stored as a string and parsed here, so a non-numeric stored value
	        // throws NumberFormatException.
	        int styleInt = Integer.parseInt(mPrefs.getString(key + "_style", style));
	    	
	    	s.setSpan(new StyleSpan(styleInt), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	s.setSpan(new TypefaceSpan(type), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    	applied = true;
        }
        
        return applied;
    } 

    /**
     * Size defaults to 13. On SDK 3 no size span is added, yet the method still reports success.
     * Above SDK 4 the span comes from AbsoluteFontSizeWrapper with its second argument true;
     * otherwise a plain AbsoluteSizeSpan is built.
     */
    public boolean applyTextSize(Spannable s, String key) {
        boolean applied = false;
        
        if(mPrefs.getBoolean(key + "_enabled", AgendaWidgetPreferenceHelper.getEnabledDefault(key))) {        
        	int size = mPrefs.getInt(key + "_size", 13);
        	if(Integer.parseInt(Build.VERSION.SDK) == 3) //if android 1.5, do not apply a size span
        		applied = true;
 		else { 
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
    
    /**
     * True only if the task time is exactly a midnight and equals today's midnight as computed
     * from currentTime.
     */
    private boolean isMidnightTodayTask(long time, long currentTime) {
    	boolean isMidnight = MoreDateUtils.isMidnight(time);
    	boolean isToday = false;
    	
    	if(isMidnight) {
    		long timeMidnight = toMidnight(currentTime);
    		isToday = timeMidnight == time;
    	
    	}
    	return isToday;
    }
    
    /**
     * Zeroes hour, minute and second in local time, keeping the date, e.g. 14:35:10 on a given day
     * becomes 00:00:00 of that same day.
     */
    private long toMidnight(long time) {
    	Time t = new Time();
    	t.set(time);
    	t.second = 0;
    	t.hour = 0;
    	t.minute = 0;
    	return t.toMillis(false);
    }
    
	/**
	 * Any time that is not today gets the tomorrow string, including past or far-off dates. The
	 * caller has to check isTodayTomorrow first.
	 */
	protected String getTodayTomorrow(long time) {
		String todayTomorrow = "";
		if(DateUtils.isToday(time)) {
			todayTomorrow = mPrefs.getString(mContext.getString(R.string.today_string_uri), 
						mContext.getString(R.string.today_string_default));
		}
		else {
			todayTomorrow = mPrefs.getString(mContext.getString(R.string.tomorrow_string_uri), 
						mContext.getString(R.string.tomorrow_string_default));
		}
		return todayTomorrow;
	}
	
	protected boolean isTodayTomorrow(long time) {
		// The second test subtracts one day, so a time tomorrow maps back into today and passes.
		return DateUtils.isToday(time) ? true : DateUtils.isToday(time - 86400000L);
	}

	/**
	 * If row is after mTime, the result is whole days from row to time, e.g. row + 3.5 days gives
	 * "3 days". Otherwise the days from mTime to time are counted, plus one. For example, time =
	 * mTime + 2.5 days gives 2 + 1 = "3 more days", while a count of 1 yields "".
	 */
	protected String getNumDays(long row, long time) {
		String numDays = "";
		if(row > mTime.toMillis(true)) {
			numDays = ((time - row) / 86400000L) + " days";
		}
		else {
			int num = (int) ((time - mTime.toMillis(true)) / 86400000L);
			num++;
			if(num > 1) {
				numDays = num + " more days";
			}
		}
		
		return numDays;
	}	
        
    /**
     * Returns "" for rows with no time text, such as single-day all-day events and date rows;
     * createRowTimeDescription then leaves out the time part and its divider.
     */
    public CharSequence getRowTime(DateRow row) {
    	CharSequence rowTime = "";
    	
    	if(row.type == RowType.EVENT) {
    		switch(((Event)row).durationType) {
	    		case STANDARD:
	    			rowTime = formatDateRangeWithDateUtils(((Event)row).date, ((Event)row).endDate, showEndTime, ICON_STANDARD);
	    			break;
	    		case ALL_DAY_DURATION_ONE:
	    			rowTime = "";
	    			break;
	    		case ALL_DAY_DURATION_ZERO:
	    			// Zero-length all-day events show a time only when noDurationStartTime is set.
	    			rowTime = noDurationStartTime ? formatDateRangeWithDateUtils(((Event)row).date, ((Event)row).endDate, showEndTime, ICON_STANDARD) : "";
	    			break;
	    		case ALL_DAY_DURATION_MULTI:
	    			rowTime = formatDateRangeWithFormatString((Event)row);
	    			break;    			
	    		case DURATION_MULTI_DIFF_TIME: 
	    			Event evt = (Event)row;
	    			// Produces start time, " - ", the end date in dateFormat, dateTimeDivider,
	    			// then the end time.
	    			rowTime = getFormattedTime(evt.date, ICON_STANDARD) + " - " 
	    					 + DateFormat.format(dateFormat, evt.endDate).toString() 
	    					 + dateTimeDivider + getFormattedTime(evt.endDate, ICON_STANDARD);
	    			break;
				default:
					break;
    			}
    		}
    	
    	else if(row.type == RowType.TASK) {
    		// Only ASTRID tasks get a time. Tasks from other providers always return "".
    		if(((Task)row).taskProvider == TaskProvider.ASTRID) {
	    		Time t = new Time();
	    		t.set(row.date + 1000);
	    		// One hour is added to the due time when Time reports DST one second after it. A
	    		// result landing on midnight, or a date of 0, counts as date-only and shows no
	    		// time.
	    		long timeFromDate = t.isDst > 0 ? row.date + 3600000L : row.date;
	    		rowTime = row.date != 0 && !MoreDateUtils.isMidnight(timeFromDate + 1000) ?
	    				formatDateRangeWithDateUtils(((Task)row).date, ((Task)row).date, false, ICON_STANDARD) : "";
    		}
    	}
    	
    	return rowTime;
    }
    
    protected String getFormattedTime(long time, int ICON_STANDARD) {
    	return DateUtils.formatDateTime(mContext, time, ICON_STANDARD);
    }
    
    /**
     * Offset events are shifted with DateRow.getOffsetNew before formatting, so the displayed
     * dates follow the offset values.
     */
    public String formatDateRangeWithFormatString(Event row) {
    	String range = "";
    	long startMillis = row.date;
    	long endMillis = row.endDate;
    	
    	if(row.shouldOffset()) {
        	startMillis = DateRow.getOffsetNew(startMillis);
        	endMillis = DateRow.getOffsetNew(endMillis);
    	}
    	
    	if(showEndTime) {
	    	Time end = new Time();
    		end.set(endMillis);
	    	// An end exactly at 00:00:00 is moved back one day. For example, start day 3 and end
	    	// day 5 at midnight prints as day 3 - day 4.
	    	if((end.hour | end.minute | end.second) == 0) {
	    		end.monthDay -= 1;
	    		end.normalize(true);
	    	}
	
	    	range = DateFormat.format(dateFormat, startMillis).toString() + " - " +
					DateFormat.format(dateFormat, end.toMillis(true)).toString();
    	}
    	else {
    		range = DateFormat.format(dateFormat, startMillis).toString();
    	}
    	
    	
    	return range;
    }
    
    /**
     * With showEndTime, DateUtils formats the whole range. Otherwise only the start is formatted,
     * and endMillis is ignored.
     */
    public String formatDateRangeWithDateUtils(long startMillis, long endMillis, boolean showEndTime, int mask) {
    	String range = "";
    	if(showEndTime) {
    		range = DateUtils.formatDateRange(mContext, startMillis, endMillis, mask);
    	}
    	else {
    		range = DateUtils.formatDateTime(mContext, startMillis, mask);
    	}
    	return range;
    }
       
    /**
     * Builds the same StyleSpan as applyTextAppearance, but without checking the key's _enabled
     * flag.
     */
    private StyleSpan getStyle(String key) {
    	String style = String.valueOf("0");
    	int styleInt = Integer.parseInt(mPrefs.getString(key + "_style", style));
    	return new StyleSpan(styleInt);
    }

    private TypefaceSpan getTypeface(String key) {
    	String type = mPrefs.getString(key + "_type", "sans_serif");
    	return new TypefaceSpan(type);
    }
	
	/**
	 * The flags are summed as separate bits. For example, abbreviated month plus 24-hour gives
	 * FORMAT_ABBREV_MONTH + FORMAT_SHOW_TIME + FORMAT_24HOUR. Turning off abbreviation drops only
	 * that bit, and 12-hour uses FORMAT_12HOUR.
	 */
	void createFormatMasks() {
        boolean time24 = mPrefs.getBoolean(mContext.getResources().getString(R.string.time_format_24_uri), false);
        int ampm = time24 ? DateUtils.FORMAT_24HOUR : DateUtils.FORMAT_12HOUR;
        
        ICON_STANDARD = 0;
        boolean abbrevMonth = mPrefs.getBoolean(mContext.getString(R.string.time_format_abbrev_month_uri), true);
    	if(abbrevMonth) 	ICON_STANDARD += DateUtils.FORMAT_ABBREV_MONTH;
    	ICON_STANDARD += DateUtils.FORMAT_SHOW_TIME;
        ICON_STANDARD += ampm;
	}

	/**
	 * Assigned in the constructor and used to build countdown text in createRowTimeDescription.
	 */
	TimeUtils timeUtils;
}
