/*
 * Fragment page for calendars, home time zone, tasks and contacts' dates. The
 * independent-calendars box is always read and written in the widget's own file, and the provider
 * choice is also copied to the "global" set. Other values go to the set that initPreferences
 * picks. Clicks on the calendars, tasks and anniversaries entries start their own screens with the
 * set's name.
 */
package com.evvefen.android.agenda.activity;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.text.format.Time;

import com.evvefen.android.activity.TaskSettingsActivity;
import com.evvefen.android.agenda.adapter.TimezoneAdapter;
import com.evvefen.android.agenda.resources.R;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.evvefen.android.preference.fragment.AbstractBasePreferenceFragment;

/**
 * DataSourceSettingsActivity as a page of the header screen: calendars, home time zone, tasks and
 * contacts' dates of the set named by the arguments.
 */
public class DataSourceSettingsFragment extends AbstractBasePreferenceFragment implements Preference.OnPreferenceChangeListener {

	/**
	 * Both fields are filled by initHomeTZ. onPreferenceChange compares against them by identity.
	 */
	CheckBoxPreference mUseHomeTZ;
	ListPreference mHomeTZ;
	/**
	 * Static, so the zone list is built once per process and reused by later pages. Its offsets
	 * are those of the moment it was built.
	 */
	private static CharSequence[][] mTimezones;

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The preferences must be added before the lookups below.
		addPreferencesFromResource(R.xml.agenda_common_preferences);

		CheckBoxPreference separateCalendars = (CheckBoxPreference) findPreference(getString(R.string.independent_calendars_uri));
		// With no preference name (the shared settings), the independent-calendars option is
		// removed. Otherwise it is kept in that widget's own file.
		if (TextUtils.isEmpty(getPreferencesName())) {
			((PreferenceCategory) findPreference(getString(R.string.cat_calendar_uri))).removePreference(separateCalendars);
		} else {
			SharedPreferences prefs = SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(getActivity(), getPreferencesName());
			// Starts unchecked when the widget's file has no value.
			separateCalendars.setChecked(prefs.getBoolean(getString(R.string.independent_calendars_uri), false));
		}
		separateCalendars.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SharedPreferences prefs = SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(getActivity(), getPreferencesName());
				Boolean value = (Boolean) newValue;
				prefs.edit().putBoolean(getString(R.string.independent_calendars_uri), value).commit();
				((CheckBoxPreference) preference).setChecked(value);
				// The value is kept in the widget's own file, not in the page's set.
				return false;
			}
		});

		// Runs after the screen exists, since it looks up the time-zone preferences.
		initHomeTZ();
	}

	@SuppressWarnings("deprecation")
	private void initHomeTZ() {
		mUseHomeTZ = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.use_home_timezone_uri));
		mHomeTZ = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.home_timezone_uri));

		// Below Gingerbread both time-zone entries are removed and no listeners are set.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			// The current value is read first so the adapter can keep it in the list.
			String tz = mHomeTZ.getValue();
			// Index 0 holds the values and index 1 the names shown.
			if (mTimezones == null) {
				mTimezones = new TimezoneAdapter(getActivity(), tz).getAllTimezones();
			}
			mHomeTZ.setEntryValues(mTimezones[0]);
			mHomeTZ.setEntries(mTimezones[1]);

			// getEntry is empty when the stored value is missing from the list; the device's
			// current zone is then shown.
			CharSequence tzName = mHomeTZ.getEntry();
			if (TextUtils.isEmpty(tzName)) {
				tzName = Time.getCurrentTimezone();
			}
			mHomeTZ.setSummary(tzName);

			mUseHomeTZ.setOnPreferenceChangeListener(this);
			mHomeTZ.setOnPreferenceChangeListener(this);
		} else {
			getPreferenceScreen().removePreference(mUseHomeTZ);
			getPreferenceScreen().removePreference(mHomeTZ);
		}
	}

	public boolean onPreferenceChange(Preference pref, Object newValue) {
		// True lets the framework store the new value. That happens for every preference except
		// the home zone, including the use-home-zone box.
		boolean value = true;
		if (pref == mHomeTZ) {
			// setValue already saves the value, so false keeps the framework from setting it a
			// second time.
			value = false;
			mHomeTZ.setValue((String) newValue);
			mHomeTZ.setSummary(mHomeTZ.getEntry());
		} else if (getString(R.string.select_calendar_providers_uri).equals(pref.getKey())) {
			// The providers are read from the "global" set (PreferenceHelper).
			SharedPreferencesManager.preferences(getActivity(), "global").edit().putString(pref.getKey(), (String) newValue).commit();
		}
		return value;
	}

	@Override
	protected SharedPreferences initPreferences() {
		SharedPreferences result = super.initPreferences();
		// A widget flagged to use global preferences reads and writes the shared set instead of
		// its own.
		if (result.getBoolean(getString(R.string.global_preferences_uri), false)) {
			// The shared set is looked up by its numeric id, unlike the "global" set above.
			result = SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(getActivity(), SharedPreferencesManager.GLOBAL_ID);
		}
		return result;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		String itemName = preference.getKey();
		if (itemName != null) {
			if (getString(R.string.choose_calendars_uri).equals(itemName)) {
				startWidgetCalendarListActivity();
			} else if (itemName.equals(getString(R.string.tasks_uri))) {
				startTaskActivity();
			} else if (itemName.equals(getString(R.string.anniversary_and_birthday_uri))) {
				startAnniversaryActivity();
			}
		}
		// Returns true for every click, so clicks on other keys are consumed without the default
		// handling.
		return true;
	}

	protected void startWidgetCalendarListActivity() {
		Intent intent = new Intent(getActivity(), CalendarListActivity.class);
		if (!TextUtils.isEmpty(getPreferencesName())) {
			// The set name must be a number, because it is parsed as the widget id. An empty name
			// sends no id, and the list then uses its default.
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, Integer.parseInt(getPreferencesName()));
		}
		// Needed when the context is not an activity; the same flag is added for every screen this
		// page starts.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	protected void startTaskActivity() {
		Intent taskIntent = new Intent(getActivity(), TaskSettingsActivity.class);
		// The name passes through unchanged, so the started screen edits the same set.
		taskIntent.putExtra(EXTRA_PREFERENCE_NAME, getPreferencesName());
		taskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(taskIntent);
	}

	protected void startAnniversaryActivity() {
		Intent anniversaryIntent = new Intent(getActivity(), AnniversarySettingsActivity.class);
		anniversaryIntent.putExtra(EXTRA_PREFERENCE_NAME, getPreferencesName());
		anniversaryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(anniversaryIntent);
	}
}
