/*
 * Base for preference groups whose children share a key prefix and take defaults from the
 * category's own XML attributes. The constructor reads keyPrefix from the app namespace.
 * Subclasses fill mDefaults through setDefaultString and create children in addPreferences, which
 * onAttachedToActivity calls. Every child goes through addPreference, which makes the set its
 * change listener. shouldAddPreference keeps a set that is attached again from adding its children
 * twice. The change and click handlers accept every value and leave clicks to the default, so
 * subclasses override them to react.
 */
package com.evvefen.android.preference;

import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

/**
 * A category of related preferences declared as one element in a preference XML file. The
 * element names a key prefix ("keyPrefix" attribute); each child is stored under that prefix plus
 * its own key, and its default comes from mDefaults. Subclasses create the children in
 * addPreferences, which runs when the category is attached to its activity.
 */
public abstract class CheckablePreferenceSet extends PreferenceCategory implements
        Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    /**
     * Namespace of the set's own attributes in the preference XML.
     */
    public static final String NAMESPACE = "http://schemas.android.com/apk/res-auto";

    /**
     * Read once from the XML; every child key this set looks up begins with it.
     */
    protected String mKeyPrefix;

    /**
     * Defaults of the children, by the key suffix they are stored under.
     */
    protected Map<String, Object> mDefaults = new HashMap<String, Object>();

    public CheckablePreferenceSet(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs);
    }

    protected void initAttrs(AttributeSet attrs) {
        mKeyPrefix = getStringFromAttr(attrs, NAMESPACE, "keyPrefix");
    }

    /**
     * Gives the attribute's text, or the string it refers to when it is a resource reference such
     * as "@string/x". Null when the attribute is missing.
     */
    protected String getStringFromAttr(AttributeSet attrs, String namespace, String name) {
        // A resource value of 0 means the attribute is plain text or missing, so the raw text is
        // read instead.
        int resId = attrs.getAttributeResourceValue(namespace, name, 0);
        if (resId != 0) {
            return getContext().getString(resId);
        }
        return attrs.getAttributeValue(namespace, name);
    }

    protected void setDefaultString(AttributeSet attrs, String key, String attr) {
        // A missing attribute stores null, so the key is still present in mDefaults.
        mDefaults.put(key, getStringFromAttr(attrs, NAMESPACE, attr));
    }

    protected void setPreferenceTitle(Preference preference, int resId) {
        preference.setTitle(resId);
    }

    /**
     * False when the child stored under mKeyPrefix + key is already in the set, so attaching the
     * set again adds no second copy.
     */
    protected boolean shouldAddPreference(String key) {
        // With prefix "cal_" and key "color", this looks for a child keyed cal_color.
        return findPreference(mKeyPrefix + key) == null;
    }

    protected abstract void addPreferences();

    /**
     * The given value, or the preference's stored text when there is none.
     */
    protected String getSummaryFromEditTextPreference(EditTextPreference preference, String value) {
        if (value == null) {
            value = preference.getText();
        }
        // Never returns null: with no value and no stored text, the summary is empty.
        return value == null ? "" : value;
    }

    /**
     * Every child reports its changes to the set.
     */
    @Override
    public boolean addPreference(Preference preference) {
        // The listener is set before the child joins the group, so every child a subclass adds
        // reports to onPreferenceChange.
        preference.setOnPreferenceChangeListener(this);
        return super.addPreference(preference);
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        // Children can only be added once the set belongs to a preference hierarchy.
        addPreferences();
    }

    /**
     * Accepts every new value.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return true;
    }

    /**
     * The click is left to the default handling.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }
}
