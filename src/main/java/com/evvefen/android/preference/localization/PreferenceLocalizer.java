package com.evvefen.android.preference.localization;

import android.content.res.Resources;

/**
 * Translates preference screens from a language package's "<key>_title" and "<key>_summary"
 * strings; the app's util.PreferenceLocalizer does the work.
 */
public class PreferenceLocalizer extends com.fenrevel.agenda.util.PreferenceLocalizer {

	public PreferenceLocalizer(String pkg, Resources res, String lang) {
		super(pkg, res, lang);
	}
}
