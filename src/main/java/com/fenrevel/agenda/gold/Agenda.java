/*
 * Calendars table contract for the gold edition. It uses the same column names and sort order as
 * the free contract, with its content URI built from the gold authority.
 */
package com.fenrevel.agenda.gold;

import android.net.Uri;
import android.provider.BaseColumns;

public final class Agenda {

    private Agenda() {
    }

    public static final String AUTHORITY = "com.fenrevel.agenda.gold";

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
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/calendars");
        private Calendars() {}
    }
}
