package com.fenrevel.agenda.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.evvefen.android.agenda.util.PreferenceUtils;
import com.evvefen.android.domain.DateRow;
import com.evvefen.android.domain.DurationType;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.evvefen.android.provider.calendar.model.Event;
import com.evvefen.android.provider.task.Task;
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.skin.util.SkinHelper;
import com.fenrevel.agenda.util.AWPreferenceUtils;

/**
 * Helper class for widget preferences
 */
public class AgendaWidgetPreferenceHelper extends PreferenceUtils {
    private static final String TAG = "AgendaWidgetPreferenceHelper";

    /**
     * Fixed defaults that need no Context. Unlike getDefaultTextColor(Context, String) below, most
     * text here defaults to white.
     */
    public static class OldDefaults {
        /**
         * Get default color for a font preference
         *
         * @param attr preference name
         * @return     default color
         */
        public static int getDefaultTextColor(String attr) {
            // Unlisted attributes default to white. attr must be non-null or equals throws
            // NullPointerException.
            int res = Color.WHITE;
            if (attr.equals(PREF_EVENT_TEXT)) {
                res = Color.WHITE;
            } else if (attr.equals(PREF_CONTACT_BIRTHDAY_TEXT)) {
                res = Color.WHITE;
            } else if (attr.equals(PREF_ALLDAY_EVENT_TEXT)) {
                res = Color.WHITE;
            } else if (attr.equals(PREF_HIGHLIGHT_ALLDAY_EVENT_TEXT)) {
                res = 0xFFFFFE00;
            } else if (attr.equals(PREF_HIGHLIGHT_TODAYS_EVENT_TEXT)) {
                res = Color.YELLOW;
            } else if (attr.equals(PREF_HIGHLIGHT_EVENT_TEXT)) {
                res = Color.YELLOW;
            } else if (attr.equals(PREF_ICON_DATE_TEXT)) {
                res = Color.BLACK;
            } else if (attr.equals(PREF_TASK_TEXT)) {
                res = 0xF7FFFFFF;
            } else if (attr.equals(PREF_OVERDUE_TASK_TEXT)) {
                res = Color.RED;
            } else if (attr.equals(PREF_ROW_DATE_TEXT)) {
                res = Color.WHITE;
            } else if (attr.equals(PREF_CURRENT_DATE_TEXT)) {
                res = Color.WHITE;
            } else if (attr.equals(PREF_ROW_TIME_TEXT)) {
                res = Color.WHITE;
            } else if (attr.equals(PREF_COUNTDOWN_TEXT)) {
                res = Color.WHITE;
            } else if (attr.equals(PREF_LOCATION_TEXT)) {
                res = Color.WHITE;
            } else if (attr.equals(PREF_CONTACT_ANNIVERSARY_TEXT)) {
                res = Color.WHITE;
            } else if (attr.equals(PREF_HIGHLIGHT_PAST_EVENT_TEXT)) {
                res = Color.parseColor("#6b6b6b");
            }
            return res;
        }

        /**
         * Whether a preference should be enabled by default
         *
         * @param attr preference name
         * @return     whether attribute should be enabled by default
         */
        public static boolean getEnabledDefault(String attr) {
            // Only the listed attributes default to disabled; every other attribute is enabled.
            return !(attr.equals(PREF_CONTACT_BIRTHDAY_TEXT) ||
                    attr.equals(PREF_TASK_TEXT) ||
                    attr.equals(PREF_ROW_DATE_TEXT) ||
                    attr.equals(PREF_ROW_TIME_TEXT) ||
                    attr.equals(PREF_COUNTDOWN_TEXT) ||
                    attr.equals(PREF_LOCATION_TEXT));
        }

