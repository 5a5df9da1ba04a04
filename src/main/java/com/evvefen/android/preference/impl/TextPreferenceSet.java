/*
 * Builds the checkbox, colour, size, style and font rows for one kind of text, keyed by the set's
 * key plus a suffix, and keeps each row's summary showing its value. A set built in code puts its
 * rows into a fresh PreferenceScreen made by the given manager and adds them at once. A set from
 * XML collects defaults from its attributes, uses itself as the group and adds the rows when first
 * attached. Every row reports changes to this object, which updates the summary and lets the value
 * be stored.
 */
package com.evvefen.android.preference.impl;

import android.content.Context;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.AttributeSet;

import com.att.preference.colorpicker.ColorPickerPreference;
import com.belvelio.android.picker.NumberPickerPreference;
import com.evvefen.android.preference.PreferenceSet;
import com.evvefen.android.preference.PreferenceSetInfo;
import com.evvefen.android.preference.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The look of one kind of text: whether it is styled at all, its colour, size, style and font,
 * each stored under the set's key plus a suffix ("event_text_color", "event_text_size", ...).
 * Defaults come from a map by suffix.
 *
 * Built in code for a screen (its preferences then form a screen of their own, opened from the
 * set's row), or declared in a preference XML (its preferences then are the set's own children,
 * added once it is attached, with defaults from its attributes).
 */
