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

    public SharedPreferences getSharedPreferences(Context context, int mAppWidgetId) {
        SharedPreferences mSharedPreferences = null;
        boolean mGlobalIsCached = mCacheForSharedPreferencesByAppWidgetId.containsKey(0);
    
        //If the provided AppWidgetId != 0
        if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            //Check to see if it is cached already
            if (mCacheForSharedPreferencesByAppWidgetId.containsKey(
                    mAppWidgetId) && 
                    mCacheForSharedPreferencesByAppWidgetId.get(mAppWidgetId) != null) {
                SoftReference<SharedPreferences> softSharedPreferences = 
                        mCacheForSharedPreferencesByAppWidgetId.get(mAppWidgetId);
                if (softSharedPreferences != null) {
                    mSharedPreferences = softSharedPreferences.get();
                    //If the provided AppWidgetId uses global for prefs, and if global is cached
                    if (mSharedPreferences != null && mSharedPreferences.getBoolean(context.getString(
                            R.string.global_preferences_uri), true) && mGlobalIsCached) {
                        softSharedPreferences = 
                                mCacheForSharedPreferencesByAppWidgetId.get(0);
                        if (softSharedPreferences != null) {
                            mSharedPreferences = softSharedPreferences.get();
                        } else {
                            mSharedPreferences = null;
                        }
                    } else {
                        Log.d(TAG, "retreived sharedPreferences: " + mAppWidgetId);
                    }
                }
            }
            
        } else if (mGlobalIsCached) {
            //AppWidgetId 0 stands for the global prefs, use them if they are cached
            SoftReference<SharedPreferences> softSharedPreferences = 
                    mCacheForSharedPreferencesByAppWidgetId.get(0);
            if (softSharedPreferences != null) {
                mSharedPreferences = softSharedPreferences.get();
            } else {
                mSharedPreferences = null;
            }
        }
        
        if (mSharedPreferences == null) {
            mSharedPreferences = context.getSharedPreferences(String.valueOf(mAppWidgetId), 
                    Context.MODE_PRIVATE);
            boolean thisAppWidgetIdUsesGlobalPreferences = mSharedPreferences.getBoolean(
                    context.getString(R.string.global_preferences_uri), true);
            
            if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID || thisAppWidgetIdUsesGlobalPreferences) {
                SoftReference<SharedPreferences> softGlobalPreferences = mCacheForSharedPreferencesByAppWidgetId.get(0);
                mSharedPreferences = softGlobalPreferences != null ? softGlobalPreferences.get() : null;
                //The cached global prefs may have been cleared by the garbage collector
                if (mSharedPreferences == null) {
                    mSharedPreferences = com.evvefen.android.preference.SharedPreferencesManager.globalPreferences(context);
                    mCacheForSharedPreferencesByAppWidgetId.put(0, new SoftReference<SharedPreferences>(mSharedPreferences));
                }
            } else {
                mSharedPreferences = context.getApplicationContext().getSharedPreferences(String.valueOf(mAppWidgetId), Context.MODE_PRIVATE);           
            }
            mCacheForSharedPreferencesByAppWidgetId.put(mAppWidgetId, new SoftReference<SharedPreferences>(mSharedPreferences));
        }
    
        return mSharedPreferences;
    }
    
    public void clearCache() {
        mCacheForSharedPreferencesByAppWidgetId.clear();
    }
}
