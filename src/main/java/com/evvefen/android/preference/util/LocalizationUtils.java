/*
 * Creates the localizer the settings screens use, reading strings from the resources of an
 * installed language package. A package that cannot be found is logged and yields null, which
 * every caller treats as "keep the built-in texts".
 */
package com.evvefen.android.preference.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import com.evvefen.android.preference.localization.PreferenceLocalizer;

public class LocalizationUtils {
	private static final String TAG = "LocalizationUtils";

	/**
	 * A localizer over the resources of the given language package, in the phone's language, or
	 * null when that package is not installed: the screens then keep their own texts.
	 */
	public static PreferenceLocalizer initializeLocalizer(Context context, String languagePackage) {
		try {
			// Loads the other package's resources without starting it; an absent package throws
			// NameNotFoundException.
			Resources resources = context.getPackageManager().getResourcesForApplication(languagePackage);
			return new PreferenceLocalizer(languagePackage, resources, null);
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "no language package: " + languagePackage);
			return null;
		}
	}
}