public class TextPreferenceSet extends PreferenceCategory implements PreferenceSet,
        Preference.OnPreferenceChangeListener {

    /**
     * App-defined attributes such as colorDefaultValue are read from this namespace.
     */
    public static final String NAMESPACE = "http://schemas.android.com/apk/res-auto";

    public static final String ENABLED_KEY = "_enabled";
    public static final String COLOR_KEY = "_color";
    public static final String SIZE_KEY = "_size";
    public static final String STYLE_KEY = "_style";
    public static final String TYPE_KEY = "_type";

    protected Context mContext;
    /**
     * Defaults keyed by suffix; a missing entry means the fallback given in addPreferences or
     * initSize applies.
     */
    protected Map<String, Object> mDefaults;
    /**
     * Left protected so a subclass overriding initSize can build its own size row; it stays null
     * when the size suffix is hidden.
     */
    protected NumberPickerPreference size;

    /**
     * Where rows are added: a separate screen for a set built in code, the set itself for one from
     * XML; onAttachedToActivity tells the two apart by this.
     */
    private final PreferenceGroup mGroup;
    /**
     * A set from XML keeps this empty array, so it builds every row.
     */
    private String[] mHidden = new String[0];
    /**
     * Null when the enabled row is hidden, which makes setDependencies do nothing.
     */
    private CheckBoxPreference mEnabled;

    public TextPreferenceSet(Context context, PreferenceManager prefMgr, PreferenceSetInfo info,
            Map<String, Object> defaults) {
        super(context);
        mContext = context;
        mDefaults = defaults;
        mHidden = info.hidden;
        // The rows' keys are built from getKey(), so the key must be set before addPreferences
        // runs.
        setKey(info.key);
        PreferenceScreen screen = prefMgr.createPreferenceScreen(context);
        screen.setKey(info.key);
        screen.setTitle(info.title);
        mGroup = screen;
        // Rows are added here at once, since onAttachedToActivity builds rows only for sets from
        // XML.
        addPreferences();
    }

    public TextPreferenceSet(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Starts empty; initAttrs adds only the entries the XML gives.
        mDefaults = new HashMap<String, Object>();
        mGroup = this;
        initAttrs(attrs);
    }

    public PreferenceGroup getPreferences() {
        return mGroup;
    }

    /**
     * The set's other preferences are greyed out while its text is not styled.
     */
    public void setDependencies() {
        if (mEnabled == null)
            return;
        // Every row except the checkbox depends on the checkbox's key, so unchecking it greys out
        // the rest.
        for (int i = 0; i < mGroup.getPreferenceCount(); i++) {
            Preference preference = mGroup.getPreference(i);
            if (preference != mEnabled)
                preference.setDependency(mEnabled.getKey());
        }
    }

    protected void initAttrs(AttributeSet attrs) {
        setDefaultInt(attrs, COLOR_KEY, "colorDefaultValue");
        setDefaultInt(attrs, SIZE_KEY, "sizeDefaultValue");
        // Style and type defaults are kept as strings, the form of the lists' entry values.
        if (attrs.getAttributeValue(NAMESPACE, "styleDefaultValue") != null)
            mDefaults.put(STYLE_KEY, attrs.getAttributeValue(NAMESPACE, "styleDefaultValue"));
        if (attrs.getAttributeValue(NAMESPACE, "typeDefaultValue") != null)
            mDefaults.put(TYPE_KEY, attrs.getAttributeValue(NAMESPACE, "typeDefaultValue"));
        if (attrs.getAttributeValue(NAMESPACE, "enabledDefaultValue") != null)
            mDefaults.put(ENABLED_KEY, attrs.getAttributeBooleanValue(NAMESPACE, "enabledDefaultValue", true));
    }

    /**
     * Takes the default stored under key from the attribute attr, a number or a "#AARRGGBB"
     * colour, when the XML gives it.
     */
    protected void setDefaultInt(AttributeSet attrs, String key, String attr) {
        if (attrs.getAttributeValue(NAMESPACE, attr) != null)
            mDefaults.put(key, attrs.getAttributeIntValue(NAMESPACE, attr, 0));
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        // a set from XML gets its preferences once, when it first belongs to a screen
        if (mGroup == this && getPreferenceCount() == 0) {
            addPreferences();
            setDependencies();
        }
    }

    private void addPreferences() {
        if (!isHidden(ENABLED_KEY)) {
            mEnabled = new CheckBoxPreference(mContext);
            mEnabled.setKey(getKey() + ENABLED_KEY);
            setPreferenceTitle(mEnabled, R.string.pref_text_enabled_title);
            // Fixed orders 0 to 4 keep the rows in the same sequence whichever ones are hidden.
            mEnabled.setOrder(0);
            setDefaultValue(mEnabled, mDefaults.get(ENABLED_KEY), Boolean.TRUE);
            add(mEnabled);
        }
        if (!isHidden(COLOR_KEY)) {
            ColorPickerPreference color = new ColorPickerPreference(mContext);
            color.setKey(getKey() + COLOR_KEY);
            setPreferenceTitle(color, R.string.pref_text_color_title);
            color.setOrder(1);
            // White is used when no colour default is given.
            setDefaultValue(color, mDefaults.get(COLOR_KEY), Color.WHITE);
            add(color);
            // Read after add, which attaches the row to its manager and loads the stored value or
            // the default.
            setSummary(color, color.getValue());
        }
        if (!isHidden(SIZE_KEY)) {
            initSize();
        }
        if (!isHidden(STYLE_KEY)) {
            addList(STYLE_KEY, R.string.pref_text_style_title, R.array.text_style_entries,
                    R.array.text_style_values, 3);
        }
        if (!isHidden(TYPE_KEY)) {
            addList(TYPE_KEY, R.string.pref_text_type_title, R.array.text_type_entries,
                    R.array.text_type_values, 4);
        }
    }

    protected void initSize() {
        // The size picker allows 1 to 24, with 13 as the fallback default.
        size = new NumberPickerPreference(mContext, 1, 24);
        size.setKey(getKey() + SIZE_KEY);
        setPreferenceTitle(size, R.string.pref_font_size_title);
        size.setOrder(2);
        setDefaultValue(size, mDefaults.get(SIZE_KEY), 13);
        add(size);
        setSummary(size, size.getValue());
    }

    private void addList(String suffix, int title, int entries, int values, int order) {
        ListPreference list = new ListPreference(mContext);
        list.setKey(getKey() + suffix);
        setPreferenceTitle(list, title);
        list.setDialogTitle(title);
        list.setEntries(entries);
        list.setEntryValues(values);
        list.setOrder(order);
        // Without a given default the first entry value is chosen, so the list always starts on a
        // valid entry.
        setDefaultValue(list, mDefaults.get(suffix), list.getEntryValues()[0].toString());
        add(list);
        // Read after add so the summary reflects the stored value rather than nothing.
        setSummary(list, list.getValue());
    }

    private void add(Preference preference) {
        // Each row reports to this set, so its summary follows every change.
        preference.setOnPreferenceChangeListener(this);
        mGroup.addPreference(preference);
    }

    private boolean isHidden(String suffix) {
        for (String hidden : mHidden) {
            if (hidden.equals(suffix))
                return true;
        }
        return false;
    }

    protected void setPreferenceTitle(Preference pref, int resId) {
        pref.setTitle(resId);
    }

    /**
     * The default of a preference: the given value, or the fallback when there is none.
     */
    protected void setDefaultValue(Preference pref, Object value, Object fallback) {
        pref.setDefaultValue(value != null ? value : fallback);
    }

    /**
     * Shows the value in the preference's summary: a list's entry, a colour as #AARRGGBB, any
     * other value as the current value.
     */
    protected void setSummary(Preference pref, Object val) {
        if (pref == null || val == null)
            return;
        if (pref instanceof ListPreference) {
            ListPreference list = (ListPreference) pref;
            int index = list.findIndexOfValue(val.toString());
            // A value outside the entry values gives index -1 and an empty summary.
            list.setSummary(index >= 0 ? list.getEntries()[index] : "");
        } else if (pref instanceof ColorPickerPreference) {
            // The value must be an Integer; white, stored as -1, shows as "#FFFFFFFF".
            pref.setSummary(String.format("#%08X", (Integer) val));
        } else if (!(pref instanceof CheckBoxPreference)) {
            // Checkboxes get no summary; a size of 13 shows as the current_value text, a space and
            // 13.
            pref.setSummary(getContext().getString(R.string.current_value) + " " + val);
        }
    }

    public boolean onPreferenceChange(Preference preference, Object newValue) {
        setSummary(preference, newValue);
        // Returning true lets the preference store the new value.
        return true;
    }
}
