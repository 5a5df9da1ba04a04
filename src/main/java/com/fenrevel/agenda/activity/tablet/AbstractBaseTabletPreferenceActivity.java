/*
 * Base PreferenceActivity for the tablet settings screens. It works out which preference set to
 * edit from the launching intent, either an explicit name or a widget id as text, and keeps that
 * name across state restores. It localizes headers, the preference screen and the action bar
 * through a localizer built from an optional language package. Subclasses get the set, its name
 * and the localizer through the final getters.
 */
package com.fenrevel.agenda.activity.tablet;

import android.app.Fragment;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.MenuItem;

import com.evvefen.android.agenda.ActivityHelper11;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.evvefen.android.preference.fragment.AbstractBasePreferenceFragment;
import com.evvefen.android.preference.localization.PreferenceLocalizer;
import com.evvefen.android.preference.util.LocalizationUtils;

import java.util.List;

public class AbstractBaseTabletPreferenceActivity extends PreferenceActivity {
	
	private static final String TAG = "AbstractBaseTabletPreferenceActivity";
	private static final String KEY_PREFERENCES_NAME = "preferences_name";
	
	private SharedPreferences mSharedPreferences;
	private String mSharedPreferencesName;
	private PreferenceLocalizer mLocalizer;
	
	ActivityHelper11 mActivityHelper;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		Bundle args = intent.getExtras();
		// -1 means no widget id was passed.
		int appWidgetId = -1;
		if (args != null) {
			mSharedPreferencesName = args.getString("com.evvefen.android.preference.PREFERENCE_NAME");
			mLanguagePackage = args.getString("com.evvefen.android.preference.EXTRA_LANGUAGE_PACKAGE");
			appWidgetId = args.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		} 
		// An explicit preferences name wins. Otherwise a widget id, for example 17, becomes the
		// name "17".
		if (appWidgetId != -1 && mSharedPreferencesName == null) {
			mSharedPreferencesName = String.valueOf(appWidgetId);
		}
		
		// The localizer is built before the action bar is set up, because the action bar uses it.
		mLocalizer = LocalizationUtils.initializeLocalizer(getApplicationContext(), getLanguagePackage());
		// initPreferences may be overridden, but it sees the name chosen above.
		mSharedPreferences = initPreferences();
		mActivityHelper = new ActivityHelper11(this,getLocalizer());
		mActivityHelper.initActionBar(this.getActionBar(), this.getPreferencesName());
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Home closes the activity. Every item, home or not, is reported as handled.
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		}
		
		return true;
	}
	
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		
		Log.d(TAG, "onAttachFragment:" + fragment + " ? " + (fragment instanceof AbstractBasePreferenceFragment));
		if (fragment instanceof AbstractBasePreferenceFragment) {
			// Once a preference fragment attaches, the action bar switches to that fragment's
			// preferences name.
			mActivityHelper.initActionBar(this.getActionBar(),
					((AbstractBasePreferenceFragment)fragment).getPreferencesName());
			Log.d(TAG, "onAttachFragment:" + ((AbstractBasePreferenceFragment)fragment).getPreferencesName());
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only the name is restored. The preference set itself was opened in onCreate.
		mSharedPreferencesName = savedInstanceState.getString(KEY_PREFERENCES_NAME);
	}
	
	@Override
	public void loadHeadersFromResource(int resid, List<Header> target) {
		super.loadHeadersFromResource(resid, target);
		
		Resources res = this.getApplicationContext().getResources();
		
		PreferenceLocalizer localizer = this.getLocalizer();
		// Each loaded header is localized after the superclass has filled the list.
		if (localizer != null) {
			for (Header header : target) {
				localizer.localizePreferenceHeader(res, header);
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_PREFERENCES_NAME, mSharedPreferencesName);
	}
	
	protected SharedPreferences initPreferences() {
		SharedPreferences result = SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(getApplicationContext(), mSharedPreferencesName);
		return result;
	}
	
	@Override
	public PreferenceScreen getPreferenceScreen() {
		PreferenceScreen pref = super.getPreferenceScreen();
		// Localization is applied on every call, but only once the screen has a root adapter.
		if (mLocalizer != null && pref != null && pref.getRootAdapter() != null) {
			mLocalizer.localizePreferenceScreen(pref);
		}
		return pref;
	}
	
	protected final SharedPreferences getPreferences() {
		return mSharedPreferences;
	}
	
	protected final String getPreferencesName() {
		return mSharedPreferencesName;
	}
	
	protected final PreferenceLocalizer getLocalizer() {
		// Built lazily, because a subclass may ask for it before onCreate has set it.
		if (mLocalizer == null) {
			mLocalizer = LocalizationUtils.initializeLocalizer(getApplicationContext(), getLanguagePackage());
		}
		return mLocalizer;
	}
	
	private String mLanguagePackage;
	protected String getLanguagePackage() {
		// Without a language package, the app's own package is used.
		return mLanguagePackage != null ? mLanguagePackage : this.getPackageName();
	}
}
