/*
 * Turns broadcasts from this app, the system and several outside task and calendar apps into
 * widget refreshes. Each call fetches the global preferences and, for the widget id carried in the
 * intent, that widget's own preferences. Each recognised action then does one of two things: it
 * starts UpdateService for a single widget id, or it goes through updateAll, which rewrites the
 * intent's action to the update-all action and passes it to UpdateService.startUpdating. Layout
 * switching and month navigation change per-widget preferences before starting the service, so the
 * refresh reads the new values. An action that matches no branch starts no update.
 */
package com.fenrevel.agenda;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.evvefen.android.agenda.util.AgendaCommonHelpers;
import com.evvefen.android.agenda.util.PreferenceUtils;
import com.evvefen.android.domain.DateRow;
import com.evvefen.android.domain.RowType;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.evvefen.android.provider.task.Task;
import com.evvefen.android.provider.task.TaskProvider;
import com.fenrevel.agenda.alarm.AlarmHelper;
import com.fenrevel.agenda.layout.impl.StaticGridAppWidgetLayoutBuilder;
import com.fenrevel.agenda.preference.AgendaWidgetPreferenceHelper;
import com.fenrevel.agenda.service.UpdateService;
import com.fenrevel.agenda.util.WidgetHelper;

/**
 * BroadcastReceiver which intercepts updates from other applications and
 * requests a update in the current widgets.
 * 
 */
public class AgendaReceiver extends BroadcastReceiver {

	/**
	 * Log tag for the alarm trace written in the unlock branch.
	 */
	private static final String TAG = "AgendaReceiver";
	private static final String GTASKSTATUS ="gtaskstatus";
	
