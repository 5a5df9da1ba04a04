/*
 * Schedules and cancels the automatic refresh of all widgets. Scheduling is delegated to
 * AgendaAlarmListener, and the outcome is recorded in the "AlarmHelper" preferences. registerAlarm
 * uses the default listener, and the broadcast used always targets this package.
 */
package com.fenrevel.agenda.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Schedules the next automatic refresh of all widgets, every update frequency minutes (15 when
 * unset, none for 0). The times of the last scheduling and of the next refresh are kept in the
 * "AlarmHelper" preferences as "lastAlarm" and "nextAlarm".
 */
public class AlarmHelper {

	public static void registerAlarm(Context context) {
		scheduleAlarms(new AgendaAlarmListener(), context);
	}

	/**
	 * Lets the listener set the refresh alarm, in place of the one set before, and notes when it
	 * goes off; when the listener sets none, auto refresh is off and the alarm is cancelled.
	 */
	public static void scheduleAlarms(AgendaAlarmListener listener, Context context) {
		// Taken before scheduling, so lastAlarm marks when this call was made.
		long now = System.currentTimeMillis();
		long next = listener.scheduleAlarms(getAlarmManager(context), getRefreshIntent(context), context);
		// 0 from the listener means a frequency of 0. Any alarm set earlier is then removed as
		// well.
		if (next == 0) {
			cancelAlarms(context);
			return;
		}
		// Both times are written together so readers see a matching pair.
		context.getSharedPreferences("AlarmHelper", 0).edit().putLong("lastAlarm", now).putLong("nextAlarm", next).commit();
	}

	public static void cancelAlarms(Context context) {
		getAlarmManager(context).cancel(getRefreshIntent(context));
		// lastAlarm is kept, and only the pending time is cleared.
		context.getSharedPreferences("AlarmHelper", 0).edit().remove("nextAlarm").commit();
	}

	/**
	 * The broadcast on which AgendaReceiver refreshes all widgets.
	 */
	private static PendingIntent getRefreshIntent(Context context) {
		Intent intent = new Intent("com.fenrevel.agenda.ACTION_UPDATE_ALL_WIDGETS");
		// Limits the broadcast to this app's receivers.
		intent.setPackage(context.getPackageName());
		// Request code 0 and the same action give the same PendingIntent on every call. A new set
		// therefore replaces the old alarm, and cancel matches it.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static AlarmManager getAlarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
}
