/*
 * Returns the events URI parsed from a fixed string, for APIs below 14.
 */
package com.evvefen.android.activity;

import android.net.Uri;

public class Compat8 {
    public static Uri getCalendarContactUri(){
        return Uri.parse("content://com.android.calendar/events");
    }
}
