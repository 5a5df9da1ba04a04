package com.fenrevel.agenda.activity;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.evvefen.android.activity.TaskSettingsActivity;
import com.evvefen.android.agenda.activity.DataSourceSettingsActivity;
import com.fenrevel.agenda.Agenda;
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.preference.SharedPreferencesManager;

/**
 * Data source settings for one widget. Every value it reads or writes comes from the preference
 * store chosen by mAppWidgetId, except the calendar providers ("global") and the independent
 * calendars flag (the widget's own set).
 */
public class AgendaWidgetDataSourceActivity extends DataSourceSettingsActivity {

	static final String TAG = "AgendaWidgetDataSourceActivity";
	static final int REQUEST_PICK_CALENDAR = 2;
	static final String CALENDAR_ID_EXTRA = "CALENDAR_ID";
 	public SharedPreferences mPreferences;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// mAppWidgetId must already be set by super.onCreate, because the preference store is
		// picked from it.
		mPreferences = SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(getApplicationContext(),mAppWidgetId);
		
		// we're a little bigger than the original class
		addPreferencesFromResource(R.xml.aw_data_source_settings);
		
		// change our hook for the select calendar item
		ListPreference lp = (ListPreference) findPreference(getString(R.string.select_calendar_providers_uri));
		// Changes to the calendar provider list now go to this activity's own listener.
		lp.setOnPreferenceChangeListener(this);
		lp.setValue(com.evvefen.android.preference.SharedPreferencesManager.preferences(getApplicationContext(), "global").getString(lp.getKey(), null));
		
		// remove the choose widget calendars preference
		PreferenceScreen ps = this.getPreferenceScreen();
		// The widget calendar list stays reachable through the calendar chooser, which
		// startGlobalCalendarListActivity redirects.
		Preference p = this.findPreference(getString(R.string.pref_choose_widget_calendars_uri));
		ps.removePreference(p);
		
		p = this.findPreference(getString(R.string.pref_choose_calendars_uri));
		p.setTitle(R.string.calendars_to_use_title);
		
		
	}

	@Override
	public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen, final Preference preference) {
		final String key = preference.getKey();
		if (null != key) {
			if (getString(R.string.pref_choose_calendars_uri).equals(key)) {
				this.startGlobalCalendarListActivity();
			} else if (getString(R.string.pref_choose_widget_calendars_uri).equals(key)) {
				this.startWidgetCalendarListActivity();
			} else if (key.equals(getString(R.string.tasks_uri))) {
				final Intent intent = new Intent(getApplicationContext(), TaskSettingsActivity.class);

				// If the flag was never stored, global preferences are assumed. Only a widget with
				// its own settings hands its real id to TaskSettingsActivity.
				final boolean globalPreference = mPreferences.getBoolean(getString(R.string.global_preferences_uri), true);

				if (globalPreference == false) {
					// pass our widget id in!
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				} else {
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, com.evvefen.android.preference.SharedPreferencesManager.GLOBAL_ID);
				}

				this.startActivity(intent);
			} else if (getText(R.string.force_skin_refresh_uri).equals(key)) {
				// nothing to do for this preference
			} else if (getText(R.string.calendar_utc_offset_override_uri).equals(key)) {
				final Intent intent = new Intent(getApplicationContext(), CalendarPickerActivity.class);
				// The picker receives the stored calendar id, or "-1" when none was chosen yet.
				// Its answer comes back in onActivityResult under REQUEST_PICK_CALENDAR.
				intent.putExtra(CALENDAR_ID_EXTRA, mPreferences.getString(this.getString(R.string.calendar_utc_offset_override_uri),"-1"));
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				this.startActivityForResult(intent, REQUEST_PICK_CALENDAR);	
			}else if (getString(R.string.clear_calendar_data_uri).equals(key)) {
				// delete all stored calendar data
				this.getContentResolver().delete(Agenda.getContentUri(this.getApplicationContext()), null, null);
			} else {
				return super.onPreferenceTreeClick(preferenceScreen, preference);
			}
		}
		// A click on a null key or a listed key counts as handled; the base screen handles its other
		// rows (the anniversaries).
		return true;
	}

	private void processCalendarPick(Intent data){
		String calendarId = data.getStringExtra(CALENDAR_ID_EXTRA);
		// A result without a calendar id keeps the stored value.
		if(calendarId != null){
			mPreferences.edit().putString(this.getString(R.string.calendar_utc_offset_override_uri) ,calendarId).commit();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "requestCode: " + requestCode);
		// Cancelled picks and any other request code change nothing.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_PICK_CALENDAR:
				processCalendarPick(data);
				break;
			default:
				break;
			}
		}
	}
	


	@Override
	protected void startGlobalCalendarListActivity() {
		// If the widget's calendars are independent, the chooser opens the widget list instead of
		// the global one. A missing flag means shared.
		final boolean independentWidget = com.evvefen.android.preference.SharedPreferencesManager.preferences(getApplicationContext(), getPreferencesName()).getBoolean(this.getString(R.string.widget_calendars_independent_uri),
				false);

		if (independentWidget) {
			super.startWidgetCalendarListActivity();
		} else {
			super.startGlobalCalendarListActivity();
		}
	}

}
