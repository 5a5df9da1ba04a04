/*
 * Caches SharedPreferences per app widget id behind soft references, so the garbage collector may
 * drop them and they are reloaded on demand. Id 0, which equals
 * AppWidgetManager.INVALID_APPWIDGET_ID, holds the global preferences. A widget whose own file has
 * the global preferences flag set, or has no flag stored at all, is served the global object
 * instead of its own. One instance is shared through getSharedPreferencesManager, and clearCache
 * forces every later lookup to reload.
 */
package com.fenrevel.agenda.preference;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fenrevel.agenda.R;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class SharedPreferencesManager {
	private static final String TAG = "SharedPreferencesManager";

    /**
     * Keyed by app widget id, with 0 reserved for the global preferences; a key may map to a
     * reference whose target has already been collected.
     */
    private final HashMap<Integer, SoftReference<SharedPreferences>> mCacheForSharedPreferencesByAppWidgetId =
            new HashMap<Integer, SoftReference<SharedPreferences>>();

    private static SharedPreferencesManager _instance;

    /**
     * Returns the shared instance, creating it on first use
     */
    public static SharedPreferencesManager getSharedPreferencesManager() {
        if (_instance == null) {
            _instance = new SharedPreferencesManager();
        }
        return _instance;
    }

    /**
     * Tries the cache first and falls through to a fresh load whenever a needed reference is
     * missing or its target has been cleared.
     */
    public SharedPreferences getSharedPreferences(Context context, int appWidgetId) {
        SharedPreferences sharedPreferences = null;
        boolean globalIsCached = mCacheForSharedPreferencesByAppWidgetId.containsKey(0);
    
        //If the provided AppWidgetId != 0
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            //Check to see if it is cached already
            if (mCacheForSharedPreferencesByAppWidgetId.containsKey(
                    appWidgetId) && 
                    mCacheForSharedPreferencesByAppWidgetId.get(appWidgetId) != null) {
                SoftReference<SharedPreferences> softSharedPreferences = 
                        mCacheForSharedPreferencesByAppWidgetId.get(appWidgetId);
                if (softSharedPreferences != null) {
                    sharedPreferences = softSharedPreferences.get();
                    //If the provided AppWidgetId uses global for prefs, and if global is cached
                    if (sharedPreferences != null && sharedPreferences.getBoolean(context.getString(
                            R.string.global_preferences_uri), true) && globalIsCached) {
                        // The flag is read from the cached object itself. When it says global and
                        // a global entry exists, the global target is used; if that target was
                        // collected, the result is null and the load below runs.
                        softSharedPreferences = 
                                mCacheForSharedPreferencesByAppWidgetId.get(0);
                        if (softSharedPreferences != null) {
                            sharedPreferences = softSharedPreferences.get();
                        } else {
                            sharedPreferences = null;
                        }
                    } else {
                        Log.d(TAG, "retreived sharedPreferences: " + appWidgetId);
                    }
                }
            }
            
        } else if (globalIsCached) {
            //AppWidgetId 0 stands for the global prefs, use them if they are cached
            SoftReference<SharedPreferences> softSharedPreferences = 
                    mCacheForSharedPreferencesByAppWidgetId.get(0);
            if (softSharedPreferences != null) {
                sharedPreferences = softSharedPreferences.get();
            } else {
                sharedPreferences = null;
            }
        }
        
        if (sharedPreferences == null) {
            // Opens the widget's own file, named by its id (widget 7 uses file "7"), only to read
            // whether it follows the global preferences.
            sharedPreferences = context.getSharedPreferences(String.valueOf(appWidgetId), 
                    Context.MODE_PRIVATE);
            boolean thisAppWidgetIdUsesGlobalPreferences = sharedPreferences.getBoolean(
                    context.getString(R.string.global_preferences_uri), true);
            
            // Example: widget 7 with no flag stored defaults to true, so it receives the cached
            // global object, or a freshly loaded one that is also stored under key 0.
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID || thisAppWidgetIdUsesGlobalPreferences) {
                SoftReference<SharedPreferences> softGlobalPreferences = mCacheForSharedPreferencesByAppWidgetId.get(0);
                sharedPreferences = softGlobalPreferences != null ? softGlobalPreferences.get() : null;
                //The cached global prefs may have been cleared by the garbage collector
                if (sharedPreferences == null) {
                    sharedPreferences = com.evvefen.android.preference.SharedPreferencesManager.globalPreferences(context);
                    mCacheForSharedPreferencesByAppWidgetId.put(0, new SoftReference<SharedPreferences>(sharedPreferences));
                }
            } else {
                sharedPreferences = context.getApplicationContext().getSharedPreferences(String.valueOf(appWidgetId), Context.MODE_PRIVATE);           
            }
            // The widget id now maps to whichever object was chosen, so a widget that follows the
            // global preferences shares the very object stored under key 0.
            mCacheForSharedPreferencesByAppWidgetId.put(appWidgetId, new SoftReference<SharedPreferences>(sharedPreferences));
        }
    
        return sharedPreferences;
    }
    
    public void clearCache() {
        // After every entry is dropped, the next lookup for any id reopens the files and so picks
        // up a changed global flag.
        mCacheForSharedPreferencesByAppWidgetId.clear();
    }
}
