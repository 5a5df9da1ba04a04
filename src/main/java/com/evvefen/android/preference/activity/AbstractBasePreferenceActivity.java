/*
 * Reads the set name, widget id and language package from the launching intent, builds a
 * localizer, lets initPreferences choose the stored set, points the preference manager at that
 * set's name and only then calls addPreferences. That order makes every row a subclass adds read
 * and write the chosen set. The screen is localized again each time it is fetched. Helpers let
 * subclasses keep a checkbox in the widget's own set, write a picked colour straight to the chosen
 * set and open the shared calendar list.
 */
package com.evvefen.android.preference.activity;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.att.preference.colorpicker.ColorPickerDialog;
import com.evvefen.android.agenda.activity.CalendarListActivity;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.evvefen.android.preference.localization.PreferenceLocalizer;
import com.evvefen.android.preference.util.LocalizationUtils;

/**
 * Base of the settings screens that edit one preference set: the set named by the extra
 * PREFERENCE_NAME, else by the widget id extra; -9 names the set all widgets share. A subclass
 * may edit another set by overriding initPreferences; the screen's preferences are stored there.
 */
public abstract class AbstractBasePreferenceActivity extends SherlockPreferenceActivity {
	/**
	 * Intent extra keys; the fragment defines the same strings, so one intent can feed either
	 * form.
	 */
	public static final String EXTRA_PREFERENCE_NAME = "com.evvefen.android.preference.PREFERENCE_NAME";
	public static final String EXTRA_LANGUAGE_PACKAGE = "com.evvefen.android.preference.EXTRA_LANGUAGE_PACKAGE";

	/**
	 * The widget id extra, 0 (no widget) when there is none.
	 */
	protected int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	/**
	 * Null when the intent names neither a set nor a widget; initPreferences then asks the manager
	 * for a null name.
	 */
	private String mPreferencesName;
	private String mLanguagePackage;
	private SharedPreferences mPreferences;
	private PreferenceLocalizer mLocalizer;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Some callers give the name as a number (-9), others as text.
			Object name = extras.get(EXTRA_PREFERENCE_NAME);
			// String.valueOf turns an int extra -9 into "-9", the same name the manager builds for
			// GLOBAL_ID.
			mPreferencesName = name == null ? null : String.valueOf(name);
			mLanguagePackage = extras.getString(EXTRA_LANGUAGE_PACKAGE);
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			// Only an explicit widget id extra names the set; a missing one leaves the name null
			// rather than "0".
			if (mPreferencesName == null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
				mPreferencesName = String.valueOf(mAppWidgetId);
			}
		}
		// Built before any row is added, since getPreferenceScreen localizes through it; it is
		// null when the language package is not installed.
		mLocalizer = LocalizationUtils.initializeLocalizer(getApplicationContext(), getLanguagePackage());
		// Must run before the manager is named, because getChosenPreferencesName compares this
		// object with the manager's cached sets.
		mPreferences = initPreferences();
		getPreferenceManager().setSharedPreferencesName(getChosenPreferencesName());
		getPreferenceManager().setSharedPreferencesMode(MODE_WORLD_READABLE);
		// Last, so rows added by subclasses are stored under the name just given to the preference
		// manager.
		addPreferences();
	}

	/**
	 * The name of the set initPreferences chose: this screen's own, the shared one (-9) or the
	 * app's "global" one.
	 */
	private String getChosenPreferencesName() {
		SharedPreferencesManager manager = SharedPreferencesManager.getSharedPreferencesManager();
		String[] names = { String.valueOf(SharedPreferencesManager.GLOBAL_ID), "global" };
		for (String name : names) {
			// Identity comparison works because the manager returns its cached object; a subclass
			// returning globalPreferences gets the "-9" entry, so the name "-9" is chosen.
			if (mPreferences == manager.getSharedPreferences(getApplicationContext(), name)) {
				return name;
			}
		}
		// No shared set matched, so the screen's own name is used, possibly null.
		return getPreferencesName();
	}

	/**
	 * Adds the screen's own preference pages; the subclasses add theirs.
	 */
	protected void addPreferences() {
	}

	protected SharedPreferences initPreferences() {
		return SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(getApplicationContext(),
				getPreferencesName());
	}

	@SuppressWarnings("deprecation")
	@Override
	public PreferenceScreen getPreferenceScreen() {
		PreferenceScreen screen = super.getPreferenceScreen();
		// With no localizer the screen keeps its own texts; otherwise it is translated on every
		// fetch.
		if (mLocalizer != null && screen != null && screen.getRootAdapter() != null) {
			mLocalizer.localizePreferenceScreen(screen);
		}
		return screen;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's home button closes the screen instead of navigating up.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Opens the calendar list of the calendars all widgets share.
	 */
	protected void startGlobalCalendarListActivity() {
		Intent intent = new Intent(getApplicationContext(), CalendarListActivity.class);
		// Sends widget id 0, the no-widget value, together with the language package so the list
		// shows in the same language.
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		intent.putExtra(EXTRA_LANGUAGE_PACKAGE, getLanguagePackage());
		// Needed because the intent starts from the application context rather than this activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * A checkbox kept in the widget's own set whatever set the screen edits, as the widget reads
	 * it there; it is shown only for a widget. A change opens the screen again, on the set that
	 * then applies.
	 */
	@SuppressWarnings("deprecation")
	protected void bindWidgetCheckBox(int keyResource) {
		CheckBoxPreference checkBox = (CheckBoxPreference) findPreference(getString(keyResource));
		final String name = getPreferencesName();
		// With no name or the shared name there is no widget set to keep the checkbox in, so the
		// row is removed.
		if (name == null || name.equals(String.valueOf(SharedPreferencesManager.GLOBAL_ID))) {
			getPreferenceScreen().removePreference(checkBox);
			return;
		}
		final SharedPreferences own = SharedPreferencesManager.preferences(getApplicationContext(), name);
		// The checked state is read from the widget's own set, not from the set the screen edits.
		checkBox.setChecked(own.getBoolean(checkBox.getKey(), false));
		checkBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Writes the value itself and returns false so the preference manager does not
				// also store it in the screen's set; recreate then rebuilds the screen.
				own.edit().putBoolean(preference.getKey(), (Boolean) newValue).commit();
				recreate();
				return false;
			}
		});
	}

	/**
	 * Lets the user choose the colour stored under the preference's key.
	 */
	protected void pickColor(final Preference preference, int defaultColor) {
		// The dialog opens on the colour stored in the chosen set, or defaultColor when none is
		// stored.
		ColorPickerDialog dialog = new ColorPickerDialog(this, getPreferences().getInt(preference.getKey(), defaultColor));
		dialog.setAlphaSliderVisible(false);
		dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
			public void onColorChanged(int color) {
				// Each change is committed at once to the chosen set, outside the preference
				// manager.
				getPreferences().edit().putInt(preference.getKey(), color).commit();
			}
		});
		dialog.show();
	}

	protected final SharedPreferences getPreferences() {
		return mPreferences;
	}

	protected final String getPreferencesName() {
		return mPreferencesName;
	}

	protected final PreferenceLocalizer getLocalizer() {
		return mLocalizer;
	}

	/**
	 * The package of the translations, this app's own when none was given.
	 */
	protected String getLanguagePackage() {
		// A null extra falls back to this app, so initializeLocalizer always gets a package name.
		return mLanguagePackage != null ? mLanguagePackage : getPackageName();
	}
}
