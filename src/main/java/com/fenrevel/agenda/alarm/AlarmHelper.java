package com.fenrevel.agenda.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evvefen.android.preference.SharedPreferencesManager;
import com.fenrevel.agenda.R;

/**
 * Schedules the next automatic refresh of all widgets, every update frequency minutes (15 when
 * unset, none for 0). The times of the last scheduling and of the next refresh are kept in the
 * "AlarmHelper" preferences as "lastAlarm" and "nextAlarm".
 */
public class AlarmHelper {
	private static final int DEFAULT_UPDATE_INTERVAL = 15;

	public static void registerAlarm(Context context) {
		SharedPreferences prefs = SharedPreferencesManager.globalPreferences(context);
		String refreshTime = prefs.getString(context.getString(R.string.refresh_time_uri), null);
		int minutes = TextUtils.isEmpty(refreshTime) ? DEFAULT_UPDATE_INTERVAL : Integer.parseInt(refreshTime);

		Intent intent = new Intent("com.fenrevel.agenda.ACTION_UPDATE_ALL_WIDGETS");
		intent.setPackage(context.getPackageName());
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (minutes == 0) {
			alarms.cancel(pending);
			return;
		}
		long now = System.currentTimeMillis();
		long next = now + minutes * 60000L;
		alarms.set(AlarmManager.RTC, next, pending);
		context.getSharedPreferences("AlarmHelper", 0).edit().putLong("lastAlarm", now).putLong("nextAlarm", next).commit();
	}
}
