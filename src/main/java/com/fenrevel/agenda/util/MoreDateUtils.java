/*
 * Local-time helpers: one tests whether an instant falls at exactly 00:00:00, the other rounds it
 * down to that day's start.
 */
package com.fenrevel.agenda.util;

import android.text.format.Time;

public class MoreDateUtils {
	public static boolean isMidnight(long dateInMillis){
		Time midnight = new Time();
		midnight.hour = 0;
		midnight.minute = 0;
		midnight.second = 0;
		
		Time in = new Time();
		in.set(dateInMillis);
		
		// Only hour, minute and second are compared, so 00:00:00.500 on any date counts as
		// midnight.
		return (midnight.hour == in.hour) && (midnight.second == in.second) && (midnight.minute == in.minute);
	}
	
	public static long toMidnight(long dateInMillis){
		Time midnight = new Time();
		midnight.set(dateInMillis);
		midnight.hour = 0;
		midnight.minute = 0;
		midnight.second = 0;
		return midnight.toMillis(false);
	}
}
