/*
 * A tablet settings fragment for where agenda data comes from. It is tied to one widget through
 * its numeric preferences name, and uses the shared global preference set while that widget is
 * flagged as global. It moves four preferences from the loaded XML into their categories. It
 * launches the calendar list, task, anniversary and calendar-picker screens, and writes the picked
 * calendar id back.
 */
package com.fenrevel.agenda.activity.tablet;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.evvefen.android.agenda.ActivityHelper;
import com.evvefen.android.agenda.R;
import com.evvefen.android.agenda.activity.CalendarListActivity;
import com.evvefen.android.agenda.activity.DataSourceSettingsFragment;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.fenrevel.agenda.activity.AgendaAnniversarySettingsActivity;
import com.fenrevel.agenda.activity.AgendaTaskSettingsActivity;
import com.fenrevel.agenda.activity.CalendarPickerActivity;
import com.fenrevel.agenda.data.Agenda;

public class AWDataSourceSettingsFragment extends
		DataSourceSettingsFragment implements
		Preference.OnPreferenceChangeListener {
	
	@SuppressWarnings("unused")
	static final String TAG = "AWDataSourceSettingsActivity";
	static final String CALENDAR_ID_EXTRA = "CALENDAR_ID";
	static final int REQUEST_PICK_CALENDAR = 0;

	int mAppWidgetId;
	
	private ActivityHelper mActivityHelper;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// A null name leaves mAppWidgetId at 0. A non-numeric name makes parseInt throw.
		if (getPreferencesName() != null) {
			mAppWidgetId = Integer.parseInt(getPreferencesName());
		}
		// The hosting activity must be a FragmentSettings, or this cast fails.
		mActivityHelper = new ActivityHelper(getActivity(),
				((FragmentSettings)getActivity()).getLocalizer());

		addPreferencesFromResource(R.xml.prefs_data_source_aw);
		movePreferences();
	}
	
	@Override
	protected SharedPreferences initPreferences() {
		SharedPreferences result = SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(getActivity(), getPreferencesName());
		// A widget without the flag counts as global. In that case the global set is returned, and
		// it is marked global as well.
		boolean global = result.getBoolean(getString(com.evvefen.android.preference.R.string.global_preferences_uri), true);
		if (global) {
			// -9 identifies the shared global preference set
			result = SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(getActivity(), SharedPreferencesManager.GLOBAL_ID);
			result.edit().putBoolean(getString(com.evvefen.android.preference.R.string.global_preferences_uri), true).commit();
		}
		return result;
	}
	
	/**
	 * The four preferences are removed from the top level of the screen and re-added inside the
	 * calendar and data-source categories. Each key must exist in prefs_data_source_aw, or these
	 * calls receive null.
	 */
	private void movePreferences() {

		Preference calendarData = findPreference(getString(R.string.clear_calendar_data_uri)); 
		Preference independent = findPreference(getString(R.string.independent_calendars_uri));
		Preference useUTC = findPreference(getString(R.string.use_calendar_time_override_uri));
		Preference UTCCalendarChooser = findPreference(getString(R.string.calendar_time_override_uri));
		
		getPreferenceScreen().removePreference(independent);
		getPreferenceScreen().removePreference(calendarData);
		
		getPreferenceScreen().removePreference(useUTC);
		getPreferenceScreen().removePreference(UTCCalendarChooser);
		
		PreferenceCategory catCalendarCategory = (PreferenceCategory) findPreference(getString(R.string.cat_calendar_uri));
		catCalendarCategory.addPreference(independent);
		catCalendarCategory.addPreference(calendarData);
		
		PreferenceCategory catCalendarSettings = (PreferenceCategory) findPreference(getString(R.string.cat_data_source_settings_uri));
		catCalendarSettings.addPreference(useUTC);
		catCalendarSettings.addPreference(UTCCalendarChooser);
	}
	
	@Override
	protected void startWidgetCalendarListActivity() {

		// This reads the widget's own preference set, not getPreferences(), which may be the
		// global set.
		SharedPreferences widgetPreferences = SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(this.getActivity(), mAppWidgetId);
		boolean overrideGlobal = widgetPreferences.getBoolean(getString(R.string.independent_calendars_uri), false);

		Intent i = new Intent(getActivity(), CalendarListActivity.class);
		i.putExtra("com.evvefen.android.preference.EXTRA_LANGUAGE_PACKAGE", "com.evvefen.android.agenda.agendawidgettranslations");
		
    	// With independent calendars on, the list edits this widget's selection. Otherwise it gets
    	// INVALID_APPWIDGET_ID, which selects the global one.
    	if (overrideGlobal) {
			i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
    	} else {
			i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    	}
    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}
	
	@Override
	public boolean onPreferenceTreeClick(
			PreferenceScreen preferenceScreen, Preference preference) {
		super.onPreferenceTreeClick(preferenceScreen, preference);
		
		String key = preference.getKey();
		if (key != null) {
			// The picker receives the currently stored calendar id, or "-1" when none is set.
			if (getText(R.string.calendar_time_override_uri).equals(key)) {
				Intent intent = new Intent(getActivity(), CalendarPickerActivity.class);
				intent.putExtra(CALENDAR_ID_EXTRA,
						getPreferences().getString(getString(R.string.calendar_time_override_uri), "-1"));
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				startActivityForResult(intent, REQUEST_PICK_CALENDAR);
			} else if (getString(R.string.clear_calendar_data_uri).equals(key)) {
				// Null selection arguments delete every row under the agenda content URI.
				getActivity().getContentResolver().delete(Agenda.getContentUri(getActivity().getPackageName()), null, null);
			}
		}
		// Every click is reported as handled, whatever its key.
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK)
			return;

		if (requestCode == REQUEST_PICK_CALENDAR) {
			processCalendarPick(data);
		}
	}
	
	private void processCalendarPick(Intent data) {
		String calendarId = data.getStringExtra(CALENDAR_ID_EXTRA);
		// A result without the extra leaves the stored override unchanged.
		if (calendarId != null) {
			getPreferences().edit().putString(getString(R.string.calendar_time_override_uri), calendarId).commit();
		}
	}
	
	@Override
	protected void startTaskActivity() {
		Intent i = new Intent(getActivity(), AgendaTaskSettingsActivity.class);
		// The child settings screen gets the same preferences name, so it edits the same widget's
		// set.
		i.putExtra("com.evvefen.android.preference.PREFERENCE_NAME", getPreferencesName());
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("com.evvefen.android.preference.EXTRA_LANGUAGE_PACKAGE", "com.evvefen.android.agenda.agendawidgettranslations");
		startActivity(i);
	}
	
	@Override
	protected void startAnniversaryActivity() {
		Intent i = new Intent(getActivity(), AgendaAnniversarySettingsActivity.class);
		// Same pattern as the task settings launch.
		i.putExtra("com.evvefen.android.preference.PREFERENCE_NAME", getPreferencesName());
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("com.evvefen.android.preference.EXTRA_LANGUAGE_PACKAGE", "com.evvefen.android.agenda.agendawidgettranslations");
		startActivity(i);
	}

}
