package com.fenrevel.agenda.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.TextUtils;

import com.actionbarsherlock.view.Menu;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.fenrevel.agenda.AgendaWidget;
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.alarm.AgendaAlarmListener;
import com.fenrevel.agenda.alarm.AlarmHelper;
import com.fenrevel.agenda.util.AWPreferenceUtils;

/**
 * Preference screen that, when opened for prefs_refresh_aw, shows and edits the refresh interval
 * stored in the global preferences and reschedules alarms when it changes.
 */
public class AWGenericPreferenceActivity extends AWBasePreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the refresh interval lives in the global preferences (id -9), whatever set the screen edits
        AWPreferenceUtils.fetchPreferences(this, SharedPreferencesManager.GLOBAL_ID).registerOnSharedPreferenceChangeListener(this);
        refreshPreferences();
    }

    private void refreshPreferences() {
        // the prefs_refresh_aw resource keeps its refresh time in the global
        // preferences (id -9)
        if (getIntent().getExtras() != null) {
            String preferenceResource =
                    getIntent().getExtras().getString(
                            "com.fenrevel.agenda.activity.preference.EXTRA_PREFERENCE_RESOURCE");

            // Without a resource extra there is no refresh list to wire up, so the screen stays as
            // the base class built it.
            if (preferenceResource == null) {
                return;
            }
            if (preferenceResource.equals("prefs_refresh_aw")) {

                SharedPreferences settingsPrefs = AWPreferenceUtils.fetchPreferences(this, SharedPreferencesManager.GLOBAL_ID);
                String timeUri =
                        settingsPrefs.getString(getString(R.string.refresh_time_uri), null);

                // stop listening to prefs while we call setValue, so the
                // change listener isn't fired by it
                settingsPrefs.unregisterOnSharedPreferenceChangeListener(this);
                // Assumes the loaded screen holds a ListPreference keyed by refresh_time_uri; if
                // it is absent, findPreference returns null and setValue throws.
                ListPreference refreshList = (ListPreference) findPreference(getString(R.string.refresh_time_uri));
                refreshList.setValue(timeUri);
                settingsPrefs.registerOnSharedPreferenceChangeListener(this);
                // after we call setValue, we manually set up the event
                // callback so we can write the new value to the global prefs
                refreshList
                        .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference,
                                    Object newValue) {
                                // The commit reaches onSharedPreferenceChanged, which reschedules
                                // the alarms and shows the new value in the list.
                                SharedPreferences settingsPrefs = AWPreferenceUtils.fetchPreferences(AWGenericPreferenceActivity.this, SharedPreferencesManager.GLOBAL_ID);
                                settingsPrefs.edit().putString(preference.getKey(), (String)newValue).commit();
                                // Returning false stops the ListPreference from storing the value
                                // in this screen's own preferences; the value lives only in the
                                // global preferences.
                                return false;
                            }
                        });
                getSupportActionBar().setSubtitle(((AgendaWidget)getApplication()).localize(R.string.application_preferences));
            }
        }
    }

    @Override
    protected void restartActivity() {
        // Replaces this screen with a fresh instance. Both extras carry the preferences name, so
        // the refresh list is only wired again when that name is prefs_refresh_aw.
        finish();
        Intent prefs = new Intent(getApplicationContext(), AWGenericPreferenceActivity.class);
        prefs.putExtra("com.evvefen.android.preference.PREFERENCE_NAME",
                getPreferencesName());
        prefs.putExtra(
                "com.fenrevel.agenda.activity.preference.EXTRA_PREFERENCE_RESOURCE",
                getPreferencesName());
        startActivity(prefs);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;// no menu for this activity, we'll return here
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null or empty key cannot match any preference key, so it is ignored.
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (key.equals(getString(R.string.refresh_time_uri))) {
            // Alarms are rescheduled first, then refreshPreferences re-reads the interval from the
            // global preferences into the list.
            autoRefreshChanged();
            refreshPreferences();
        } else if (key.equals(getString(R.string.refresh_time_uri))) {
        }
    }

    private void autoRefreshChanged() {
        // A frequency of zero or less means auto refresh is off, so any scheduled alarms are
        // cancelled.
        if (AWPreferenceUtils.getUpdateFrequency(this) > 0) {
            AlarmHelper.scheduleAlarms(new AgendaAlarmListener(), getApplicationContext());
        } else {
            AlarmHelper.cancelAlarms(getApplicationContext());
        }
    }
}
