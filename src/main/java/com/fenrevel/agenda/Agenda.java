/*
 * Contract for the agenda calendars provider: authority strings, the calendars table's column
 * names and URI, and two column projections. The static helpers compare the running package name
 * with FREE_AUTHORITY to choose between this free contract and the plus variant. Callers get the
 * matching URI or authority without branching themselves.
 */
package com.fenrevel.agenda;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Agenda content provider contract
 * 
 */
public final class Agenda {
    public static final String FREE_AUTHORITY = "com.fenrevel.agenda";
    protected static final String PLUS_AUTHORITY = FREE_AUTHORITY + ".plus";
    
    private Agenda() {}

    /**
     * Returns true for every package name other than FREE_AUTHORITY, so any build with a different
     * package counts as plus.
     */
    public static final boolean plusVersion(Context context) {
    	return (!context.getPackageName().equals(FREE_AUTHORITY));
    }
    
    /**
     * Uses the same package-name test as plusVersion, inverted: a match returns this class's
     * Calendars URI, and anything else returns the plus package's Calendars URI.
     */
    public static final Uri getContentUri(Context mContext) {
    	boolean free = mContext.getPackageName().equals(FREE_AUTHORITY);
    	return free ? Calendars.CONTENT_URI 
    			: com.fenrevel.agenda.plus.Agenda.Calendars.CONTENT_URI; 
    }
    
    public static final String getAuthority(Context mContext) {
    	boolean free = mContext.getPackageName().equals(FREE_AUTHORITY);
    	return free ? FREE_AUTHORITY : PLUS_AUTHORITY;
    }

    /**
     * Agenda calendars table column names
     */
    public static final class Calendars implements BaseColumns{
    	
    	public static final Uri CONTENT_URI =
    			        Uri.parse("content://"+FREE_AUTHORITY+"/calendars");
    	
    	/**
         * The name of the calendar
         * <P>Type: TEXT</P>
         */
        public static final String TITLE = "title";
    	
    	/**
         * The id of the calendar used by the provider
         * <P>Type: TEXT</P>
         */
        public static final String CALENDAR_ID = "calendar_id";
    	public static final String SELECTED = "selected";
        public static final String CREATED_DATE = "created";
        public static final String PROVIDER_ID = "provider_id";
        public static final String WIDGET_ID = "widget_id";
        
        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = TITLE + " ASC";

        private Calendars() {}
    	
    }
    
    public static String[] DEFAULT_USER_CALENDAR_PROJECTION = new String[] {
    	android.provider.BaseColumns._ID,
    	"displayName",
    	"selected",
        "color",
        "_sync_account"
    };
    
    /**
     * Columns of the local calendars table in fixed order, starting with _ID, with every other
     * name taken from the Calendars constants.
     */
    public static String[] DEFAULT_LOCAL_CALENDAR_PROJECTION = new String[] {
    	android.provider.BaseColumns._ID,
    	Calendars.TITLE ,
    	Calendars.CALENDAR_ID ,
    	Calendars.SELECTED,
    	Calendars.CREATED_DATE,
    	Calendars.PROVIDER_ID,
    	Calendars.WIDGET_ID
    };
	
}
