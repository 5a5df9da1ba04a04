/*
 * Stand-in for the multi-select list preference library: a small replacement written for this
 * project with just the members its code calls. Several values are stored as one string; as a
 * preference (the settings screens' XML names it) it is a list whose dialog ticks any number of
 * its entries.
 */
package com.threefiftynice.android.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListPreferenceMultiSelect extends ListPreference {
    private static final String SEPARATOR = ";";

    private boolean[] mChecked;

    public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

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

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        CharSequence[] entries = getEntries();
        CharSequence[] values = getEntryValues();
        String[] stored = parseStoredValue(getValue());
        List<String> selected = stored == null ? new ArrayList<String>() : Arrays.asList(stored);
        mChecked = new boolean[values.length];
        for (int i = 0; i < values.length; i++) {
            mChecked[i] = selected.contains(values[i].toString());
        }
        builder.setMultiChoiceItems(entries, mChecked, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                mChecked[which] = isChecked;
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (!positiveResult || mChecked == null) {
            return;
        }
        CharSequence[] values = getEntryValues();
        List<String> selected = new ArrayList<String>();
        for (int i = 0; i < values.length; i++) {
            if (mChecked[i]) {
                selected.add(values[i].toString());
            }
        }
        String value = generateEncodedValue(selected.toArray(new String[selected.size()]));
        if (callChangeListener(value)) {
            setValue(value);
        }
    }
}