	/**
	 * Dispatches on the intent action, and ignores intents whose action is null or empty. Several
	 * branches change the received intent itself, adding the might-spam extra or having its action
	 * replaced by updateAll, before passing it on.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		// App-wide settings: the refresh-on-unlock and refresh-on-calendar-change options and the
		// global task-source flags that decide whether all widgets are refreshed.
		final SharedPreferences preferences = SharedPreferencesManager
				.preferences(context, SharedPreferencesManager.GLOBAL_ID);
		if (!TextUtils.isEmpty(action)) {
			// Stays INVALID_APPWIDGET_ID when the intent has no widget id extra; broadcasts from
			// other apps normally fall into this case.
			int requestedWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
			if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
				requestedWidgetId = intent.getExtras()
						.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
								AppWidgetManager.INVALID_APPWIDGET_ID);
			}
			// Copied into a final local so the anonymous Runnable in the spam branch can capture
			// it.
			final int appWidgetId = requestedWidgetId;
			// The cache is cleared after the global preferences were fetched and before the
			// per-widget ones, so only widgetPreferences is obtained after the clear.
			SharedPreferencesManager.getSharedPreferencesManager()
					.clearCache();
			// Without a widget id this is fetched for INVALID_APPWIDGET_ID; only the layout-switch
			// and month-navigation branches write to it.
			final SharedPreferences widgetPreferences = SharedPreferencesManager
					.preferences(context, appWidgetId);
			boolean shouldUpdate = true;

			if (action.equals("no.chance.of.common.spamRefresh")) {
				// fires 30 rapid updates on a background thread
				Runnable spam = new Runnable() {

					@Override
					public void run() {
						for (int i = 0; i < 30; i++) {
							intent.putExtra(
									"com.fenrevel.agenda.EXTRA_UPDATE_MIGHT_SPAM",
									true);
							// Each round requests an update of all widgets and also starts the
							// service for the captured widget id, which may be
							// INVALID_APPWIDGET_ID.
							updateAll(context, intent);
							if (i % 2 == 0) {
								UpdateService.startUpdateService(
										context.getApplicationContext(),
										intent, appWidgetId);
							}else{
								UpdateService.startUpdateService(
										context.getApplicationContext(),
										intent, appWidgetId);
							}
							// A 300 ms pause between rounds spreads the 30 rounds over roughly 9
							// seconds.
							try {
								Thread.sleep(300);
							} catch (InterruptedException e) {
							}
						}
					}
				};
				// Runs on its own thread so the sleeps do not hold up onReceive.
				new Thread(spam).start();
			} else if (action.equals("com.fenrevel.agenda.ACTION_UPDATE_WIDGET")) {
				// On API 11 and above, the optional reload-layout extra is copied into the global
				// should_refresh_layout toggle. Below 11, or when the extra is absent, the toggle
				// is left unchanged.
				if (Build.VERSION.SDK_INT >= 11) {
					if (intent
							.hasExtra("com.fenrevel.agenda.EXTRA_RELOAD_LAYOUT")) {
						final boolean pendingIntentLayoutReload = intent
								.getBooleanExtra(
										"com.fenrevel.agenda.EXTRA_RELOAD_LAYOUT",
										false);
						AgendaWidgetPreferenceHelper.setToggle(context,
								"should_refresh_layout",
								pendingIntentLayoutReload);
					}

				}
				// The service gets a null intent; only appWidgetId tells it which widget to
				// refresh.
				UpdateService.startUpdateService(context.getApplicationContext(), null,
						appWidgetId);
			} else if (action.equals(Intent.ACTION_USER_PRESENT)
					|| action
							.equals("com.teslacoilsw.widgetlocker.intent.UNLOCKED")) {
				// The 'sometimes' setting refreshes only when the scheduled alarm is overdue.
				// 'always' refreshes on every unlock. Any other value leaves this false, so
				// nothing is refreshed.
				boolean shouldUpdate2 = false;
				SharedPreferences alarmPreferences = context.getSharedPreferences(
						"AlarmHelper", 0);

				String refreshPref = preferences.getString(
						context.getString(R.string.refresh_on_device_unlock_uri),
						"sometimes");
				if (refreshPref.equals("sometimes")) {

					// Both values default to 0 when AlarmHelper has never stored them, so a
					// missing nextAlarm always counts as overdue.
					final long expectedLastUpdateTime = alarmPreferences.getLong(
							"lastAlarm", 0L);
					final long expectedNextUpdateTime =  alarmPreferences.getLong(
							"nextAlarm", 0L);
					
					// If nextAlarm is 10:00 and the device is unlocked at 10:05, then 10:00 <
					// 10:05, so the widgets refresh and the alarm is registered again.
					shouldUpdate2 = expectedNextUpdateTime < System.currentTimeMillis();
					Log.d(TAG,
							"\n lastAlarm:"
									+ formatDate(expectedLastUpdateTime)
									+ "\n expectedNextUpdateTime:"
									+ formatDate(expectedNextUpdateTime)
									+ "\n now:"
									+ formatDate(System.currentTimeMillis())
									+ "\n expectedNextUpdateTime<now"
									+ shouldUpdate2);
					// The alarm is registered again only when it was found overdue.
					if (shouldUpdate2)
						AlarmHelper.registerAlarm(context);

				} else if (refreshPref.equals("always")) {
					shouldUpdate2 = true;
				}
				
				if (shouldUpdate2) {
					intent.putExtra(
							"com.fenrevel.agenda.EXTRA_UPDATE_MIGHT_SPAM",
							true);
					updateAll(context, intent);
				} else {
					shouldUpdate = false;
				}
			} else if (action.equals("com.fenrevel.agenda.ACTION_UPDATE_ALL_WIDGETS")) {
				intent.putExtra(
						"com.fenrevel.agenda.EXTRA_UPDATE_MIGHT_SPAM",
						true);
				updateAll(context, intent);
			} else if (action.equals("com.fenrevel.agenda.action.ACTION_SWITCH_LAYOUT")
					&& !Agenda.plusVersion(context)) {
				// The switch leads to the plus-only month grid: refused here, as in the uber popup.
				Toast.makeText(context, R.string.plus_required, Toast.LENGTH_SHORT).show();
			} else if (action
					.equals("com.fenrevel.agenda.action.ACTION_SWITCH_LAYOUT")) {
				// The layout is flipped before the refresh flag is set and the service started, so
				// the service sees the new current_layout.
				toggleLayoutPreference(context, widgetPreferences);
				AgendaWidgetPreferenceHelper.setToggle(
						context,
						appWidgetId,
						"should_refresh_layout",
						true);
				UpdateService.startUpdateService(context.getApplicationContext(), null,
						appWidgetId);
			} else if (action.equals(context.getPackageName()
					+ ".ACTION_CALENDAR_LIST_CHANGED")) {
				// A calendar-list change that names a widget refreshes only that widget; otherwise
				// every widget is refreshed.
				if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
					UpdateService.startUpdateService(context.getApplicationContext(), null,
							appWidgetId);
				} else {
					updateAll(context, intent);
				}
			} else if (action
					.equals("com.evvefen.android.agenda.ACTION_COMPLETE_TASK")) {
				// Both extras are required to mark a task. Without them nothing is written, but
				// all widgets are still refreshed below.
				if (intent.hasExtra("com.evvefen.android.agenda.EXTRA_DATE_ROW") 
					&& intent.hasExtra("com.evvefen.android.agenda.EXTRA_DATE_ROW_ID")){
					DateRow dr = AgendaCommonHelpers.unflattenRow(intent.getStringExtra("com.evvefen.android.agenda.EXTRA_DATE_ROW"));
					int id = intent.getIntExtra("com.evvefen.android.agenda.EXTRA_DATE_ROW_ID", -1);
					// Only task rows with a non-negative id are written; the -1 default for a
					// missing id fails this check.
					if (dr.type == RowType.TASK && id >= 0){
						// The cast relies on rows of type TASK being Task instances.
						if (((Task) dr).taskProvider == TaskProvider.TEAM_TASKS){
							ContentValues values = new ContentValues();
							values.put("is_completed", true);
							// Sets is_completed on the provider row with this _id. Tasks from
							// other providers are not written here.
							context.getContentResolver().update(Uri.parse(TaskProvider.TEAM_TASKS.getProviderUri()), values, "_id = ?", new String[] {String.valueOf(id)});
						
						} else if (((Task) dr).taskProvider == TaskProvider.TEAM_TASKS_PAID){
							ContentValues values = new ContentValues();
							values.put("is_completed", true);
							context.getContentResolver().update(Uri.parse(TaskProvider.TEAM_TASKS_PAID.getProviderUri()), values, "_id = ?", new String[] {String.valueOf(id)});
						}
					}
				} 
				intent.putExtra(
						"com.fenrevel.agenda.EXTRA_UPDATE_MIGHT_SPAM",
						true);
				updateAll(context, intent);

			} else if (action
					.equals("com.fenrevel.agenda.action.ACTION_DOWN_MONTH")
					|| action
							.equals("com.fenrevel.agenda.action.ACTION_UP_MONTH")
					|| action
							.equals("com.fenrevel.agenda.action.ACTION_NOW_MONTH")) {
				// NOW_MONTH removes the stored selection first, so updateYearMonth starts from the
				// current month.
				if (action
						.equals("com.fenrevel.agenda.action.ACTION_NOW_MONTH")) {
					widgetPreferences.edit().remove("selected_grid_month")
							.commit();
					widgetPreferences.edit().remove("selected_grid_year")
					.commit();
				}
				// The month keys are written before the service starts, so the grid renders the
				// new month.
				updateYearMonth(widgetPreferences, action);
				UpdateService.startUpdateService(context.getApplicationContext(), null,
						appWidgetId);
			} else if (action
					.equals("com.evvefen.android.agenda.TASK_COMPLETED")) {
				intent.putExtra(
						"com.fenrevel.agenda.EXTRA_UPDATE_MIGHT_SPAM",
						true);
				updateAll(context, intent);
			} else if (action
					.equals("com.evvefen.android.agenda.COMPLETE_TEAM_TASK")) {
				intent.putExtra(
						"com.fenrevel.agenda.EXTRA_UPDATE_MIGHT_SPAM",
						true);
				updateAll(context, intent);
			} else if (action.equals("com.todoroo.astrid.TASK_LIST_UPDATED")) {
				// Astrid changes are acted on only when refresh-on-calendar-change is enabled
				// globally.
				if (preferences
						.getBoolean(
								context.getString(R.string.refresh_on_calendar_change_uri),
								false)) {
					int[] appwidgetIds = WidgetHelper
							.getCurrentWidgetIds(context);
					// Each widget that uses independent tasks and Astrid is refreshed on its own.
					// The global should_refresh_layout toggle is set to false before each start.
					for (int awid : appwidgetIds) {
						SharedPreferences sp = SharedPreferencesManager
								.preferences(context, awid);
						boolean independentTasks = PreferenceUtils.useIndependentTasks(
								context, sp);
						boolean useAstrid = sp.getBoolean("use_astrid", false);
						if (independentTasks && useAstrid) {
							AgendaWidgetPreferenceHelper.setToggle(
									context,
									"should_refresh_layout",
									false);
							intent.putExtra(
									"com.fenrevel.agenda.EXTRA_UPDATE_MIGHT_SPAM",
									true);
							
							UpdateService.startUpdateService(context.getApplicationContext(), null,
									awid);
							shouldUpdate = true;
						}
					}
					// When Astrid is also enabled in the global preferences, all widgets are
					// refreshed through updateAll.
					if (preferences.getBoolean("use_astrid", false)) {
						AgendaWidgetPreferenceHelper.setToggle(
								context,
								"should_refresh_layout",
								false);
						intent.putExtra(
								"com.fenrevel.agenda.EXTRA_UPDATE_MIGHT_SPAM",
								true);
						updateAll(context, intent);
					}
				}
			} else if (action
					.equals("ch.teamtasks.tasks.action.TASKS_CHANGED")
					|| action
							.equals("ch.teamtasks.tasks.paid.action.TASKS_CHANGED")) {
				if (preferences
						.getBoolean(
								context.getString(R.string.refresh_on_calendar_change_uri),
								false)) {
					// The paid variant reads use_team_tasks_paid instead of use_team_tasks, both
					// per widget and globally.
					boolean paid = action
							.equals("ch.teamtasks.tasks.paid.action.TASKS_CHANGED");
					int[] appwidgetIds = WidgetHelper
							.getCurrentWidgetIds(context);
					for (int awid : appwidgetIds) {
						SharedPreferences sp = SharedPreferencesManager
								.preferences(context, awid);
						boolean useTeamTasks = sp.getBoolean(paid ? "use_team_tasks_paid"
								: "use_team_tasks", false);
						boolean independentTasks = PreferenceUtils.useIndependentTasks(
								context, sp);
						if (useTeamTasks && independentTasks) {
							AgendaWidgetPreferenceHelper.setToggle(
									context,
									"should_refresh_layout",
									false);
							intent.putExtra(
									"com.fenrevel.agenda.EXTRA_UPDATE_MIGHT_SPAM",
									true);
							UpdateService.startUpdateService(context.getApplicationContext(), null,
									awid);
							shouldUpdate = true;
						}
					}
					if (preferences.getBoolean(paid ? "use_team_tasks_paid"
							: "use_team_tasks", false)) {
						AgendaWidgetPreferenceHelper.setToggle(
								context,
								"should_refresh_layout",
								false);
						intent.putExtra(
								"com.fenrevel.agenda.EXTRA_UPDATE_MIGHT_SPAM",
								true);
						updateAll(context, intent);
					}
				}
			} else if (action.equals("com.nononsenseapps.notecompleted")) {
				// Unlike the Astrid and team-tasks branches, this one is not gated by
				// refresh-on-calendar-change. Either notepad flag qualifies a widget.
				int[] appwidgetIds = WidgetHelper.getCurrentWidgetIds(context);
				for (int awid : appwidgetIds) {
					SharedPreferences sp = SharedPreferencesManager
							.preferences(context, awid);
					boolean useNotepad = sp.getBoolean("use_notepad", false);
					boolean useNotepadDonate = sp.getBoolean("use_notepad_donate",
							false);
					boolean independentTasks = PreferenceUtils.useIndependentTasks(context,
							sp);
					if ((useNotepadDonate || useNotepad) && independentTasks) {
						AgendaWidgetPreferenceHelper.setToggle(
								context,
								"should_refresh_layout",
								false);
						intent.putExtra(
								"com.fenrevel.agenda.EXTRA_UPDATE_MIGHT_SPAM",
								true);
						UpdateService.startUpdateService(context.getApplicationContext(), null,
								awid);
						shouldUpdate = true;
					}
				}
				boolean useNotepad = preferences.getBoolean("use_notepad", false);
				boolean useNotepadDonate = preferences.getBoolean("use_notepad_donate",
						false);
				if (useNotepadDonate || useNotepad) {
					AgendaWidgetPreferenceHelper.setToggle(
							context,
							"should_refresh_layout",
							false);
					intent.putExtra(
							"com.fenrevel.agenda.EXTRA_UPDATE_MIGHT_SPAM",
							true);
					updateAll(context, intent);
				}
			} else if (action.equals("com.calengoo.android.TASKS_UPDATED")) {
				// Same per-widget and then global pattern, keyed on use_calengoo and likewise not
				// gated by refresh-on-calendar-change.
				int[] appwidgetIds = WidgetHelper.getCurrentWidgetIds(context);
				for (int awid : appwidgetIds) {
					SharedPreferences sp = SharedPreferencesManager
							.preferences(context, awid);
					boolean useCalengoo = sp.getBoolean("use_calengoo", false);
					boolean independentTasks = PreferenceUtils.useIndependentTasks(context,
							sp);
					if (useCalengoo && independentTasks) {
						AgendaWidgetPreferenceHelper.setToggle(
								context,
								"should_refresh_layout",
								false);
						intent.putExtra(
								"com.fenrevel.agenda.EXTRA_UPDATE_MIGHT_SPAM",
								true);
						UpdateService.startUpdateService(context.getApplicationContext(), null,
								awid);
						shouldUpdate = true;
					}
				}
				if (preferences.getBoolean("use_calengoo", false)) {
					AgendaWidgetPreferenceHelper.setToggle(
							context,
							"should_refresh_layout",
							false);
					intent.putExtra(
							"com.fenrevel.agenda.EXTRA_UPDATE_MIGHT_SPAM",
							true);
					updateAll(context, intent);
				}
			} else {
				shouldUpdate = false;
			}
		}
	}

	/**
	 * Formats millis as day-month and 12-hour time for the unlock trace; no AM/PM marker is
	 * included.
	 */
	private String formatDate(long date) {
		return DateFormat.format("dd-MM hh:mm:ss", date).toString();
	}

