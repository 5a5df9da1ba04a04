/*
 * Holds the content URI and column list of the app's calendars table.
 */
package com.evvefen.android.agenda;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The app's own calendars table: which of the phone's calendars each widget shows. Every build
 * serves it under its package name.
 */
public final class Agenda {

    private Agenda() {}

    public static Uri constructUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + "/calendars");
    }

    /**
     * Read by position in LocalCalendarService; color is read by name.
     */
    public static final String[] DEFAULT_LOCAL_CALENDAR_PROJECTION = new String[] {
        BaseColumns._ID,
        "title",
        "calendar_id",
        "selected",
        "created",
        "provider_id",
        "widget_id",
        "color"
    };
}
