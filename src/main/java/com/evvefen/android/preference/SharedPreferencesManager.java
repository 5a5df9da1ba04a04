/*
 * Caches SharedPreferences by file name behind one shared instance, so repeated lookups of the
 * same name return the same object while it stays in memory. Numeric ids become names through
 * String.valueOf, so widget 12 and the shared set -9 map to files "12" and "-9". Callers compare
 * the returned objects by identity, which relies on this cache.
 */
package com.evvefen.android.preference;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Hands out preference sets by name: a widget's under its id, the set shared by all widgets
 * under -9. Sets are cached while memory allows.
 */
public class SharedPreferencesManager {
    public static final int GLOBAL_ID = -9;

    private final HashMap<String, SoftReference<SharedPreferences>> mCache =
            new HashMap<String, SoftReference<SharedPreferences>>();

    /**
     * Created on the first call to getSharedPreferencesManager and kept for the life of the
     * process.
     */
    private static SharedPreferencesManager sInstance;

    public static SharedPreferencesManager getSharedPreferencesManager() {
        if (sInstance == null) {
            sInstance = new SharedPreferencesManager();
        }
        return sInstance;
    }

    public static SharedPreferences preferences(Context context, int id) {
        return getSharedPreferencesManager().getSharedPreferences(context, id);
    }

    public static SharedPreferences preferences(Context context, String name) {
        return getSharedPreferencesManager().getSharedPreferences(context, name);
    }

    public static SharedPreferences globalPreferences(Context context) {
        return preferences(context, GLOBAL_ID);
    }

    public SharedPreferences getSharedPreferences(Context context, int id) {
        return getSharedPreferences(context, String.valueOf(id));
    }

    public SharedPreferences getSharedPreferences(Context context, String name) {
        // A missing entry and a soft reference already cleared by the collector both lead to a
        // fresh fetch, which is cached again.
        SoftReference<SharedPreferences> cached = mCache.get(name);
        SharedPreferences preferences = cached != null ? cached.get() : null;
        if (preferences == null) {
            // The application context is used, so the cached object is not tied to the calling
            // screen's lifetime.
            preferences = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
            mCache.put(name, new SoftReference<SharedPreferences>(preferences));
        }
        return preferences;
    }

    /**
     * Later calls fetch every set from the context again, so objects handed out before may no
     * longer be identical to new ones.
     */
    public void clearCache() {
        mCache.clear();
    }
}
