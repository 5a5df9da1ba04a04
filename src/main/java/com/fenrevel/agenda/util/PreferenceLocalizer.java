/*
 * Replaces preference titles and summaries with strings from another package's Resources, looked
 * up by the name key_title or key_summary. Before any lookup, the constructor may switch those
 * resources, and the process default locale, to a requested language. localizePreferenceScreen
 * then walks the screen's root adapter and asks fetchTranslation for each keyed preference.
 */
package com.fenrevel.agenda.util;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.widget.Adapter;

import java.util.Locale;

public class PreferenceLocalizer {
	public static final int TRANSLATION_TITLE = 0;
	public static final int TRANSLATION_SUMMARY = 1;

	private String mLocalizationPackageName;
	private Resources mRemoteResources;
	private Locale mLocale;

	public PreferenceLocalizer(String pkg, Resources res, String lang) {
		mLocalizationPackageName = pkg;
		mRemoteResources = res;
		setupLanguage(lang);
	}

	public void localizePreferenceScreen(PreferenceScreen preferenceScreen) {
		Adapter adapter = preferenceScreen.getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Preferences without a key are left untouched; a summary is translated only if one is
			// already set, and a missing translation keeps the current text.
			Preference p = (Preference) adapter.getItem(i);
			if (p.hasKey()) {
				String translatedTitle = fetchTranslation(p.getKey(), TRANSLATION_TITLE);
				String translatedSummary = null;
				if (!TextUtils.isEmpty(p.getSummary()))
					translatedSummary = fetchTranslation(p.getKey(), TRANSLATION_SUMMARY);
				if (!TextUtils.isEmpty(translatedTitle))
					p.setTitle(translatedTitle);
				if (!TextUtils.isEmpty(translatedSummary))
					p.setSummary(translatedSummary);
			}
		}
	}

	public String fetchTranslation(String key, int type) {
		String id;

		switch (type) {
		case TRANSLATION_TITLE:
			id = "title";
			break;
		case TRANSLATION_SUMMARY:
			id = "summary";
			break;
		default:
			id = "";
			break;
		}

		String translatedText = null;
		if (!TextUtils.isEmpty(id)) {
			try {
				// For key "sync" the title lookup name is pkg:string/sync_title; an unknown name
				// yields id 0, getString then throws NotFoundException, and null is returned.
				int rid = mRemoteResources.getIdentifier(createQualifiedId(key + "_" + id, "string", mLocalizationPackageName), null, null);
				translatedText = mRemoteResources.getString(rid);
			} catch (Resources.NotFoundException ignored) {
			}
		}
		return translatedText;
	}

	private void setupLanguage(String preferredLanguage) {
		if (mRemoteResources != null) {
			Configuration config = mRemoteResources.getConfiguration();
			if (config != null) {
				// Nothing changes when the language is empty or already current; otherwise both
				// the JVM default locale and the remote configuration are switched.
				if (!TextUtils.isEmpty(preferredLanguage) && !config.locale.getLanguage().equals(preferredLanguage)) {
					mLocale = new Locale(preferredLanguage);
					Locale.setDefault(mLocale);
					config.locale = mLocale;
					mRemoteResources.updateConfiguration(config, mRemoteResources.getDisplayMetrics());
				}
			}
		}
	}

	protected String createQualifiedId(String id, String type, String packageName) {
		return (packageName + ":" + type + "/" + id);
	}
}
