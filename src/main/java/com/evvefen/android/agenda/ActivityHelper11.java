/*
 * Does the same action-bar setup for screens that use the platform's own ActionBar class rather
 * than the support library's.
 */
package com.evvefen.android.agenda;

import android.app.ActionBar;
import android.app.Activity;
import android.text.TextUtils;

import com.evvefen.android.preference.SharedPreferencesManager;
import com.evvefen.android.preference.localization.PreferenceLocalizer;

/**
 * The helper of the screens that have the platform's own action bar (API 11 on), as the header
 * screen has.
 */
public class ActivityHelper11 extends ActivityHelper {

	/**
	 * Kept here as well because the parent's copy is private.
	 */
	private final Activity mActivity;

	public ActivityHelper11(Activity activity, PreferenceLocalizer localizer) {
		super(activity, localizer);
		mActivity = activity;
	}

	/**
	 * The bar leads back up and names the preference set the screen edits: all widgets' (-9) or
	 * one widget's; without a name it names none.
	 */
	public void initActionBar(ActionBar actionBar, String preferencesName) {
		if (actionBar == null) {
			return;
		}
		actionBar.setDisplayHomeAsUpEnabled(true);
		if (TextUtils.isEmpty(preferencesName)) {
			// Unlike the support-bar version, an empty name clears any subtitle set earlier rather
			// than leaving it in place.
			actionBar.setSubtitle(null);
		} else if (preferencesName.equals(String.valueOf(SharedPreferencesManager.GLOBAL_ID))) {
			actionBar.setSubtitle(mActivity.getString(R.string.preferences_all_widgets));
		} else {
			actionBar.setSubtitle(mActivity.getString(R.string.preferences_one_widget, preferencesName));
		}
	}
}
