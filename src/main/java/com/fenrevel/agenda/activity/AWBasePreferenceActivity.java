/*
 * Base class for the phone settings screens. It chooses which SharedPreferences set is edited,
 * sets up the action bar through ActivityHelper, and appends an XML preference page that the
 * intent names. Subclasses implement restartActivity, and use startGenericPreferenceActivity to
 * open further pages on the same set.
 */
package com.fenrevel.agenda.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.evvefen.android.agenda.ActivityHelper;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.evvefen.android.preference.activity.AbstractBasePreferenceActivity;
import com.fenrevel.agenda.R;

/**
 * Base of the newer phone settings screens: the library's preference screen over the set named by
 * PREFERENCE_NAME, with an action bar, plus the preference page named by EXTRA_PREFERENCE_RESOURCE
 * (an XML resource by name) when the intent gives one.
 */
public abstract class AWBasePreferenceActivity extends AbstractBasePreferenceActivity {
	/**
	 * The value is a resource name such as "widget_layout", not an id. It is resolved at runtime
	 * in the xml folder of this package.
	 */
	public static final String EXTRA_PREFERENCE_RESOURCE = "com.fenrevel.agenda.activity.preference.EXTRA_PREFERENCE_RESOURCE";

	protected ActivityHelper mActivityHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created after super.onCreate because it needs the activity's localizer. The action bar
		// is titled with the preference set's name.
		mActivityHelper = new ActivityHelper(this, getLocalizer());
		mActivityHelper.initSupportActionBar(getSupportActionBar(), getPreferencesName());
	}

	/**
	 * A widget's page edits the set the widget is drawn with: its own, or the set all widgets share
	 * (-9) while it uses that one, as it does until told otherwise; without a name, the shared set.
	 */
	@Override
	protected SharedPreferences initPreferences() {
		if (getPreferencesName() != null) {
			SharedPreferences own = super.initPreferences();
			// A missing flag reads as true, so a widget uses the shared set until it has been
			// stored as false.
			if (!own.getBoolean(getString(R.string.global_preferences_uri), true)) {
				return own;
			}
		}
		// This is the path both with no set name and for widgets that still use the shared set.
		return SharedPreferencesManager.globalPreferences(getApplicationContext());
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void addPreferences() {
		super.addPreferences();
		// The library's own preferences are added first, and the named page follows them.
		String resource = getIntent().getStringExtra(EXTRA_PREFERENCE_RESOURCE);
		if (!TextUtils.isEmpty(resource)) {
			// getIdentifier returns 0 when no xml resource has that name.
			addPreferencesFromResource(getResources().getIdentifier(resource, "xml", getPackageName()));
		}
	}

	/**
	 * Opens this screen again, on the set and page that then apply.
	 */
	protected abstract void restartActivity();

	/**
	 * Opens the page named by the string resource for the same preference set.
	 */
	protected void startGenericPreferenceActivity(int preferenceResource, String languagePackage) {
		// The true flag and the language package go to ActivityHelper unchanged. The page opens in
		// AWGenericPreferenceActivity.
		mActivityHelper.startSpecificGenericPreferenceActivity(getPreferencesName(),
				AWGenericPreferenceActivity.class, preferenceResource, true, languagePackage);
	}
}
