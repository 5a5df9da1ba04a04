/*
 * Holds the app-wide string and number constants: intent action and extra names, widget and
 * calendar IDs, content URI parts, preference file naming, storage paths, content provider
 * authorities and an attendee status code. These are plain constants with no logic; the path
 * pieces are built so they can be joined together.
 */
package com.evvefen.android.agenda;

import android.os.Environment;

import java.io.File;

public class Constants {
	
    public static final String ACTION_WIDGET_REFRESH = "com.fenrevel.RefreshCalendar";
    public static final String ACTION_WIDGET_SETTINGS = "com.fenrevel.ConfigureWidget";
    public static final String ACTION_WIDGET_CALENDAR_LIST = "com.fenrevel.CalendarListActivity";
    public static final String ACTION_TOGGLE_TODAY = "com.fenrevel.agenda.ACTION_TOGGLE_TODAY";
    public static final String ACTION_UBER_BUTTON = "com.fenrevel.UberButton";
    public static final String ACTION_REFRESH_COMPLETE = "com.fenrevel.RefreshComplete";
    /**
     * Begins with a dot and is not a complete action like the names above, so it is meant to be
     * appended to a prefix.
     */
    public static final String ACTION_CALENDAR_LIST_CHANGED_POSTFIX = ".ACTION_CALENDAR_LIST_CHANGED";
    public static final String ACTION_QUICK_CALENDAR = "com.fenrevel.QuickCalendar";

	public static final String EXTRA_BUTTON_ARRAY = "com.fenrevel.agenda.EXTRA_BUTTON_ARRAY";

    /**
     * Unlike EXTRA_BUTTON_ARRAY, these extra keys carry no package prefix.
     */
    public static final String EXTRA_BEGIN_TIME = "beginTime";
    public static final String EXTRA_END_TIME = "endTime";
	
	/**
	 * GLOBAL_CALENDAR_ID is an int while INVALID_CALENDAR_ID is a String, so the two cannot be
	 * compared directly.
	 */
	public static final int GLOBAL_CALENDAR_ID = 0;
    public static final String GLOBAL_STRING = "global";
    public static final String INVALID_CALENDAR_ID = "-1";

    /**
     * Quick Agenda ContentProvider and Uri constants
     */
    public static final String CONTENT_SCHEME = "content://";
    public static final String CONTENT_PATH = "calendars";
    public static char split = '_';

    /**
     * Naming the class lets this refer to QA_PAID_AUTHORITY, which is declared further down;
     * because that field is a compile-time constant, its value is already set here, giving the
     * authority followed by "/widget/".
     */
    public static String APP_WIDGET_URI = CONTENT_SCHEME + Constants.QA_PAID_AUTHORITY + "/widget/";
    public static String WIDGET_SETTINGS_POSTFIX = ".action.WIDGET_SETTINGS";
	
	/**
     * SharedPreferences and settings file naming
     */
    public static final String SHARED_PREFS_GLOBAL_SUFFIX = "_preferences";
    /**
     * Android keeps SharedPreferences as XML files, so a settings file name is a base name plus
     * this suffix.
     */
    public static final String SETTINGS_SUFFIX = ".xml";

    /**
     * Path Constants
     */
    public static final String SD_CARD_DIR = Environment.getExternalStorageDirectory().getPath() + File.separator + "com.evvefen.android.quickagenda" + File.separator;
    /**
     * With a "/" separator this is "/data/data/", with separators at both ends so an app package
     * name can be placed between them.
     */
    public static final String DATA_DIR = File.separator + "data" + File.separator + "data" + File.separator;
    public static final String SHARED_PREFS_DIR = File.separator + "shared_prefs" + File.separator;
    /**
     * CURRENT_DIR and SETTINGS_DIR are relative, with no leading separator, so they can be
     * appended to a base directory such as SD_CARD_DIR.
     */
    public static final String CURRENT_DIR = "current" + File.separator;
    public static final String SETTINGS_DIR = "settings" + File.separator;

    public static final String DONATE = 
        "https://www.paypal.com/cgi-bin/webscr?" +
        "cmd=_donations&business=donations%40example%2ecom&lc=US" +
        "&item_name=Example%20Developer&currency_code=USD&" +
        "bn=PP%2dDonationsBF%3abtn_donateCC_LG%2egif%3aNonHostedGuest";

    public static final String DEV_EMAIL = "developer@example.com";
    
    /**
     * ContentProvider Authorities
     */
    public static final String QA_TRIAL_AUTHORITY = "com.evvefen.android.quickagenda.trial";
    public static final String QA_PAID_AUTHORITY = "com.evvefen.android.quickagenda";
    public static final String AW_FREE_AUTHORITY = "com.fenrevel.agenda";
    public static final String AW_PAID_AUTHORITY = "com.fenrevel.agenda.plus";
    public static final String AW_GOLD_AUTHORITY = "com.fenrevel.agenda.gold";

    public static final String GTO_PAID = "com.tinjasoft.tasks";
    public static final String GOT_TO_DO_PAID = "com.slamjibe.android.gottodo";

    /**
     * Event invite response status
     */
    public static final int ATTENDEE_STATUS_DECLINED = 2;


}