        /**
         * Get default style for a font preference
         *
         * @param attr preference name
         * @return     default style
         */
        public static String getStyleDefault(String attr) {
            // Returns the Typeface constant as a string, for example "1" for BOLD and "0" for
            // NORMAL.
            return String.valueOf((
                        attr.equals(PREF_EVENT_TEXT) ? Typeface.NORMAL :
                        attr.equals(PREF_CONTACT_BIRTHDAY_TEXT) ? Typeface.NORMAL :
                        attr.equals(PREF_ALLDAY_EVENT_TEXT) ? Typeface.NORMAL :
                        attr.equals(PREF_HIGHLIGHT_ALLDAY_EVENT_TEXT) ? Typeface.BOLD :
                        attr.equals(PREF_HIGHLIGHT_TODAYS_EVENT_TEXT) ? Typeface.BOLD :
                        attr.equals(PREF_HIGHLIGHT_EVENT_TEXT) ? Typeface.BOLD :
                        attr.equals(PREF_ICON_DATE_TEXT) ? Typeface.NORMAL :
                        attr.equals(PREF_TASK_TEXT) ? Typeface.NORMAL :
                        attr.equals(PREF_OVERDUE_TASK_TEXT) ? Typeface.BOLD :
                        attr.equals(PREF_ROW_DATE_TEXT) ? Typeface.BOLD :
                        attr.equals(PREF_ROW_TIME_TEXT) ? Typeface.NORMAL :
                        attr.equals(PREF_COUNTDOWN_TEXT) ? Typeface.NORMAL :
                        attr.equals(PREF_LOCATION_TEXT) ? Typeface.NORMAL :
                        attr.equals(PREF_CONTACT_ANNIVERSARY_TEXT) ? Typeface.NORMAL :
                        attr.equals(PREF_HIGHLIGHT_PAST_EVENT_TEXT) ? Typeface.NORMAL :
                        Typeface.NORMAL));
        }
    }

    /**
     * Get default color for a font preference
     *
     * @param attr preference name
     * @return     default color
     */
    public static int getDefaultTextColor(Context ctx, String attr) {
        // Unlisted attributes default to black. Highlight and task colors come from color
        // resources, so they need a Context.
        int res = Color.BLACK;
        if (attr.equals(PREF_HIGHLIGHT_ALLDAY_EVENT_TEXT)) {
            res = ctx.getResources().getColor(R.color.default_highlight_allday);
        } else if (attr.equals(PREF_HIGHLIGHT_TODAYS_EVENT_TEXT)) {
            res = ctx.getResources().getColor(R.color.default_highlight_todays);
        } else if (attr.equals(PREF_HIGHLIGHT_EVENT_TEXT)) {
            res = ctx.getResources().getColor(R.color.default_highlight_event);
        } else if (attr.equals(PREF_ICON_DATE_TEXT)) {
            res = Color.BLACK;
        } else if (attr.equals(PREF_TASK_TEXT)) {
            res = ctx.getResources().getColor(R.color.default_task);
        } else if (attr.equals(PREF_OVERDUE_TASK_TEXT)) {
            res = ctx.getResources().getColor(R.color.default_overdue_task);
        } else if (attr.equals(PREF_HIGHLIGHT_PAST_EVENT_TEXT)) {
            res = Color.parseColor("#6b6b6b");
        }
        return res;
    }

    public static final String DOUBLE_REFRESH = "double_refresh";
    public static final String ONLY_REFRESH_NATIVE_DATA = "only_refresh_native_data";
    public static final String FIRST_REFRESH = "first";

    public static final int SMALL_DEFAULT_FONT_SIZE = 11;
    public static final int NORMAL_DEFAULT_FONT_SIZE = 13;
    public static final int LARGE_DEFAULT_FONT_SIZE = 15;
    public static final int MEDIUM_ICON_DEFAULT_FONT_SIZE = 11;
    public static final int TALL_ICON_DEFAULT_FONT_SIZE = 12;

    public static final String PREF_EVENT_TEXT = "event_text";
    public static final String PREF_ALLDAY_EVENT_TEXT = "allday_event_text";
    public static final String PREF_CONTACT_BIRTHDAY_TEXT = "contact_birthday_text";
    public static final String PREF_HIGHLIGHT_ALLDAY_EVENT_TEXT = "highlight_allday_event_text";
    public static final String PREF_HIGHLIGHT_TODAYS_EVENT_TEXT = "highlight_todays_event_text";
    public static final String PREF_HIGHLIGHT_EVENT_TEXT = "highlight_event_text";
    public static final String PREF_HIGHLIGHT_PAST_EVENT_TEXT = "highlight_past_event_text";
    public static final String PREF_ICON_DATE_TEXT = "icon_date_text";
    public static final String PREF_TASK_TEXT = "task_text";

