/*
 * Holds the app-wide constants of an agenda widget: path pieces for stored settings, preference
 * keys and values, and the strings used in intents. The nested Action class gathers intent action
 * names, some for the app's own receivers and some matching broadcasts sent by other task apps,
 * while Extra gathers intent extra keys. All values are compile-time constants, so both nested
 * classes are read as AgendaConstants.Action.NAME without creating an instance.
 */
package com.fenrevel.agenda;

import android.os.Environment;

import java.io.File;

public class AgendaConstants {
	
	public static final String DEV_EMAIL = "developer@mail.example";
	
	// Location vars 
	public static final String SD_CARD_DIR = Environment.getExternalStorageDirectory().getPath() + File.separator + ".com.fenrevel.agenda" + File.separator;
	/**
	 * Starts and ends with a separator, so it can be appended straight after a directory path that
	 * has no trailing one.
	 */
	public static final String SHARED_PREFS_DIR = File.separator + "shared_prefs" + File.separator;
	/**
	 * Both are relative and end in a separator, so SD_CARD_DIR + SETTINGS_DIR + CURRENT_DIR yields
	 * a path like ".../.com.fenrevel.agenda/settings/current/" on a system whose separator is "/".
	 */
	public static final String SETTINGS_DIR = "settings" + File.separator;
	public static final String CURRENT_DIR = "current" + File.separator;
	public static final String SETTINGS_SUFFIX = ".xml";
	/**
	 * Package name plus this suffix plus ".xml" gives the default shared preferences file, e.g.
	 * "com.fenrevel.agenda_preferences.xml".
	 */
	public static final String SHARED_PREFS_GLOBAL_SUFFIX = "_preferences";
	public static final String GLOBAL_STRING = "global";
	public static final String LAST_UPDATE_TIME = "last_update_time";
	
	// Sample widget ID
	public static final int SAMPLE_WIDGET_ID = -3;
	
	// Urls
	public static final String DONATE = "https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=developer%40mail%2eexample&lc=US&item_name=Example%20Developer&currency_code=USD&bn=PP%2dDonationsBF%3abtn_donateCC_LG%2egif%3aNonHostedGuest";
	
	// Package Names
	public static final String FREE_VERSION_PACKAGE_NAME = "com.fenrevel.agenda";
    
    // Preference keys and values
    public static final String REFRESH_TIME = "update_frequency";
    /**
     * The refresh-on-unlock choices are plain strings, so they must be compared with equals and
     * match the preference value exactly.
     */
    public static final String REFRESH_ON_UNLOCK_SOMETIMES = "sometimes";
    public static final String REFRESH_ON_UNLOCK_NEVER = "never";
    public static final String REFRESH_ON_UNLOCK_ALWAYS = "always";
    
    
    public class Action {
    	// Action Intents
	    public static final String ACTION_COMPLETE_TASK = "com.evvefen.android.agenda.ACTION_COMPLETE_TASK";
	    /**
	     * Receivers match action strings exactly, so the mixed namespaces here must stay as
	     * written; editing one stops its intents from matching.
	     */
	    public static final String ACTION_COMPLETE_TEAM_TASK = "com.evvefen.android.agenda.COMPLETE_TEAM_TASK";
	    public static final String ACTION_UBER_BUTTON = "com.fenrevel.UberButton";
	    public static final String ACTION_QUICK_CALENDAR = "com.fenrevel.QuickCalendar";
	    public static final String ACTION_WIDGET_SETTINGS = "com.fenrevel.ConfigureWidget";
	
	    // Time Changer Intents
	    public static final String ACTION_NOW_MONTH = "com.fenrevel.agenda.action.ACTION_NOW_MONTH";
	    public static final String ACTION_UP_MONTH = "com.fenrevel.agenda.action.ACTION_UP_MONTH";
	    public static final String ACTION_SWITCH_LAYOUT = "com.fenrevel.agenda.action.ACTION_SWITCH_LAYOUT";
	    public static final String ACTION_DOWN_MONTH = "com.fenrevel.agenda.action.ACTION_DOWN_MONTH";
	
	    // Toggle Today Intent
	    public static final String ACTION_TOGGLE_TODAY = "com.fenrevel.agenda.ACTION_TOGGLE_TODAY";
	
	    // Team Tasks Intents
	    public static final String ACTION_TEAM_TASKS_CHANGED = "ch.teamtasks.tasks.action.TASKS_CHANGED";
	    /**
	     * These must equal the action names broadcast by the external task apps, which this code
	     * does not control.
	     */
	    public static final String ACTION_TEAM_TASKS_PAID_CHANGED = "ch.teamtasks.tasks.paid.action.TASKS_CHANGED";
	
	    // Astrid Task Intents
	    public static final String ACTION_ASTRID_TASK_TASK_COMPLETED = "com.todoroo.astrid.TASK_COMPLETED";
	    public static final String ACTION_ASTRID_TASK_LIST_UPDATED = "com.todoroo.astrid.TASK_LIST_UPDATED";
	
	    // Intent to do nothing
	    public static final String ACTION_DO_NOTHING = "com.fenrevel.agenda.ACTION_DO_NOTHING";
	
	    // Miscellaneous
	    public static final String ACTION_UPDATE_WIDGETS = "com.fenrevel.agenda.ACTION_UPDATE_WIDGETS";
	    /**
	     * Three separate update actions; a receiver can tell them apart only by the exact string.
	     */
	    public static final String ACTION_UPDATE_WIDGET = "com.fenrevel.agenda.ACTION_UPDATE_WIDGET";
	    public static final String ACTION_UPDATE_ALL_WIDGETS = "com.fenrevel.agenda.ACTION_UPDATE_ALL_WIDGETS";
	    public static final String ACTION_TASK_COMPLETED = "com.evvefen.android.agenda.TASK_COMPLETED";
		
    }

    /**
     * Keys for intent extras; "beginTime" and "endTime" equal the platform calendar keys
     * CalendarContract.EXTRA_EVENT_BEGIN_TIME and EXTRA_EVENT_END_TIME.
     */
    public class Extra {
    	// Data
    	public static final String EXTRA_ADD_DATA = "com.fenrevel.agenda.extra.EXTRA_ADD_DATA";
	    
    	// URI
    	public static final String EXTRA_URI = "AgendaRemoteViewsFactory.EXTRA_URI";
    	
    	// Begin time
    	public static final String EXTRA_BEGIN_TIME = "beginTime";
    	
    	// End time
    	public static final String EXTRA_END_TIME = "endTime";
    	
	    // Button array id
	    public static final String EXTRA_BUTTON_ARRAY = "com.fenrevel.agenda.EXTRA_BUTTON_ARRAY";
	
	    // Initial update flag
	    public static final String EXTRA_INITIAL_UPDATE = "com.fenrevel.agenda.EXTRA_INITIAL_UPDATE";
	
	    // Reload layout flag
	    public static final String EXTRA_RELOAD_LAYOUT = "com.fenrevel.agenda.EXTRA_RELOAD_LAYOUT";
	
	    // Whether a given update might spam
	    public static final String EXTRA_UPDATE_MIGHT_SPAM = "com.fenrevel.agenda.EXTRA_UPDATE_MIGHT_SPAM";
	    
    }
}
