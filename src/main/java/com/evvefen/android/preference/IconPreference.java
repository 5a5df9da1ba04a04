/*
 * A plain preference row built in code that shows the given drawable resource as its icon.
 */
package com.evvefen.android.preference;

import android.content.Context;
import android.preference.Preference;

/**
 * A preference row that shows an image next to its title.
 */
public class IconPreference extends Preference {

    public IconPreference(Context context, int iconResId) {
        super(context);
        setIcon(iconResId);
    }
}
