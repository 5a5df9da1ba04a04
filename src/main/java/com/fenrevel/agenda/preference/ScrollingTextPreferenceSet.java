/*
 * Preference set for a scrolling text block. It builds on TextPreferenceSet but replaces the
 * inherited font size preference with a number picker limited to 1 through 3. The picker is keyed
 * per set, and its summary is kept showing the chosen size.
 */
package com.fenrevel.agenda.preference;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.evvefen.android.preference.PreferenceSetInfo;
import com.evvefen.android.preference.impl.TextPreferenceSet;
import com.belvelio.android.picker.NumberPickerPreference;
import com.fenrevel.agenda.R;

import java.util.Map;

public class ScrollingTextPreferenceSet extends TextPreferenceSet implements Preference.OnPreferenceChangeListener {
    @SuppressWarnings("unused")
	private static final String TAG = "ScrollingTextPreferenceSet";
    private NumberPickerPreference scrollingSize;
    public static final String SCROLLING_SIZE_KEY = "_scrolling_size";
    
    public ScrollingTextPreferenceSet(Context context, PreferenceManager prefMgr,
            PreferenceSetInfo info, Map<String, Object> defaults) {
        
        super(context, prefMgr, info, defaults);
        
        //Replaces the regular size preference with the scrolling size preference
        getPreferences().removePreference(getPreferences().findPreference(getKey() + "_size"));
        // The picker gets its key, title, order and default before it is added to the screen, so
        // all of these are in place when it is first bound; it accepts only the values 1, 2 and 3.
        this.scrollingSize = new NumberPickerPreference(mContext, 1, 3);
        // Keys take the set's key as a prefix, so a set keyed "title" stores its size under
        // "title_scrolling_size".
        this.scrollingSize.setKey(getKey() + SCROLLING_SIZE_KEY);
        this.scrollingSize.setTitle(R.string.pref_font_size_title);
        this.scrollingSize.setOrder(2);
        this.scrollingSize.setOnPreferenceChangeListener(this);
        // The default is looked up in the map by the bare suffix, not the full key, and 2 is
        // passed as the fallback for when the map has no entry.
        setDefaultValue(this.scrollingSize, mDefaults.get(SCROLLING_SIZE_KEY), 2);
        
        getPreferences().addPreference(this.scrollingSize);
        
        //sets summary for scrolling size preference
        if(this.scrollingSize.getValue() != 0) {
            // The picker never offers 0, so a value of 0 is treated as unset; the summary then
            // falls back to the map default, and to 2 if the map has none.
            setSummary(this.scrollingSize, this.scrollingSize.getValue());
        } else if (mDefaults.get(SCROLLING_SIZE_KEY) != null) {
            setSummary(this.scrollingSize, mDefaults.get(SCROLLING_SIZE_KEY));
        } else {
            setSummary(this.scrollingSize, 2);
        }
        
    }
    
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning true, whatever the parent does, tells Android to always store the new value.
        super.onPreferenceChange(preference, newValue);
        return true;
    }
}
