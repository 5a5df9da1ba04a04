/*
 * Returns CalendarContract's events URI, hiding Compat8's static method of the same name.
 */
package com.evvefen.android.activity;

import android.net.Uri;
import android.provider.CalendarContract;

public class Compat14 extends Compat8{
    public static Uri getCalendarContactUri(){
        return CalendarContract.Events.CONTENT_URI;
    }
}
