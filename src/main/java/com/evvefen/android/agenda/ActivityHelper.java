/*
 * Builds the action bar of the settings screens on the support library and starts one settings
 * screen from another. initSupportActionBar sets up-navigation and a subtitle naming the
 * preference set being edited; its three-argument form also sets a title.
 * startSpecificGenericPreferenceActivity packs the set name, the page's resource string and a
 * language package into extras for the screen it starts. The stored activity supplies every string
 * lookup.
 */
package com.evvefen.android.agenda;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.actionbarsherlock.app.ActionBar;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.evvefen.android.preference.localization.PreferenceLocalizer;

/**
 * What the settings screens share: their action bar, and starting one screen from another.
 */
public class ActivityHelper {

	private final Activity mActivity;
	private final PreferenceLocalizer mLocalizer;

	public ActivityHelper(Activity activity, PreferenceLocalizer localizer) {
		mActivity = activity;
		mLocalizer = localizer;
	}

	/**
	 * The bar leads back up and names the preference set the screen edits: all widgets' (-9) or
	 * one widget's; without a name it names none.
	 */
	public void initSupportActionBar(ActionBar actionBar, String preferencesName) {
		// A screen without a support action bar passes null; it then gets no up button and no
		// subtitle.
		if (actionBar == null) {
			return;
		}
		actionBar.setDisplayHomeAsUpEnabled(true);
		if (TextUtils.isEmpty(preferencesName)) {
			return;
		}
		// The set name is compared as text, so the shared set is recognised only when the name is
		// the number's decimal form.
		if (preferencesName.equals(String.valueOf(SharedPreferencesManager.GLOBAL_ID))) {
			actionBar.setSubtitle(mActivity.getString(R.string.preferences_all_widgets));
		} else {
			actionBar.setSubtitle(mActivity.getString(R.string.preferences_one_widget, preferencesName));
		}
	}

	/**
	 * The title is set after the shared setup, so it is applied even when preferencesName is
	 * empty.
	 */
	public void initSupportActionBar(ActionBar actionBar, String preferencesName, int titleResource) {
		initSupportActionBar(actionBar, preferencesName);
		if (actionBar != null) {
			actionBar.setTitle(titleResource);
		}
	}

	/**
	 * The text of one of the app's string resources, for texts the screens build in code.
	 */
	public String localize(int resourceId) {
		return mActivity.getString(resourceId);
	}

	/**
	 * Starts a screen that shows the preference page named by the string resource. It edits the
	 * given preference set when widgetPreferences is true, else the set all widgets share (-9).
	 */
	public void startSpecificGenericPreferenceActivity(String preferencesName, Class<?> activityClass,
			int preferenceResource, boolean widgetPreferences, String languagePackage) {
		// The extras below are read by the started screen under exactly these key strings. The
		// page is sent as the resource's text, not as its id.
		Intent intent = new Intent(mActivity.getApplicationContext(), activityClass);
		intent.putExtra("com.evvefen.android.preference.PREFERENCE_NAME",
				widgetPreferences ? preferencesName : String.valueOf(SharedPreferencesManager.GLOBAL_ID));
		intent.putExtra("com.fenrevel.agenda.activity.preference.EXTRA_PREFERENCE_RESOURCE",
				mActivity.getString(preferenceResource));
		intent.putExtra("com.evvefen.android.preference.EXTRA_LANGUAGE_PACKAGE", languagePackage);
		mActivity.startActivity(intent);
	}
}
