/*
 * Edits the data-source settings for one widget, or the shared settings when no preference name is
 * given. initPreferences decides which SharedPreferences set the screen reads and writes, falling
 * back to the global set whenever the widget's global flag is on. The independent-calendars toggle
 * and the provider selection are written straight to a fixed set, whatever set the screen uses.
 * Taps on the calendar list, tasks and anniversary entries open their own activities and pass the
 * preference name along.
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
import android.util.Log;

import com.evvefen.android.activity.TaskSettingsActivity;
import com.evvefen.android.agenda.ActivityHelper;
import com.evvefen.android.agenda.adapter.TimezoneAdapter;
import com.evvefen.android.agenda.resources.R;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.evvefen.android.preference.activity.AbstractBasePreferenceActivity;

public class DataSourceSettingsActivity extends AbstractBasePreferenceActivity implements Preference.OnPreferenceChangeListener{
	private static final String TAG = "DataSourceSettingsActivity";
	public static final String EXTRA_GLOBAL_PREFERENCES = "com.evvefen.android.preference.EXTRA_GLOBAL_PREFERENCE";
	
	CheckBoxPreference mUseHomeTZ;
	ListPreference mHomeTZ;
	/**
	 * Static, so the timezone table is built once per process and shared by every instance. Row 0
	 * holds the entry values and row 1 the display labels.
	 */
	private static CharSequence[][] mTimezones;
	ActivityHelper mActivityHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.agenda_common_preferences);
		
		CheckBoxPreference separateCalendars = (CheckBoxPreference) this.findPreference(getString(R.string.independent_calendars_uri));
		// With no preference name the checkbox is removed from its category. Otherwise it shows
		// the value stored in this widget's own set.
		if(TextUtils.isEmpty(getPreferencesName())) {
			((PreferenceCategory)this.findPreference(getString(R.string.cat_calendar_uri))).removePreference(separateCalendars);
		} else {
			SharedPreferences prefs = SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(this.getApplicationContext(), getPreferencesName());
			separateCalendars.setChecked(prefs.getBoolean(getString(R.string.independent_calendars_uri), false));
		}
		// The listener writes to the widget's own set even when the screen edits the global one.
		// It flips the stored flag instead of using newValue, and returning false stops the
		// framework from saving newValue as well.
		separateCalendars.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SharedPreferences prefs = SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(DataSourceSettingsActivity.this.getApplicationContext(), getPreferencesName());
				boolean independentCalendars = prefs.getBoolean(getString(R.string.independent_calendars_uri), false);
				Boolean value = Boolean.valueOf(!independentCalendars);
				
				prefs.edit().putBoolean(getString(R.string.independent_calendars_uri), value).commit();
				
				preference.setOnPreferenceChangeListener(null); // ignore
				((CheckBoxPreference)preference).setChecked(value);
				preference.setOnPreferenceChangeListener(this);
				
				return false;
			}			
		});
		
		initHomeTZ();
		
		outputSettingsInitializationData();
		mActivityHelper = new ActivityHelper(this, getLocalizer());
		mActivityHelper.initSupportActionBar(getSupportActionBar(), null);
	}
	
	private void outputSettingsInitializationData() {
		Log.d(TAG, "preferencesName:"+ getPreferencesName());
		Log.d(TAG, "independent_calendars_uri():" + this.getPreferences().getBoolean(getString(R.string.independent_calendars_uri), false));
	}
	
	/**
	 * From Gingerbread on, the home timezone list is filled and its summary shows the chosen
	 * zone's label, or the device's current zone when nothing matches. On older versions both
	 * entries are removed.
	 */
	private void initHomeTZ(){
		mUseHomeTZ = (CheckBoxPreference) this.getPreferenceScreen().findPreference(getString(R.string.use_home_timezone_uri));
		mHomeTZ = (ListPreference) this.getPreferenceScreen().findPreference(getString(R.string.home_timezone_uri));

		final int currentAPIVersion = android.os.Build.VERSION.SDK_INT;
		if (currentAPIVersion >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			String tz = mHomeTZ.getValue();
			if (mTimezones == null) {
				mTimezones = new TimezoneAdapter(this, tz).getAllTimezones();
			}

			mHomeTZ.setEntryValues(mTimezones[0]);
			mHomeTZ.setEntries(mTimezones[1]);

			CharSequence tzName = mHomeTZ.getEntry();
			if (TextUtils.isEmpty(tzName)) {
				tzName = Time.getCurrentTimezone();
			}
			mHomeTZ.setSummary(tzName);

			mUseHomeTZ.setOnPreferenceChangeListener(this);
			mHomeTZ.setOnPreferenceChangeListener(this);
		} else {
			this.getPreferenceScreen().removePreference(mUseHomeTZ);
			this.getPreferenceScreen().removePreference(mHomeTZ);
		}
	}

	/**
	 * Returning true lets the framework store newValue. For the home timezone the value and
	 * summary are set here, and false is returned so that it is not stored twice.
	 */
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		boolean value = true;
		if (pref == mUseHomeTZ) {
			boolean useHomeTZ = (Boolean) newValue;
			if(useHomeTZ){
				mHomeTZ.getValue();
			}
		} else if (pref == mHomeTZ) {
			value = false;
			String tz = (String) newValue;
			mHomeTZ.setValue(tz);
			mHomeTZ.setSummary(mHomeTZ.getEntry());
		} else if (getString(R.string.select_calendar_providers_uri).equals(pref.getKey())) {
			// The providers are read from the "global" set (PreferenceHelper).
			SharedPreferencesManager.preferences(getApplicationContext(), "global").edit().putString(pref.getKey(), (String) newValue).commit();
		}
		return value;
	}

	@Override
	protected SharedPreferences initPreferences() {
		SharedPreferences result = SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(this.getApplicationContext(), getPreferencesName());
		
		// The global set is used when this widget's set has the flag on, and also when the key is
		// missing, since the default is true.
		if(result.getBoolean(getString(R.string.global_preferences_uri), true)){
			result = SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(this.getApplicationContext(), SharedPreferencesManager.GLOBAL_ID);
		}
		return result;
	}
	 
	@Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String itemName = preference.getKey();
        if(itemName != null) {
            if(getString(R.string.choose_calendars_uri).equals(itemName)) {
                this.startWidgetCalendarListActivity();
            }
            else if(itemName.equals(getString(R.string.tasks_uri))) {
            	this.startTaskActivity();
            }
            else if(itemName.equals(getString(R.string.anniversary_and_birthday_uri))) {
            	this.startAnniversaryActivity();
            }
        }
        // Every click is reported as handled, including keys that match none of the three entries.
        return true;
    }

    protected void startWidgetCalendarListActivity() {
        Intent intent = new Intent(this.getApplicationContext(), CalendarListActivity.class);
        if(!TextUtils.isEmpty(getPreferencesName())) {
        	// The preference name doubles as the widget id, so it has to be a decimal integer or
        	// parseInt throws.
        	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, Integer.parseInt(getPreferencesName()));
    	}
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    
    protected void startTaskActivity() {
		Intent taskIntent = new Intent(this.getApplicationContext(), TaskSettingsActivity.class);
		// Uses the same extra key that CalendarListFragment uses to tell a preference screen which
		// set to edit.
		taskIntent.putExtra("com.evvefen.android.preference.PREFERENCE_NAME", getPreferencesName());
		taskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(taskIntent);
    }
    
    protected void startAnniversaryActivity() {
		Intent anniversaryIntent = new Intent(this.getApplicationContext(), AnniversarySettingsActivity.class);
		anniversaryIntent.putExtra("com.evvefen.android.preference.PREFERENCE_NAME", getPreferencesName());
		anniversaryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(anniversaryIntent);
    }
}
