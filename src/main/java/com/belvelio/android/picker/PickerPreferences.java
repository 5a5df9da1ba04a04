/*
 * Builds its preference screen in code rather than from XML: one NumberPickerPreference bounded 0
 * to 200, saved under the key named by picker_number_uri. The activity's preference manager uses
 * its default shared preferences.
 */
package com.belvelio.android.picker;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

/**
 * Picker's preference page: one number from 0 to 200, chosen in a NumberPickerDialog and kept in
 * the default preferences.
 */
public class PickerPreferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        // With this constructor the bounds come from code, not from XML attributes.
        NumberPickerPreference number = new NumberPickerPreference(this, 0, 200);
        number.setKey(getString(R.string.picker_number_uri));
        number.setTitle(R.string.dialog_picker_title);
        screen.addPreference(number);
        setPreferenceScreen(screen);
    }
}
