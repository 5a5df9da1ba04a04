/*
 * Adapts the library text preference set for the widget. Titles are localized through the
 * application object. On devices before Honeycomb with scrolling turned on, the size control
 * becomes a 1 to 3 number picker stored under the preference key plus "_scrolling_size", with a
 * summary that falls back through stored value, declared default and 2.
 */
package com.fenrevel.agenda.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;

import com.evvefen.android.preference.R;
import com.evvefen.android.preference.impl.TextPreferenceSet;
import com.belvelio.android.picker.NumberPickerPreference;
import com.fenrevel.agenda.AgendaWidget;

public class AWTextPreferenceSet extends TextPreferenceSet {
    private static final String TAG = "AWTextPreferenceSet";

    public AWTextPreferenceSet(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    protected void setPreferenceTitle(Preference pref, int resId) {
        // The cast needs the application to be an AgendaWidget; any other application class throws
        // ClassCastException.
        AgendaWidget aw = (AgendaWidget) getContext().getApplicationContext();
        String localized = aw.localize(resId);
        pref.setTitle(localized);
    }

    boolean mScrolling;

    @Override
    protected void onAttachedToActivity() {
        SharedPreferences prefs = getSharedPreferences();
        // The scrolling flag is read from shared preferences before the superclass call, false
        // when unset.
        mScrolling = prefs.getBoolean(AgendaWidgetPreferenceHelper.PREF_USE_SCROLLING, false);
        super.onAttachedToActivity();
    }

    public static final String SCROLLING_SIZE_KEY = "_scrolling_size";

    @Override
    protected void initAttrs(AttributeSet attrs) {
        super.initAttrs(attrs);

        // Records the default read from the XML attribute "scrollingSizeDefaultValue" under the
        // key "_scrolling_size".
        setDefaultInt(attrs, SCROLLING_SIZE_KEY, "scrollingSizeDefaultValue");
    }

    @Override
    protected void initSize() {
        // The picker replaces the library size control only when both conditions hold.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && mScrolling) {
            // <Attribute>_scrolling_size
            size = new NumberPickerPreference(getContext(), 1, 3);
            size.setKey(getKey() + SCROLLING_SIZE_KEY);
            size.setTitle(R.string.pref_font_size_title);
            size.setOrder(2);
            size.setOnPreferenceChangeListener(this);

            // Set default size
            setDefaultValue(size, mDefaults.get(SCROLLING_SIZE_KEY), Integer.valueOf(2));

            // Add to group
            addPreference(size);
        } else {
            super.initSize();
        }
    }

    @Override
    protected void setSummary(Preference pref, Object val) {
        if (pref != null) {
            // Matches picker keys such as "event_text_scrolling_size".
            if (pref.getKey().endsWith(SCROLLING_SIZE_KEY)) {

                // Size
                String currentSize = getContext().getString(R.string.current_value) + " ";
                // A value of 0 counts as unset: the declared default is shown, then "2".
                if (size.getValue() != 0)
                    pref.setSummary(currentSize + String.valueOf(size.getValue()));
                else if (mDefaults.get(SCROLLING_SIZE_KEY) != null)
                    pref.setSummary(currentSize + mDefaults.get(SCROLLING_SIZE_KEY));
                else
                    pref.setSummary(currentSize + "2");

            } else {
                super.setSummary(pref, val);
            }
        }
    }
}
