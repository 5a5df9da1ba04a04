/*
 * Picks which preference-set id the agenda reads for its data sources and its settings. The agenda
 * owns a fixed id of -2 and its own preferences, fetched through the SharedPreferencesManager
 * singleton, and two boolean flags stored there decide whether it follows a parent widget instead.
 * When following, the inherited useIndependent* and useGlobal checks choose between the manager's
 * global id and the given widget id; otherwise the agenda's own "-2" is returned.
 */
package com.evvefen.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvefen.android.activity.R;
import com.evvefen.android.agenda.util.PreferenceUtils;
import com.evvefen.android.preference.SharedPreferencesManager;

public class AAPreferenceUtils extends PreferenceUtils {
	
	/**
	 * The int and string forms must hold the same value, since callers may look up the same
	 * preference set by either one.
	 */
	private static final int AGENDA_ACTIVITY_ID = -2;
	private static final String AGENDA_ACTIVITY_STRING_ID = "-2";
	
	public static String getAgendaIdAsString() {
		return AGENDA_ACTIVITY_STRING_ID;
	}
	
	public static int getAgendaId() {
		return AGENDA_ACTIVITY_ID;
	}

	public static SharedPreferences getAgendaPreferences(final Context context) {
		SharedPreferencesManager manager = SharedPreferencesManager.getSharedPreferencesManager();
		return manager.getSharedPreferences(context, getAgendaId());
	}

	/**
	 * With nothing stored the flag reads false, so the agenda keeps its own data sources until the
	 * option is set; useParentSettings below behaves the same way.
	 */
	public static boolean useParentDataSources(final Context context) {
		SharedPreferences agendaPreferences = SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(context, getAgendaId());
		return agendaPreferences.getBoolean(context.getString(R.string.use_parent_data_sources_uri),
											false);
	}
	
	public static boolean useParentSettings(final Context context) {
		SharedPreferences agendaPreferences = SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(context, getAgendaId());
		return agendaPreferences.getBoolean(context.getString(R.string.use_parent_settings_uri),
											false);
	}
	
	/**
	 * Trace: with parent data sources off, the result is "-2" for any widgetId; with them on and
	 * independent anniversaries, it is the global id as text; otherwise it is widgetId itself.
	 */
	public static String getAnniversariesId(final Context context, final String widgetId) {
		String anniversariesId = widgetId;
		if (useParentDataSources(context)) {
			if (useIndependentAnniversaries(context, widgetId)) {
				anniversariesId = String.valueOf(SharedPreferencesManager.GLOBAL_ID);
			}
		} else {
			anniversariesId = getAgendaIdAsString();
		}
		return anniversariesId;
	}

	public static String getTaskId(final Context context, final String widgetId) {
		String taskId = widgetId;
		if (useParentDataSources(context)) {
			if (useIndependentTasks(context, widgetId)) {
				taskId = String.valueOf(SharedPreferencesManager.GLOBAL_ID);
			}
		} else {
			taskId = getAgendaIdAsString();
		}
		return taskId;
	}

	/**
	 * In the shared case this yields the literal "0", not String.valueOf(GLOBAL_ID) as the two
	 * methods above do.
	 */
	public static String getCalendarId(final Context context, final String widgetId) {
		String calendarId = widgetId;
		if (useParentDataSources(context)) {
			if (useIndependentCalendars(context, widgetId)) {
				calendarId = String.valueOf(0);
			}
		} else {
			calendarId = getAgendaIdAsString();
		}
		return calendarId;
	}
	
	public static String getSettingsName(final Context context, final String widgetId) {
		return useParentSettings(context)
				? getParentSettingsName(context, widgetId)
				: getAgendaIdAsString();
	}
	
	public static String getParentSettingsName(final Context context, final String widgetId) {
		return useGlobal(context, widgetId)
				? String.valueOf(SharedPreferencesManager.GLOBAL_ID)
				: widgetId;
	}
}
