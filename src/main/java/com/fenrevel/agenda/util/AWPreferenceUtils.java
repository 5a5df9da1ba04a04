/*
 * Resolves which SharedPreferences a widget reads. fetchPreferences checks a flag in the widget's
 * own set, and returns the shared set instead while that flag is true or unset. setGlobal writes
 * that flag. getExpectedPreferencesName compares the resolved set with the shared one to name it.
 * Callers pass the resolved set to readers such as useScrolling, while the refresh interval is
 * always read from the shared set.
 */
package com.fenrevel.agenda.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evvefen.android.preference.SharedPreferencesManager;
import com.fenrevel.agenda.R;

/**
 * Picks the preference set a widget is drawn with: its own, or the set shared by all widgets
 * (-9) while the widget uses global preferences, which it does until told otherwise.
 */
public class AWPreferenceUtils {

	public static SharedPreferences fetchPreferences(Context context, int appWidgetId) {
		SharedPreferences own = SharedPreferencesManager.preferences(context, appWidgetId);
		if (own.getBoolean(context.getString(R.string.global_preferences_uri), true))
			return SharedPreferencesManager.globalPreferences(context);
		return own;
	}

	public static void setGlobal(Context context, String appWidgetId, boolean global) {
		// commit writes synchronously, so a fetchPreferences call made right after sees the new
		// flag.
		SharedPreferencesManager.preferences(context, appWidgetId).edit()
				.putBoolean(context.getString(R.string.global_preferences_uri), global).commit();
	}

	public static boolean useScrolling(SharedPreferences preferences) {
		return preferences.getBoolean("use_scrolling", false);
	}

	/**
	 * The name of the preference set (and file) the widget is drawn with: "-9" while it uses the
	 * shared set, else its id.
	 */
	public static String getExpectedPreferencesName(Context context, int appWidgetId) {
		// Compares references, so the name is "-9" only when fetchPreferences returned the very
		// object that globalPreferences gives here.
		if (fetchPreferences(context, appWidgetId) == SharedPreferencesManager.globalPreferences(context))
			return String.valueOf(SharedPreferencesManager.GLOBAL_ID);
		return String.valueOf(appWidgetId);
	}

	/**
	 * Minutes between automatic refreshes, kept in the shared set (15 when unset, 0 for never).
	 */
	public static int getUpdateFrequency(Context context) {
		String refreshTime = SharedPreferencesManager.globalPreferences(context).getString(context.getString(R.string.refresh_time_uri), null);
		// The interval is stored as a string: "30" gives 30, while null or "" gives 15. A
		// non-numeric value makes parseInt throw NumberFormatException.
		return TextUtils.isEmpty(refreshTime) ? 15 : Integer.parseInt(refreshTime);
	}
}