	/**
	 * Replaces the action on the caller's own intent object, so that intent keeps the update-all
	 * action and any extras already put on it.
	 */
	private void updateAll(Context context, Intent i) {
		i.setAction("com.fenrevel.agenda.ACTION_UPDATE_ALL_WIDGETS");
		UpdateService
				.startUpdating(context, i, null);
	}

	/**
	 * Flips between the widget's normal and alternate layout. Turning alternate on stores
	 * alternate_layout (default: the grid string) as current_layout; turning it off removes
	 * current_layout. Each edit is committed on its own.
	 */
	private void toggleLayoutPreference(Context context, SharedPreferences p) {
		boolean useAlternate = p.getBoolean("use_alternate_layout", false);
		if (useAlternate)
			p.edit().remove("current_layout").commit();
		else {
			String alternateLayout = p.getString("alternate_layout",
					context.getString(R.string.array_grid));
			p.edit().putString("current_layout", alternateLayout).commit();
		}
		p.edit().putBoolean("use_alternate_layout", !useAlternate).commit();
	}

	/**
	 * Months are 0-based (0..11) and carry into the year. UP from month 11 of year Y gives month 0
	 * of Y+1; DOWN from month 0 gives month 11 of Y-1.
	 */
	private void updateYearMonth(SharedPreferences p, String action) {
		int currentMonth = StaticGridAppWidgetLayoutBuilder
				.getCurrentMonth();
		int currentYear = StaticGridAppWidgetLayoutBuilder
				.getCurrentYear();
		// With no stored selection, navigation starts from the current month.
		int month = p.getInt("selected_grid_month", currentMonth);
		int year = p.getInt("selected_grid_year", currentYear);
		if (action.equals("com.fenrevel.agenda.action.ACTION_UP_MONTH")) {
			month++;
			if(month>11){
				month=0;
				year++;
			}
		} else if (action.equals("com.fenrevel.agenda.action.ACTION_DOWN_MONTH")) {
			month--;
			if(month<0){
				month=11;
				year--;
			}
		} else {
			year = StaticGridAppWidgetLayoutBuilder
					.getCurrentYear();
			month = StaticGridAppWidgetLayoutBuilder
					.getCurrentMonth();
		}
		// Landing on the current month removes the keys instead of storing them, so an absent
		// selection always means the current month.
		if (year == currentYear && month == currentMonth) {
			p.edit().remove("selected_grid_month").commit();
			p.edit().remove("selected_grid_year").commit();
		} else {
			p.edit().putInt("selected_grid_month", month).commit();
			p.edit().putInt("selected_grid_year", year).commit();
		}
	}

}