    public static final String PREF_COUNTDOWN_TEXT = "countdown_text";
    public static final String PREF_LOCATION_TEXT = "location_text";

    public static final String PREF_ROW_DATE_TEXT = "row_date_text";
    public static final String PREF_CURRENT_DATE_TEXT = "current_date_text";
    public static final String PREF_ROW_TIME_TEXT = "row_time_text";

    /**
     * The stored key strings differ from the constant names. Existing saved preferences depend on
     * the strings, not the names.
     */
    public static final String PREF_CONTACT_ANNIVERSARY_TEXT = "anniversary_birthday_text";
    public static final String PREF_OVERDUE_TASK_TEXT = "overdue_tasks_format";

    public static final String PREF_USE_SCROLLING = "use_scrolling";

    public static final String SHOULD_REFRESH_LAYOUT = "should_refresh_layout";

    /**
     * Covers every text attribute with defaults above except the icon date and anniversary keys.
     */
    public static final String[] ROW_TEXT_PREFERENCES = {
            PREF_CONTACT_BIRTHDAY_TEXT,
            PREF_ALLDAY_EVENT_TEXT,
            PREF_EVENT_TEXT,
            PREF_HIGHLIGHT_ALLDAY_EVENT_TEXT,
            PREF_HIGHLIGHT_TODAYS_EVENT_TEXT,
            PREF_HIGHLIGHT_EVENT_TEXT,
            PREF_TASK_TEXT,
            PREF_OVERDUE_TASK_TEXT,
            PREF_ROW_TIME_TEXT,
            PREF_ROW_DATE_TEXT,
            PREF_CURRENT_DATE_TEXT,
            PREF_COUNTDOWN_TEXT,
            PREF_LOCATION_TEXT,
            PREF_HIGHLIGHT_PAST_EVENT_TEXT
    };

    public static final String LANGUAGE_PACKAGE = "com.evvefen.android.agenda.agendawidgettranslations";

    public static int[] notFree = {
        R.string.skin_customization_uri,
        R.string.show_event_countdown_uri,
        R.string.show_day_countdown_uri,
        R.string.widget_title_uri,
        R.string.use_global_color_symbol_uri,
        R.string.use_custom_skin_uri
    };

    public static final String USE_ALTERNATE_LAYOUT = "use_alternate_layout";
    public static final String CURRENT_LAYOUT = "current_layout";
    public static final String ALTERNATE_LAYOUT = "alternate_layout";
    public static final String LAST_UPDATE = "lastUpdate";
    public static final String WIDGET_TITLE = "widget_title_custom_value";
    public static final String WIDGET_CONFIGURED = "widget_configured";

    public static final String FRAGMENT_WARNING = "fragment_warning";
    public static final String PREVIEW_WARNING = "preview_warning";

    public static final String SHOW_PREVIEW_KEY = "simple_appearance_settings";
    public static final String TEXT_APPEARANCE_INSTRUCTIONS = "text_appearance_instructions";
    public static final String SCROLLING_LIMITATIONS = "scrolling_limitations";

    /**
     * Check whether a boolean setting is on
     *
     * @param context Context
     * @param which   Setting key
     */
    public static boolean isToggleOn(Context context, String which) {
        // Delegates with the shared set's id, as the two-argument setToggle does, so both overloads
        // read and write the same preferences.
        return isToggleOn(context, SharedPreferencesManager.GLOBAL_ID, which);
    }

    /**
     * Set a toggle
     *
     * @param context Context
     * @param toggler Setting key
     * @param newValue New value of setting
     */
    public static void setToggle(Context context, String toggler, boolean newValue) {
        setToggle(context, SharedPreferencesManager.GLOBAL_ID, toggler, newValue);
    }

