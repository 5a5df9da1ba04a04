/*
 * Reads the per-widget booleans that decide whether a widget keeps its own calendars, tasks and
 * anniversaries, and whether it uses the shared preferences at all. Each setting has two entry
 * points. One takes a SharedPreferences already in hand. The other takes a widget id, looks up
 * that widget's preference set through SharedPreferencesManager and delegates to the first. The
 * independent flags default to false and the global flag to true, so a widget with no stored
 * settings follows the shared ones.
 */
package com.evvefen.android.agenda.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvefen.android.agenda.R;
import com.evvefen.android.preference.PreferenceHelper;
import com.evvefen.android.preference.SharedPreferencesManager;

/**
 * Reads the settings that decide whose preferences a widget uses. The calendar-provider
 * settings come from PreferenceHelper.
 */
public class PreferenceUtils extends PreferenceHelper {

    /**
     * Whether the widget has calendars of its own rather than those chosen for all widgets.
     */
    public static boolean useIndependentCalendars(Context context, SharedPreferences preferences) {
        // The key is a string resource, so the Context is needed only to resolve the key's text.
        return preferences.getBoolean(context.getString(R.string.independent_calendars_uri), false);
    }

    public static boolean useIndependentTasks(Context context, SharedPreferences preferences) {
        return preferences.getBoolean(context.getString(R.string.independent_tasks_uri), false);
    }

    /**
     * Whether a widget is drawn with the preferences shared by all widgets (its own preference
     * set holds the choice).
     */
    public static boolean useGlobal(SharedPreferences preferences) {
        // This key is a literal rather than a resource, which is why no Context is taken.
        return preferences.getBoolean("global_preferences", true);
    }

    public static boolean useIndependentAnniversaries(Context context, SharedPreferences preferences) {
        return preferences.getBoolean(context.getString(R.string.independent_anniversaries_uri), false);
    }

    /**
     * The same settings, read from the preference set of the given widget id.
     */
    public static boolean useIndependentCalendars(Context context, String widgetId) {
        // A fresh preference set is fetched on every call, so repeated calls for one widget each
        // pay that lookup.
        return useIndependentCalendars(context, SharedPreferencesManager.preferences(context, widgetId));
    }

    public static boolean useIndependentTasks(Context context, String widgetId) {
        return useIndependentTasks(context, SharedPreferencesManager.preferences(context, widgetId));
    }

    public static boolean useIndependentAnniversaries(Context context, String widgetId) {
        return useIndependentAnniversaries(context, SharedPreferencesManager.preferences(context, widgetId));
    }

    public static boolean useGlobal(Context context, String widgetId) {
        return useGlobal(SharedPreferencesManager.preferences(context, widgetId));
    }
}
