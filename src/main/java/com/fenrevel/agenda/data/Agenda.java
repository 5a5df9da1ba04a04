/*
 * Maps a package name to the calendars content URI and authority of the matching edition. Any name
 * other than the free authority counts as a paid edition. Among paid names, only an exact gold
 * match selects gold, and every other name, including an unknown one, resolves to plus. The nested
 * Calendars contract holds the column names and the free edition's URI.
 */
package com.fenrevel.agenda.data;

import android.net.Uri;
import android.provider.BaseColumns;

public final class Agenda {

    private Agenda() {
    }

    public static final String FREE_AUTHORITY = "com.fenrevel.agenda";
    public static final String PLUS_AUTHORITY = "com.fenrevel.agenda.plus";
    public static final String GOLD_AUTHORITY = "com.fenrevel.agenda.gold";

    /**
     * True for every name except exactly the free authority, so a misspelled name counts as paid;
     * a null name throws NullPointerException from equals.
     */
    public static final boolean plusVersion(String PACKAGE_NAME) {
        return (!PACKAGE_NAME.equals(FREE_AUTHORITY));
    }

    /**
     * For example, the gold package name gives the gold contract's URI, any other non-free name
     * gives the plus URI, and the free name gives this file's own Calendars URI.
     */
    public static final Uri getContentUri(String PACKAGE_NAME) {
        if (plusVersion(PACKAGE_NAME)) {
            if (PACKAGE_NAME.equals(GOLD_AUTHORITY)) {
                return com.fenrevel.agenda.gold.Agenda.Calendars.CONTENT_URI;
            } else {
                return com.fenrevel.agenda.plus.Agenda.Calendars.CONTENT_URI;
            }
        } else {
            return Calendars.CONTENT_URI;
        }
    }

    /**
     * Follows the same branching as getContentUri but returns the authority string, so the two
     * methods must be changed together.
     */
    public static final String getAuthority(String PACKAGE_NAME) {
        if (plusVersion(PACKAGE_NAME)) {
            if (PACKAGE_NAME.equals(GOLD_AUTHORITY)) {

                    return GOLD_AUTHORITY;

            } else {

                    return PLUS_AUTHORITY;

            }

        } else {
            return FREE_AUTHORITY;
        }
    }

    /**
     * Calendars table contract
     */
    public static final class Calendars implements BaseColumns
    {
        public static final String TITLE = "title";
        public static final String CREATED_DATE = "created";
        public static final String WIDGET_ID = "widget_id";
        public static final String PROVIDER_ID = "provider_id";
        public static final String CALENDAR_ID = "calendar_id";
        /** The default sort order for this table */
        public static final String DEFAULT_SORT_ORDER = TITLE + " ASC";
        public static final String SELECTED = "selected";
        /**
         * Built from FREE_AUTHORITY, so it addresses only the free edition; paid editions take
         * their URI from their own contract class.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + FREE_AUTHORITY + "/calendars");
        private Calendars() {}
    }
}