    /**
     * Check whether a boolean setting is on
     *
     * @param context Context
     * @param widgetId Widget to use
     * @param which   Setting key
     * @return Value of setting
     */
    public static boolean isToggleOn(Context context, int widgetId, String which) {
        SharedPreferences prefs = AWPreferenceUtils.fetchPreferences(context, widgetId);
        // A missing key reads as off.
        boolean togglePref = prefs.getBoolean(which, false);
        return togglePref;
    }

    /**
     * Set a toggle
     *
     * @param context Context
     * @param widgetId Widget to use
     * @param toggler Setting key
     * @param newValue New value of setting
     */
    public static void setToggle(Context context, int widgetId, String toggler, boolean newValue) {
        SharedPreferences prefs = AWPreferenceUtils.fetchPreferences(context, widgetId);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(toggler, newValue);
        // commit() writes synchronously on the calling thread.
        edit.commit();
    }

    /**
     * Check whether a widget is configured
     */
    public static boolean isWidgetConfigured(Context context, int widgetId) {
        SharedPreferencesManager smgr = SharedPreferencesManager.getSharedPreferencesManager();
        SharedPreferences prefs = smgr.getSharedPreferences(context, widgetId);
        // Unknown or never-configured widgets read as not configured.
        boolean configured = prefs.getBoolean(WIDGET_CONFIGURED, false);
        return configured;
    }

    /**
     * Set widget's configured setting
     *
     * @param value Whether widget has been configured
     */
    public static void setWidgetConfigured(Context context, int widgetId, boolean value) {
        SharedPreferencesManager smgr = SharedPreferencesManager.getSharedPreferencesManager();
        SharedPreferences prefs = smgr.getSharedPreferences(context, widgetId);
        prefs.edit().putBoolean(WIDGET_CONFIGURED, value).commit();
    }

    /**
     * Check whether we should use alternate layout
     */
    public static boolean isGridMode(Context ctx, SharedPreferences global, SharedPreferences widget) {
        // See whether we should use alternate widget
        boolean toggleState = widget.getBoolean(USE_ALTERNATE_LAYOUT, false);

        boolean use;
        // The alternate-layout toggle wins. Otherwise grid mode depends only on the global display
        // type being the grid entry.
        if (toggleState)
            use = true;
        else {
            // Grid view
            String dateDisplayType = getDefaultDisplayType(ctx, global);
            // TextUtils.equals also handles a null display type without throwing.
            use = TextUtils.equals(dateDisplayType, ctx.getString(R.string.array_grid));
        }

        return use;
    }

    /**
     * Get the display type setting
     *
     * @param widgetId Widget to use
     * @return Display type setting
     */
    public static String getDefaultDisplayType(Context context, int widgetId) {
        SharedPreferences prefs = AWPreferenceUtils.fetchPreferences(context, widgetId);
        // An unset display type falls back to the row layout.
        String setType = prefs.getString(context.getString(R.string.date_display_uri), context.getResources().getString(R.string.array_day_date_row));
        return setType;
    }

    /**
     * Same lookup as the widget-id overload, against preferences the caller has already fetched.
     */
    public static String getDefaultDisplayType(Context context, SharedPreferences prefs) {
        String setType = prefs.getString(context.getString(R.string.date_display_uri), context.getResources().getString(R.string.array_day_date_row));
        return setType;
    }

