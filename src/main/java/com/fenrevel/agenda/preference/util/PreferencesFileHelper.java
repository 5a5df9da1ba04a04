package com.fenrevel.agenda.preference.util;

import android.content.Context;

import com.evvefen.android.preference.SharedPreferencesManager;

/**
 * The preference files of the widgets.
 */
public class PreferencesFileHelper {

	/**
	 * Empties the preferences of a widget that was removed.
	 */
	public static void deleteSettings(Context context, int appWidgetId) {
		SharedPreferencesManager.preferences(context, appWidgetId).edit().clear().commit();
	}
}
