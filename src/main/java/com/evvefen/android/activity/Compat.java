/*
 * Picks the calendar events content URI by API level: CalendarContract's on 14 and later,
 * otherwise Compat8's.
 */
package com.evvefen.android.activity;

import android.net.Uri;
import android.os.Build;

public class Compat {
    
    public static Uri getCalendarContactUri(){
        return Build.VERSION.SDK_INT >= 14 ? Compat14.getCalendarContactUri() : Compat8.getCalendarContactUri();
    }
    
}
