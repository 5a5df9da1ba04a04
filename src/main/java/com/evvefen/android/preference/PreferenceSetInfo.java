/*
 * Carries a preference set's key, title resource, screen order and hidden suffixes from a screen
 * to the set.
 */
package com.evvefen.android.preference;

/**
 * What a screen tells a preference set: the key its preferences are stored under (each one as the
 * key plus its own suffix, e.g. "event_text_color"), the title of the set, its place on the
 * screen, and the suffixes of the preferences the set leaves out.
 */
public class PreferenceSetInfo {
    public String key;
    public int title;
    public int order;
    /**
     * Starts empty, so a set shows every preference unless setHidden is called; setHidden keeps
     * the array it is given.
     */
    public String[] hidden = new String[0];

    public PreferenceSetInfo(String key, int title, int order) {
        this.key = key;
        this.title = title;
        this.order = order;
    }

    public void setHidden(String[] hidden) {
        this.hidden = hidden;
    }
}
