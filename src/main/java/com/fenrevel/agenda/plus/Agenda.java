/*
 * Holds the plus build's content provider authority and the URI of its calendars table;
 * BaseColumns gives Calendars the standard _ID and _COUNT column names.
 */
package com.fenrevel.agenda.plus;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Agenda content provider contract of the plus build
 */
public final class Agenda {
    public static final String AUTHORITY = "com.fenrevel.agenda.plus";

    private Agenda() {}

    public static final class Calendars implements BaseColumns {
        /**
         * Built from AUTHORITY, so changing the authority also changes this URI.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/calendars");

        private Calendars() {}
    }
}