    /**
     * Returns a background resource from row 5 of SkinHelper.BACKGROUND_RESOURCES, indexed by a
     * stored symbol number. A stored number outside that row throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int getRowColorIcon(Context context, SharedPreferences prefs, DateRow row) {
        int type;
        switch(row.type) {
            case EVENT:
                Event event = (Event) row;
                long now = System.currentTimeMillis();
                // An event in progress uses the active symbol even if it is all-day or multi-day.
                // Multi-day is checked before plain all-day.
                if (event.overlaps(now)) {
                    type = prefs.getInt(context.getString(R.string.active_event_color_symbol_uri), 3);
                } else if (event.durationType == DurationType.ALL_DAY_DURATION_MULTI) {
                    type = prefs.getInt(context.getString(R.string.multiday_event_color_symbol_uri), 8);
                } else if (event.allDay) {
                    type = prefs.getInt(context.getString(R.string.allday_event_color_symbol_uri), 6);
                } else {
                    type = prefs.getInt(context.getString(R.string.event_color_symbol_uri), 3);
                }
                break;
            case TASK:
                Task task = (Task) row;
                // A task dated strictly before now counts as overdue.
                if (task.date < System.currentTimeMillis()) {
                    type = prefs.getInt(context.getString(R.string.overdue_task_color_symbol_uri), 0);
                } else {
                    type = prefs.getInt(context.getString(R.string.task_color_symbol_uri), 1);
                }
                break;
            default:
                // Other row types read the event symbol key, but with default 6 instead of 3.
                type = prefs.getInt(context.getString(R.string.event_color_symbol_uri), 6);
                break;
        }
        return SkinHelper.BACKGROUND_RESOURCES[5][type];
    }

    /**
     * Figure out whether a preference styled using this library should
     * be enabled by default
     *
     * @param attr Attribute name
     * @return Whether this attribute should be enabled
     */
    public static boolean getEnabledDefault(String attr) {
        // Same default-disabled set as OldDefaults.getEnabledDefault.
        return (!attr.equals(PREF_CONTACT_BIRTHDAY_TEXT) &&
                !attr.equals(PREF_TASK_TEXT) &&
                !attr.equals(PREF_ROW_DATE_TEXT) &&
                !attr.equals(PREF_ROW_TIME_TEXT) &&
                !attr.equals(PREF_COUNTDOWN_TEXT) &&
                !attr.equals(PREF_LOCATION_TEXT) &&
                !attr.equals(PREF_CONTACT_BIRTHDAY_TEXT));
    }

    /**
     * Get default typeface for a font preference
     *
     * @param attr preference name
     * @return     default typeface
     */
    public static String getTypefaceDefault(String attr) {
        // Every attribute gets "sans_serif".
        return String.valueOf("sans_serif");
    }

    /**
     * Get default style for a font preference
     *
     * @param attr preference name
     * @return     default style
     */
    public static String getStyleDefault(String attr) {
        // Bold by default, except icon date, row time, location and past-event text, which are
        // normal. The result is "1" or "0".
        return String.valueOf((
                (!attr.equals(PREF_ICON_DATE_TEXT) &&
                !attr.equals(PREF_ROW_TIME_TEXT) &&
                !attr.equals(PREF_LOCATION_TEXT) &&
                !attr.equals(PREF_HIGHLIGHT_PAST_EVENT_TEXT)) ?
                    Typeface.BOLD :
                    Typeface.NORMAL));
    }

    /**
     * The defaults of a text setting's preferences, by the suffix each is stored under: the same
     * values the widget falls back on while nothing is stored (current date text is 15 big).
     *
     * @param attr text setting name, e.g. "event_text"
     * @return     defaults for "_color", "_size", "_style", "_type" and "_enabled"
     */
    public static java.util.Map<String, Object> getTextDefaults(String attr) {
        java.util.Map<String, Object> defaults = new java.util.HashMap<String, Object>();
        defaults.put("_color", OldDefaults.getDefaultTextColor(attr));
        defaults.put("_size", attr.equals(PREF_CURRENT_DATE_TEXT) ? 15 : NORMAL_DEFAULT_FONT_SIZE);
        defaults.put("_style", OldDefaults.getStyleDefault(attr));
        defaults.put("_type", getTypefaceDefault(attr));
        defaults.put("_enabled", getEnabledDefault(attr));
        return defaults;
    }

    /**
     * The same for a scrolling widget, which also has a size of 1 to 3 ("_scrolling_size",
     * medium by default).
     */
    public static java.util.Map<String, Object> getScrollingTextDefaults(String attr) {
        java.util.Map<String, Object> defaults = getTextDefaults(attr);
        defaults.put("_scrolling_size", 2);
        return defaults;
    }
}
