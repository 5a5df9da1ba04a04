/*
 * Stand-in for the multi-select list preference library: a small replacement written for this
 * project with just the members its code calls. Several values are stored as one string.
 */
package com.threefiftynice.android.preference;

import android.text.TextUtils;

public class ListPreferenceMultiSelect {
    private static final String SEPARATOR = ";";

    /**
     * The values of a stored string, or null when nothing is stored.
     */
    public static String[] parseStoredValue(CharSequence value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        return value.toString().split(SEPARATOR);
    }

    public static String generateEncodedValue(String[] values) {
        return TextUtils.join(SEPARATOR, values);
    }
}
