package com.fenrevel.agenda.activity.compatibility;

import android.os.Build;
import android.os.Bundle;

import com.evvefen.android.agenda.R;
import com.fenrevel.agenda.activity.AWGenericPreferenceActivity;
import com.fenrevel.agenda.util.AWPreferenceUtils;

/**
 * Compatibility version of LeftDateSettingsActivity
 * 
 * The left date width settings are disabled when 3rd party launcher scrolling
 * is used before Honeycomb.
 */
public class LeftDateSettingsActivity extends AWGenericPreferenceActivity {

	/**
	 * Tag used for debugging
	 */
	private static final String TAG = "LeftDateSettingsActivity";

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		// From API 11, or when launcher scrolling is off, the width settings stay editable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB || !AWPreferenceUtils.useScrolling(getPreferences())) {
			return;
		}
		// Both width settings are disabled and labelled so the user sees why they cannot be
		// changed.
		findPreference(getString(R.string.left_date_width_uri)).setEnabled(false);
		findPreference(getString(R.string.left_date_width_uri)).setSummary("Not supported in 3rd party launcher scrolling");
		findPreference(getString(R.string.left_date_width_auto_uri)).setEnabled(false);
		findPreference(getString(R.string.left_date_width_auto_uri)).setSummary("Not supported in 3rd party launcher scrolling");
	}
}
