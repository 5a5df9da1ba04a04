/*
 * Schedules the next refresh alarm from the global "refresh time" preference, which is a string of
 * minutes, and returns when it will fire.
 */
package com.fenrevel.agenda.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.text.TextUtils;

import com.evvefen.android.preference.SharedPreferencesManager;
import com.fenrevel.agenda.R;

/**
 * Decides when the refresh alarm goes off: once the update frequency, in minutes, has passed.
 */
public class AgendaAlarmListener {
	/**
	 * Minutes used when the preference is unset or empty.
	 */
	private static final int DEFAULT_UPDATE_INTERVAL = 15;

	/**
	 * Sets the alarm to send the given refresh and answers when it goes off, or 0 when the update
	 * frequency is 0 and no alarm is set. The alarm does not wake the phone: a refresh missed while
	 * it sleeps is made up on unlock (AgendaReceiver).
	 */
	public long scheduleAlarms(AlarmManager alarms, PendingIntent refresh, Context context) {
		String refreshTime = SharedPreferencesManager.globalPreferences(context).getString(context.getString(R.string.refresh_time_uri), null);
		// The value is parsed as a whole number of minutes. A non-numeric string makes parseInt
		// throw.
		int minutes = TextUtils.isEmpty(refreshTime) ? DEFAULT_UPDATE_INTERVAL : Integer.parseInt(refreshTime);
		if (minutes == 0) {
			return 0;
		}
		// Multiplying as a long keeps large intervals from overflowing. For example, 15 minutes is
		// 900000 ms from now.
		long next = System.currentTimeMillis() + minutes * 60000L;
		// RTC, unlike RTC_WAKEUP, fires only once the device is awake.
		alarms.set(AlarmManager.RTC, next, refresh);
		return next;
	}
}
