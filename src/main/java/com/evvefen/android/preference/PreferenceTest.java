/*
 * Shows a preference screen whose entries are loaded from a layout resource in the ads library
 * when the activity is created.
 */
package com.evvefen.android.preference;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class PreferenceTest extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(com.google.ads.R.layout.admob_320_50_test);
    }
    
}
