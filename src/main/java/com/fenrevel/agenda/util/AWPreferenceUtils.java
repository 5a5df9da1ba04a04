package com.fenrevel.agenda.util;

import android.content.Context;
import android.content.SharedPreferences;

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
		SharedPreferencesManager.preferences(context, appWidgetId).edit()
				.putBoolean(context.getString(R.string.global_preferences_uri), global).commit();
	}

	public static boolean useScrolling(SharedPreferences preferences) {
		return preferences.getBoolean("use_scrolling", false);
	}
}
