/*
 * Drives an AgendaWidget_4_2 through its actions under Robolectric: each test places a widget,
 * sets off a click, broadcast, alarm, service start or calendar change, then checks the activity
 * or service started, the alarms scheduled, or the rows the launcher renders. setUp clears the
 * static observer map first so observers from an earlier test do not fire in this one. Events are
 * placed on the next day, so each starts in the future from when the test runs. Two tests sleep
 * past the refresh gaps noted beside them, so they run for seconds.
 */
package com.fenrevel.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Phone.addEvent;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.evvefen.android.activity.AgendaActivity;
import com.evvefen.android.agenda.Agenda;
import com.evvefen.android.agenda.ContentObserverMap;
import com.evvefen.android.agenda.LocalCalendarService;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.evvefen.android.provider.calendar.CalendarProvider;
import com.evvefen.android.provider.calendar.model.UserCalendar;
import com.fenrevel.agenda.widget.AgendaWidget_4_2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import standin.Launcher;
import standin.Phone;

/**
 * The widget's actions: row clicks, refreshes asked for by broadcast, alarm or a calendar change,
 * and the removal of a widget.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetActionsTest {
    /**
     * Milliseconds in an hour.
     */
    private static final long HOUR = 3600000L;
    private Context context;
    private Launcher launcher;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ContentObserverMap.removeAll(context.getContentResolver()); // a static map outlives each test's app
        Phone.setUpCalendarProvider();
        Phone.chooseCalendar("Work");
        launcher = new Launcher();
    }

    private static long tomorrowAt(int hour) {
        // Integer division floors the current time to the start of its UTC day, +1 moves to the
        // next UTC day, and hour is added; for a time 1.5 days after the epoch and hour 9 this
        // gives 2 days + 9 hours.
        return (System.currentTimeMillis() / (24 * HOUR) + 1) * 24 * HOUR + hour * HOUR;
    }

    private List<String> shows(int id) {
        return Launcher.lines(launcher.show(id, 320, 400));
    }

    @Test
    public void touchedRowOfAScrollingWidgetOpensItsEventThroughTheWidget() throws Exception {
        // Written to the global preferences before the widget is placed, so the widget is built
        // with scrolling on and rows that open their event with ACTION_VIEW.
        SharedPreferencesManager.globalPreferences(context).edit().putBoolean("use_scrolling", true)
                .putString("event_click_action", Intent.ACTION_VIEW).commit();
        long begin = tomorrowAt(9);
        long event = addEvent("Dentist", begin);
        int id = launcher.place(AgendaWidget_4_2.class);

        launcher.click(launcher.show(id, 320, 400), "Dentist");

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The opened intent must name the event by its id and carry the event's own start time as
        // beginTime.
        assertEquals("content://com.android.calendar/events/" + event, opened.getDataString());
        assertEquals(begin, opened.getLongExtra("beginTime", 0));
    }

    @Test
    public void quickAgendaButtonOpensTheAgendaOfItsWidget() throws Exception {
        // The quick agenda button is shown only when this setting is true.
        int id = Phone.place(launcher, AgendaWidget_4_2.class, "show_right_button_one", true);

        launcher.click(id, R.id.right_button_one);

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Resolving the intent through the package manager checks which activity it really
        // reaches.
        assertEquals(AgendaActivity.class.getName(), context.getPackageManager().resolveActivity(opened, 0).activityInfo.name);
        assertEquals(id, opened.getIntExtra("appWidgetId", 0));
    }

    @Test
    public void refreshButtonShowsAnEventAddedAfterTheWidgetWasBuilt() throws Exception {
        int id = launcher.place(AgendaWidget_4_2.class);
        // Dentist is absent before it is added, so its later presence can only come from the
        // refresh.
        assertFalse(shows(id).toString().contains("Dentist"));

        addEvent("Dentist", tomorrowAt(9));
        launcher.click(id, R.id.toolbar_1_button_3);

        assertTrue(shows(id).toString(), shows(id).toString().contains("Dentist"));
    }

    @Test
    public void taskAppsBroadcastsOfACompletedTaskStartTheWidgetsUpdate() throws Exception {
        launcher.place(AgendaWidget_4_2.class);

        // Both completion actions must lead to the same update, each sent only to this package.
        for (String completed : new String[] { "com.evvefen.android.agenda.TASK_COMPLETED", "com.evvefen.android.agenda.COMPLETE_TEAM_TASK" }) {
            context.sendBroadcast(new Intent(completed).setPackage(context.getPackageName()));
            Phone.idle();

            // getNextStartedService removes the intent it returns, and the services are run at the
            // end of each pass, so each pass sees only the service its own broadcast started.
            Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull(completed, update);
            assertEquals(completed, com.fenrevel.agenda.service.UpdateService.class.getName(), update.getComponent().getClassName());
            assertEquals("com.fenrevel.agenda.ACTION_UPDATE_ALL_WIDGETS", update.getAction());
            launcher.runServices();
        }
    }

    @Test
    public void alarmSetForTheNextRefreshRefreshesTheWidget() throws Exception {
        long before = System.currentTimeMillis();
        int id = launcher.place(AgendaWidget_4_2.class);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        long next = alarms.peekNextScheduledAlarm().triggerAtTime;
        // The next refresh is due 15 minutes after placing, bounded by the times before and after
        // placing.
        assertTrue(next >= before + 15 * 60000L && next <= System.currentTimeMillis() + 15 * 60000L);
        // The same trigger time is kept in the AlarmHelper preferences under nextAlarm.
        assertEquals(next, context.getSharedPreferences("AlarmHelper", 0).getLong("nextAlarm", 0));

        addEvent("Dentist", tomorrowAt(9));
        Thread.sleep(2100); // the update service drops a refresh asked for within 2 s of the last
        // fireNextAlarm must find an alarm to fire, and the Dentist row added after placing must
        // then be shown.
        assertTrue(launcher.fireNextAlarm());
        assertTrue(shows(id).toString(), shows(id).toString().contains("Dentist"));
    }

    @Test
    public void olderUpdateServiceRefreshesAllWidgetsAndSchedulesItsRefresh() throws Exception {
        int id = launcher.place(AgendaWidget_4_2.class);
        addEvent("Dentist", tomorrowAt(9));
        // as the settings screens ask: the widget shows the loading view first, then its new rows
        com.fenrevel.agenda.preference.SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(context, 0)
                .edit().putBoolean("force_refresh", true).commit();

        // The action is sent explicitly to UpdateService in this package.
        context.startService(new Intent("com.fenrevel.UPDATE_ALL").setClass(context, UpdateService.class));
        launcher.runServices();

        assertTrue(shows(id).toString(), shows(id).toString().contains("Dentist"));
        boolean refresh = false;
        // Every scheduled alarm is checked for one whose saved intent has the UPDATE_ALL action
        // and which falls more than 14 minutes ahead: a refresh about 15 minutes out, with margin
        // for the test's own run time.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent started = shadowOf(alarm.operation).getSavedIntent();
            refresh |= "com.fenrevel.UPDATE_ALL".equals(started.getAction()) && alarm.triggerAtTime > System.currentTimeMillis() + 14 * 60000L;
        }
        assertTrue(refresh);
    }

    @Test
    public void calendarChangeSeenByTheObserverRebuildsTheWidget() throws Exception {
        // Refreshing on calendar change is turned on together with the two task sources, so their
        // providers are watched as well.
        SharedPreferencesManager.globalPreferences(context).edit().putBoolean("refresh_on_calendar_change", true)
                .putBoolean("use_astrid", true).putBoolean("use_team_tasks", true).commit();
        int id = launcher.place(AgendaWidget_4_2.class);
        // a chosen task app's provider is watched too
        assertEquals(1, shadowOf(context.getContentResolver())
                .getContentObservers(Uri.parse("content://com.timsu.astrid.tasksprovider/tasks")).size());
        assertEquals(1, shadowOf(context.getContentResolver())
                .getContentObservers(Uri.parse("content://ch.teamtasks.tasks.provider/tasks")).size());

        Thread.sleep(10100); // the observer lets 10 s pass after the last refresh
        addEvent("Dentist", tomorrowAt(9));
        launcher.runServices();

        assertTrue(shows(id).toString(), shows(id).toString().contains("Dentist"));
    }

    @Test
    public void removedWidgetLosesItsSettingsAndCalendars() throws Exception {
        int id = launcher.place(AgendaWidget_4_2.class);
        // With global_preferences false the widget keeps its own settings in a preferences file
        // named by its id, the file checked after removal.
        SharedPreferencesManager.preferences(context, id).edit().putBoolean("global_preferences", false)
                .putString("date_display", "Inline Date").commit();
        // A calendar row tied to this widget's id, which removal must delete.
        new LocalCalendarService(context, Agenda.constructUri(context)).insert(new UserCalendar.Builder()
                .databaseId("1").title("Work").provider(CalendarProvider.GOOGLE_14).build(), id);

        launcher.remove(id);

        assertTrue(context.getSharedPreferences(String.valueOf(id), 0).getAll().isEmpty());
        // The package's calendars table is queried for rows with this widget's id.
        Cursor rows = context.getContentResolver().query(Uri.parse("content://" + context.getPackageName() + "/calendars"),
                null, "widget_id = ?", new String[] { String.valueOf(id) }, null);
        assertEquals(0, rows.getCount());
        rows.close();
    }
}
