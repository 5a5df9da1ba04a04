/*
 * Extends the app's localizer with translation of header rows, looking up strings in a language
 * package by a key taken from the header's title resource name. A translated text replaces the
 * resource reference, so the header shows the package's string. Screens themselves are translated
 * by the inherited code.
 */
package com.evvefen.android.preference.localization;

import android.content.res.Resources;
import android.preference.PreferenceActivity.Header;
import android.text.TextUtils;

/**
 * Translates preference screens from a language package's "<key>_title" and "<key>_summary"
 * strings; the app's util.PreferenceLocalizer does the work.
 */
public class PreferenceLocalizer extends com.fenrevel.agenda.util.PreferenceLocalizer {

	public PreferenceLocalizer(String pkg, Resources res, String lang) {
		super(pkg, res, lang);
	}

	/**
	 * Translates a header of a header screen. Its key is the name of its title string without
	 * "_title" (the header titled by "toolbars_title" is translated by the package's
	 * "toolbars_title" and "toolbars_summary"); res are the app's own resources.
	 */
	public void localizePreferenceHeader(Resources res, Header header) {
		// A header titled by plain text has no resource name to derive a key from, so it is left
		// as is.
		if (header.titleRes == 0) {
			return;
		}
		// Only a trailing "_title" is removed, so "toolbars_title" gives the key "toolbars".
		String key = res.getResourceEntryName(header.titleRes).replaceFirst("_title$", "");
		String title = fetchTranslation(key, TRANSLATION_TITLE);
		if (!TextUtils.isEmpty(title)) {
			// Header prefers titleRes over title when it is non-zero, so the resource must be
			// cleared for the translation to show.
			header.titleRes = 0;
			header.title = title;
		}
		// A summary is translated only when the header already has one, so no summary line is
		// added to headers without it.
		if (header.summaryRes != 0 || header.summary != null) {
			String summary = fetchTranslation(key, TRANSLATION_SUMMARY);
			if (!TextUtils.isEmpty(summary)) {
				header.summaryRes = 0;
				header.summary = summary;
			}
		}
	}
}
