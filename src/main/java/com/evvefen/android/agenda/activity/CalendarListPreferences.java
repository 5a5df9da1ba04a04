/*
 * Settings page for the calendar list's options. It always edits the "global" set and shows no
 * subtitle.
 */
package com.evvefen.android.agenda.activity;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.evvefen.android.agenda.ActivityHelper;
import com.evvefen.android.agenda.R;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.evvefen.android.preference.activity.AbstractBasePreferenceActivity;

/**
 * The calendar list's options: find the calendar providers by themselves or use the ones chosen,
 * and list hidden calendars too. They are kept in the "global" set, where the calendar list and
 * PreferenceHelper read them, whatever set the caller names.
 */
public class CalendarListPreferences extends AbstractBasePreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null name leaves the subtitle unset, because the page does not belong to one widget.
		new ActivityHelper(this, getLocalizer()).initSupportActionBar(getSupportActionBar(), null);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void addPreferences() {
		addPreferencesFromResource(R.xml.calendar_list_preferences);
	}

	@Override
	protected SharedPreferences initPreferences() {
		// Ignores getPreferencesName entirely.
		return SharedPreferencesManager.preferences(getApplicationContext(), "global");
	}
}
