package com.evvefen.android.preference;

import android.preference.PreferenceGroup;

/**
 * A group of related preferences built in code, such as the colour, size and style of one kind
 * of text. The screen adds the group, then lets the set link its preferences to each other.
 */
public interface PreferenceSet {

    /**
     * The group holding the set's preferences; its key is the set's key.
     */
    PreferenceGroup getPreferences();

    /**
     * Makes preferences of the set depend on others of the set. Called once the group is in the
     * screen, since a dependency is looked up there.
     */
    void setDependencies();
}
