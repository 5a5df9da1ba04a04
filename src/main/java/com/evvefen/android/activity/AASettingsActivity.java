/*
 * Edits the agenda's settings in the shared-preference set named for the widget id from the
 * intent, and records through setResult what the caller must do on return. A change listener is
 * registered only while resumed, and each change upgrades the result. A gesture key forces 2; any
 * other key gives RESULT_OK unless 2 is already set. The use-parent-settings checkbox is handled
 * apart: it writes into the agenda's own set, then closes the screen with result 2.
 */
package com.evvefen.android.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.evvefen.android.util.AAPreferenceUtils;

/**
 * Settings of the agenda list, in the preference set the agenda reads for the widget id it is
 * given. Its result tells AgendaFragment what to do: RESULT_OK reloads the rows; 2 relaunches the
 * agenda, which is needed when the gesture actions (read once by the click helper) or the choice
 * of preference set change.
 */
public class AASettingsActivity extends SherlockPreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Stays RESULT_CANCELED when nothing is changed; once 2, it is never lowered.
     */
    private int mResult = RESULT_CANCELED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 0 is used when the intent carries no extras or no widget id.
        int appWidgetId = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt("appWidgetId", 0);
        }
        getPreferenceManager().setSharedPreferencesName(
                AAPreferenceUtils.getSettingsName(this, String.valueOf(appWidgetId)));
        getPreferenceManager().setSharedPreferencesMode(MODE_WORLD_READABLE);
        addPreferencesFromResource(R.xml.agendaactivity_preferences);

        // Whether to use the widget's settings is kept in the agenda's own set (-2), whichever set
        // this screen edits.
        CheckBoxPreference parentSettings = (CheckBoxPreference) findPreference(
                getString(R.string.use_parent_settings_uri));
        // Filled from the agenda's own set, since the set edited here may be a widget's.
        parentSettings.setChecked(AAPreferenceUtils.useParentSettings(this));
        parentSettings.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // commit writes synchronously, so the value is stored before finish returns to the
                // agenda.
                AAPreferenceUtils.getAgendaPreferences(AASettingsActivity.this).edit()
                        .putBoolean(preference.getKey(), (Boolean) newValue).commit();
                // Result 2 and finish at once, because the agenda must relaunch to read from the
                // other set.
                setResult(mResult = 2);
                finish();
                // Returning true also lets the checkbox save its new state into the set this
                // screen edits.
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on the set this screen edits, so the checkbox's own write into the agenda set
        // is not seen here.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Ordering example: changing the swipe-left action and then any other key leaves the result at
     * 2, while a single non-gesture change gives RESULT_OK.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        boolean gesture = key.equals(getString(R.string.pref_event_click_action_uri))
                || key.equals(getString(R.string.pref_event_long_click_action_uri))
                || key.equals(getString(R.string.pref_swipe_right_action_uri))
                || key.equals(getString(R.string.pref_swipe_left_action_uri));
        if (gesture) {
            mResult = 2;
        } else if (mResult != 2) {
            mResult = RESULT_OK;
        }
        // Set after every change, so the latest result holds whenever the activity finishes.
        setResult(mResult);
    }
}
