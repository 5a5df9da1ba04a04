/*
 * Preference screen for one widget, built from preferences2, which a separately installed language
 * package can translate. onCreate takes the widget id from the intent and points the
 * PreferenceManager at the file AWPreferenceUtils names for that widget. It then prepares the
 * localizer and only after that inflates the screen. Each later getPreferenceScreen call passes
 * the screen through the localizer when one exists.
 */
package com.fenrevel.agenda.activity;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;

import com.fenrevel.agenda.R;
import com.fenrevel.agenda.preference.SharedPreferencesManager;
import com.fenrevel.agenda.util.AWPreferenceUtils;
import com.fenrevel.agenda.util.PreferenceLocalizer;

public class SettingsActivity2 extends PreferenceActivity  {

    private static final String TAG = "Settings2";

    /**
     * Bundle key under which the widget id is kept across instance-state saves.
     */
    private static final String KEY_WIDGET_ID = "widget_id";

    private int mAppWidgetId;
    private SharedPreferences mSharedPreferences;
    
    //translated preferences
    PreferenceLocalizer mLocalizer;
    /**
     * Package whose resources hold the translations; when it is not installed, no localizer is
     * made.
     */
    private static final String LANGUAGE_PACKAGE = "com.evvefen.android.agenda.agendawidgettranslations";

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Runs before addPreferencesFromResource, so the preferences already use this widget's
        // file as they are inflated and given their initial values.
        setupSharedPreferences();
        
        initializeLocalizer();
        
        addPreferencesFromResource(R.xml.preferences2);
    }
    
    /**
     * Builds a localizer only when the language package's resources load and a non-empty language
     * is stored under the locale key. That key is read from the preference store for id 0,
     * whatever this widget's id is.
     */
    private void initializeLocalizer(){
    	Resources res = this.getRemoteResources(LANGUAGE_PACKAGE);
    	
    	if(res != null){
    		SharedPreferences prefs = SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(
    	                this.getApplicationContext(), 0);
    		String language = prefs.getString(getString(R.string.locale_uri), "");
    		
    		if(!TextUtils.isEmpty(language)){
    			
    			mLocalizer = new PreferenceLocalizer(LANGUAGE_PACKAGE, res, language);
    		}
    	}
    
    }
    
    @Override
    public PreferenceScreen getPreferenceScreen (){
    	
    	PreferenceScreen prefScreen = super.getPreferenceScreen();
    	
    		// Runs on every call, not just once, so the screen is localized again each time it is
    		// fetched.
    		if(mLocalizer != null && prefScreen != null && prefScreen.getRootAdapter() != null){
    			mLocalizer.localizePreferenceScreen(prefScreen);
    		} 
    	
    	return prefScreen;
    	
    }
    
    private Resources getRemoteResources(final String packageName) {
    	Resources remoteResources = null;
    	
    	final PackageManager pm = getPackageManager();
    	try {
    		// getResourcesForApplication throws NameNotFoundException for a package that is not
    		// installed; the catch turns that into a null return.
    		remoteResources = pm.getResourcesForApplication(packageName);
    	} catch (PackageManager.NameNotFoundException e) {
    		Log.d(TAG, "could not find remote resources:" + packageName);
    	}
    	return remoteResources;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mAppWidgetId = savedInstanceState.getInt(KEY_WIDGET_ID);
        setupSharedPreferences();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_WIDGET_ID, mAppWidgetId);
    }

    private void setupSharedPreferences() {
        if (mSharedPreferences == null) {
            mSharedPreferences = SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(getApplicationContext(),mAppWidgetId);

			// A widget with its own settings gets a preference file named after its id, e.g. "12".
			// Otherwise the shared "-9".
			getPreferenceManager().setSharedPreferencesName(AWPreferenceUtils.getExpectedPreferencesName(this, mAppWidgetId));
        }
    }
}
