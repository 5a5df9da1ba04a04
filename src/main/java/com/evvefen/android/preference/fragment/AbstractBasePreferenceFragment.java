/*
 * Gives a preference page the same setup as the activity form: the page's arguments name the set
 * and language package, initPreferences chooses the stored set, and the preference manager is
 * pointed at that set's name. A subclass must add its rows only after this onCreate returns so
 * that they use that set. The screen is localized each time it is fetched.
 */
package com.evvefen.android.preference.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.evvefen.android.preference.SharedPreferencesManager;
import com.evvefen.android.preference.localization.PreferenceLocalizer;
import com.evvefen.android.preference.util.LocalizationUtils;

/**
 * The fragment form of AbstractBasePreferenceActivity: a page that edits the preference set named
 * by its argument PREFERENCE_NAME (-9 names the set all widgets share). A subclass may edit
 * another set by overriding initPreferences; the page's preferences are stored there.
 */
public abstract class AbstractBasePreferenceFragment extends PreferenceFragment {
	/**
	 * Same keys as the activity's extras, so the host can pass its own extras on as arguments.
	 */
	public static final String EXTRA_PREFERENCE_NAME = "com.evvefen.android.preference.PREFERENCE_NAME";
	public static final String EXTRA_LANGUAGE_PACKAGE = "com.evvefen.android.preference.EXTRA_LANGUAGE_PACKAGE";

	private SharedPreferences mPreferences;
	private PreferenceLocalizer mLocalizer;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built before the set is chosen; it is null when the language package is missing, leaving
		// texts untouched.
		mLocalizer = LocalizationUtils.initializeLocalizer(getActivity().getApplicationContext(), getLanguagePackage());
		// Must precede the next line, since getChosenPreferencesName compares this object with the
		// manager's cached sets.
		mPreferences = initPreferences();
		getPreferenceManager().setSharedPreferencesName(getChosenPreferencesName());
		getPreferenceManager().setSharedPreferencesMode(Activity.MODE_WORLD_READABLE);
	}

	/**
	 * The name of the set initPreferences chose: this page's own, the shared one (-9) or the
	 * app's "global" one.
	 */
	private String getChosenPreferencesName() {
		SharedPreferencesManager manager = SharedPreferencesManager.getSharedPreferencesManager();
		String[] names = { String.valueOf(SharedPreferencesManager.GLOBAL_ID), "global" };
		for (String name : names) {
			// Matches by identity against the manager's cache; a subclass returning the "-9" set
			// gets the name "-9".
			if (mPreferences == manager.getSharedPreferences(getActivity(), name)) {
				return name;
			}
		}
		return getPreferencesName();
	}

	protected SharedPreferences initPreferences() {
		// The name may be null when the page has no arguments.
		return SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(getActivity(),
				getPreferencesName());
	}

	@Override
	public PreferenceScreen getPreferenceScreen() {
		PreferenceScreen screen = super.getPreferenceScreen();
		// Without a localizer the page keeps its own texts; otherwise it is translated on every
		// fetch.
		if (mLocalizer != null && screen != null && screen.getRootAdapter() != null) {
			mLocalizer.localizePreferenceScreen(screen);
		}
		return screen;
	}

	protected final SharedPreferences getPreferences() {
		return mPreferences;
	}

	/**
	 * The set named by the arguments; the host asks for it as soon as the page is attached.
	 */
	public final String getPreferencesName() {
		Bundle args = getArguments();
		// Some callers give the name as a number (-9), others as text.
		Object name = args == null ? null : args.get(EXTRA_PREFERENCE_NAME);
		// No arguments or no name gives null.
		return name == null ? null : String.valueOf(name);
	}

	/**
	 * The package of the translations, this app's own when none was given.
	 */
	protected String getLanguagePackage() {
		Bundle args = getArguments();
		String languagePackage = args == null ? null : args.getString(EXTRA_LANGUAGE_PACKAGE);
		// Falls back to the host activity's package when the arguments name none.
		return languagePackage != null ? languagePackage : getActivity().getPackageName();
	}
}
