/*
 * Shows the about preferences from an XML resource in a dialog-style activity with a localized
 * about title.
 */
package com.fenrevel.agenda.activity;

import android.os.Bundle;

import com.evvefen.android.agenda.R;

public class AboutActivity extends AWDialogPreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_about_aw);
        setDialogTitle(R.string.about_title);
    }
}
