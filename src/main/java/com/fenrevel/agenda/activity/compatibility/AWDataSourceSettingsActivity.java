/*
 * Data-source settings screen for one widget, built on the shared base settings activity. onCreate
 * turns the preferences name into the widget id, sets up the action bar, and moves four
 * preferences from the root screen into two categories, which needs the preferences from both XML
 * files to be on the screen already. The start-activity overrides open calendar list, task and
 * anniversary settings, passing either the preferences name or a widget id together with the
 * translations package. The calendar-override preference opens a picker for a result, and the
 * picked id is stored back under the same key. initPreferences decides whether this screen edits
 * the widget's own preferences or the global ones.
 */
package com.fenrevel.agenda.activity.compatibility;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.evvefen.android.agenda.ActivityHelper;
import com.evvefen.android.agenda.R;
import com.evvefen.android.agenda.activity.CalendarListActivity;
import com.evvefen.android.agenda.activity.DataSourceSettingsActivity;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.fenrevel.agenda.activity.AboutActivity;
import com.fenrevel.agenda.activity.AgendaAnniversarySettingsActivity;
import com.fenrevel.agenda.activity.AgendaTaskSettingsActivity;
import com.fenrevel.agenda.activity.CalendarPickerActivity;
import com.fenrevel.agenda.data.Agenda;

/**
 * Compatibility version of data source settings activity.
 */
public class AWDataSourceSettingsActivity extends DataSourceSettingsActivity {

	/**
	 * Tag used for logging
	 */
	static final String TAG = "AWDataSourceSettingsActivity";

	/**
	 * Extra to use to store the Calendar Id
	 */
	static final String CALENDAR_ID_EXTRA = "CALENDAR_ID";
	
	/**
	 * Request id for starting a calendar picker
	 */
	static final int REQUEST_PICK_CALENDAR = 0;

	/**
	 * Created in onCreate; appSettingsClick calls it, so menu clicks depend on onCreate having
	 * run.
	 */
	ActivityHelper mActivityHelper;

	/**
	 * The id of the AppWidget.
	 */
	int mAppWidgetId;

	/**
	 * Attached to the About entry of the action-bar submenu in onCreateOptionsMenu.
	 */
	MenuItem.OnMenuItemClickListener aboutClick = new MenuItem.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item) {

			startActivity(new Intent(getApplicationContext(),
					AboutActivity.class));
			return true;
		}
	};

	MenuItem.OnMenuItemClickListener appSettingsClick = new MenuItem.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Opens application settings for the same preferences name as this screen.
			mActivityHelper.startSpecificGenericPreferenceActivity(
					getPreferencesName(), ApplicationSettingsActivity.class,
					R.string.resource_application, false,
					"com.evvefen.android.agenda.agendawidgettranslations");
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The name must be decimal integer text, e.g. "42" gives widget id 42; a null name leaves
		// the id at 0.
		if (getPreferencesName() != null) {
			mAppWidgetId = Integer.parseInt(getPreferencesName());
		}
		mActivityHelper = new ActivityHelper(this, getLocalizer());
		mActivityHelper.initSupportActionBar(getSupportActionBar(),
				getPreferencesName(), R.string.settings_name);
		// findPreference must find all four preferences and both categories here, or the moves
		// below fail on null.
		movePreferences();
	}
	
	@Override
	protected void addPreferences(){
		// The base preferences are added first, then this activity's XML is appended to the same
		// screen.
		super.addPreferences();
		addPreferencesFromResource(R.xml.prefs_data_source_aw);
	}

	/**
	 * Moves specific preferences around categories
	 */
	private void movePreferences() {
		Preference calendarData = findPreference(getString(R.string.clear_calendar_data_uri));
		Preference independent = findPreference(getString(R.string.independent_calendars_uri));
		Preference useUTC = findPreference(getString(R.string.use_calendar_time_override_uri));
		Preference UTCCalendarChooser = findPreference(getString(R.string.calendar_time_override_uri));
		// Each preference is taken off the root screen before it is added to a category, so it
		// appears only once.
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
	public boolean onCreateOptionsMenu(Menu menu) {
		final SubMenu subMenu = menu.addSubMenu(0, 0, 5, R.string.actionbar_menu_title);
		subMenu.add(R.string.screen_application_title).setOnMenuItemClickListener(appSettingsClick);
		subMenu.add(R.string.about_title).setOnMenuItemClickListener(aboutClick);
		// Returning the base result keeps any menu items the base class adds.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void startWidgetCalendarListActivity() {
		// Reads this widget's own preferences by id, not the set returned by initPreferences,
		// which may be the global one.
		final SharedPreferences widgetPreferences = SharedPreferencesManager.getSharedPreferencesManager()
				.getSharedPreferences(getApplicationContext(), mAppWidgetId);
		boolean independent = widgetPreferences.getBoolean(
				getString(R.string.independent_calendars_uri), false);
		Intent i = new Intent(getApplicationContext(),
				CalendarListActivity.class);
		i.putExtra("com.evvefen.android.preference.EXTRA_LANGUAGE_PACKAGE",
				"com.evvefen.android.agenda.agendawidgettranslations");
		// A widget with independent calendars gets its own id passed; otherwise 0 is passed in
		// place of a widget id.
		if (independent) {
			i.putExtra("appWidgetId", mAppWidgetId);
		} else {
			i.putExtra("appWidgetId", 0);
		}
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}
	
	@Override
	protected void startTaskActivity(){
		Intent i = new Intent(getApplicationContext(), AgendaTaskSettingsActivity.class);
		i.putExtra("com.evvefen.android.preference.PREFERENCE_NAME", getPreferencesName());
		i.putExtra("com.evvefen.android.preference.EXTRA_LANGUAGE_PACKAGE", "com.evvefen.android.agenda.agendawidgettranslations");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	@Override
	protected void startAnniversaryActivity(){
		Intent i = new Intent(getApplicationContext(), AgendaAnniversarySettingsActivity.class);
		i.putExtra("com.evvefen.android.preference.PREFERENCE_NAME", getPreferencesName());
		i.putExtra("com.evvefen.android.preference.EXTRA_LANGUAGE_PACKAGE", "com.evvefen.android.agenda.agendawidgettranslations");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// The base handling runs first, but its result is ignored and this method always reports
		// the click as handled.
		super.onPreferenceTreeClick(preferenceScreen, preference);
		String key = preference.getKey();
		if (key != null) {
			if (getText(R.string.calendar_time_override_uri).equals(key)) {
				Intent intent = new Intent(getApplicationContext(), CalendarPickerActivity.class);
				// The picker starts from the currently stored override id, or "-1" when none is
				// stored.
				intent.putExtra(CALENDAR_ID_EXTRA,
						getPreferences().getString(getString(R.string.calendar_time_override_uri), "-1"));
				intent.putExtra("appWidgetId", mAppWidgetId);
				// The result comes back through onActivityResult under REQUEST_PICK_CALENDAR.
				startActivityForResult(intent, REQUEST_PICK_CALENDAR);
			} else if (getString(R.string.clear_calendar_data_uri).equals(key)) {
				// Delete all contents in the local calendar database
				getContentResolver().delete(
						Agenda.getContentUri(getPackageName()), null, null);
			}

		}
		return true;
	}

	private void processCalendarPick(Intent data) {
		// Process the returned calendar id
		String calendarId = data.getStringExtra(CALENDAR_ID_EXTRA);
		// A result without a calendar id leaves the stored override unchanged.
		if (calendarId != null) {
			getPreferences().edit()
					.putString(getString(R.string.calendar_time_override_uri), calendarId)
					.commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, so the stored value only changes on RESULT_OK.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_PICK_CALENDAR) {
				processCalendarPick(data);
			}
		}
	}

	@Override
	protected SharedPreferences initPreferences(){
		// The flag defaults to true, so a widget with no stored flag is treated as using global
		// settings: e.g. a new widget edits the global set, and the flag is then written as true
		// into that global set.
		SharedPreferences result = SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(getApplicationContext(),
				getPreferencesName());

		// Overwrite with global preference if marked as using global settings
		if (result.getBoolean(
				getString(com.evvefen.android.preference.R.string.global_preferences_uri), 
				true)) {
			result = SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(getApplicationContext(),
					SharedPreferencesManager.GLOBAL_ID);
			result.edit()
					.putBoolean(
							getString(com.fenrevel.agenda.R.string.global_preferences_uri),
							true)
					.commit();
		}
		
		return result;
	}
}
