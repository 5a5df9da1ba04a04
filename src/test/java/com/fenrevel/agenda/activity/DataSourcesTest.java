/*
 * Tests of a widget's data sources: calendars chosen per widget, the calendar UTC-offset override,
 * calendars listed by a provider, calendars that share a name, a task app's tasks and contact
 * birthdays. Each test drives the screens by touches and reads the widget's text lines through the
 * launcher. next opens the screen that the last touch on a given activity started. settings and
 * refreshed press the widget's settings and refresh buttons. tearDown puts back the default time
 * zone, because one test changes it.
 */
package com.fenrevel.agenda.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Phone.addCalendar;
import static standin.Phone.addContactEvent;
import static standin.Phone.addEvent;
import static standin.Phone.midnight;
import static standin.Phone.touch;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.widget.ListView;
import android.widget.TextView;

import com.evvefen.android.agenda.activity.CalendarListActivity;
import com.evvefen.android.provider.calendar.CalendarProvider;
import com.evvefen.android.provider.calendar.model.UserCalendar;
import com.evvefen.android.provider.calendar.service.AndroidCalendarProviderService4;
import com.evvefen.android.provider.task.TaskProvider;
import com.evvefen.android.provider.task.TaskProviderUtils;
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.activity.compatibility.AWDataSourceSettingsActivity;
import com.fenrevel.agenda.widget.AgendaWidget_4_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import standin.DeviceProvider;
import standin.Launcher;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class DataSourcesTest {
    /**
     * Milliseconds in a day; (now / DAY + 2) * DAY gives UTC midnight two days after today.
     */
    private static final long DAY = 86400000L;
    private Context context;
    private Launcher launcher;
    /**
     * Captured when the test object is built, before any test changes the default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Phone.setUpCalendarProvider();
        launcher = new Launcher();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * The screen the last touch started, opened as the system would.
     */
    private <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
        // Read from the given activity's shadow, so only starts made from that screen count.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * The widget's lines after the user touches its refresh button.
     */
    private List<String> refreshed(int id) throws Exception {
        // Per the Javadoc this is the refresh button; the 400-pixel height gives room for all the
        // lines read back.
        launcher.click(id, R.id.toolbar_1_button_3);
        return Launcher.lines(launcher.show(id, 320, 400));
    }

    /**
     * The widget's settings screen, opened from its settings button.
     */
    private ActivityController<SettingsActivity> settings(int id) throws Exception {
        // The settings button's intent is recorded on the application's shadow, not on an
        // activity.
        launcher.click(id, R.id.toolbar_1_button_2);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void aWidgetOnTheSharedSettingsShowsItsOwnTickedCalendarAndShiftsThePickedOne() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo")); // 9 hours ahead of UTC all year
        addCalendar(1, "Work");
        addCalendar(2, "Home");
        // Dentist runs from 10 to 11 tomorrow on calendar 1 (Work), and Gym from 18 to 19 on
        // calendar 2 (Home).
        long tomorrow = midnight(1).getTimeInMillis();
        addEvent(1, "Dentist", tomorrow + 10 * 3600000L, tomorrow + 11 * 3600000L);
        addEvent(2, "Gym", tomorrow + 18 * 3600000L, tomorrow + 19 * 3600000L);
        int id = launcher.place(AgendaWidget_4_2.class);

        // the widget keeps the shared settings; its data sources give it calendars of its own
        SettingsActivity settings = settings(id).get();
        touch(settings, R.string.screen_data_sources_uri);
        PreferenceActivity sources = next(settings, AgendaWidgetDataSourceActivity.class).get();
        // Independent calendars is turned on before the calendar list opens, so ticks there apply
        // to this widget alone.
        touch(sources, R.string.independent_calendars_uri);
        touch(sources, R.string.pref_choose_calendars_uri);
        ActivityController<CalendarListActivity> calendars = next(sources, CalendarListActivity.class);
        ListView list = (ListView) calendars.get().findViewById(android.R.id.list);
        assertEquals(2, list.getChildCount());
        // Each row shows the calendar name followed by its provider in parentheses.
        assertEquals("Work (Google (API 4.0+))", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        // Only Work is ticked, so Home's Gym must not appear in the lines.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        calendars.pause().stop(); // leaving the list tells the widget
        shadowOf(Looper.getMainLooper()).idle();
        launcher.runServices();
        List<String> lines = Launcher.lines(launcher.show(id, 320, 400));
        assertTrue(lines.toString(), lines.get(lines.size() - 1).matches("10:00.*: Dentist"));
        assertFalse(lines.toString(), lines.toString().contains("Gym"));

        // the Work calendar's times are shifted back by the zone's offset: 10:00 shows as 1:00
        touch(sources, R.string.use_calendar_utc_offset_override_uri);
        touch(sources, R.string.calendar_utc_offset_override_uri);
        // The picker is started for a result, and that result is handed back to the data sources
        // screen by hand.
        Intent pick = shadowOf(sources).getNextStartedActivityForResult().intent;
        CalendarPickerActivity picker = Robolectric.buildActivity(CalendarPickerActivity.class, pick).setup().get();
        // Picks the first calendar listed, Work.
        picker.getListView().performItemClick(null, 0, 0);
        shadowOf(sources).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        lines = refreshed(id);
        assertTrue(lines.toString(), lines.get(lines.size() - 1).matches("1:00.*: Dentist"));
    }

    @Test
    public void calendarsOfAProviderAreListedByTheirNames() {
        addCalendar(1, "Work");
        // Asks for the calendars of the GOOGLE_14 provider and expects the single calendar listed
        // by its title.
        List<UserCalendar> calendars = new AndroidCalendarProviderService4(context).getAvailableCalendars(CalendarProvider.GOOGLE_14, false);
        assertEquals(1, calendars.size());
        assertEquals("Work", calendars.get(0).getTitle());
    }

    @Test
    public void uncheckingOneOfTwoCalendarsOfTheSameNameKeepsTheOther() throws Exception {
        addCalendar(1, "Family");
        addCalendar(2, "Family"); // the same name in another account
        Intent intent = new Intent(context, CalendarListActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5);
        ActivityController<CalendarListActivity> calendars = Robolectric.buildActivity(CalendarListActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) calendars.get().findViewById(android.R.id.list);
        for (int i : new int[] { 0, 1, 0 }) // ticks both, then unticks the first
            list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
        // Destroying the list stores the ticks; a fresh list then shows the second "Family" still
        // ticked, so ticks follow each calendar, not its name.
        calendars.pause().stop().destroy();

        list = (ListView) Robolectric.buildActivity(CalendarListActivity.class, intent).setup().get().findViewById(android.R.id.list);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(list.isItemChecked(0));
        assertTrue(list.isItemChecked(1));
    }

    @Test
    public void choosingATaskAppOnTheTaskScreenShowsItsTasks() throws Exception {
        // DeviceProvider is registered under the task app's authority so that the task provider
        // URI resolves.
        Robolectric.setupContentProvider(DeviceProvider.class, "com.tinjasoft.tasks.taskprovider");
        Uri gto = Uri.parse(TaskProvider.GTO.getProviderUri());
        Bundle columns = new Bundle(); // the app's provider has the columns the app's projection names
        columns.putStringArray("columns", TaskProvider.GTO.getProjection());
        context.getContentResolver().call(gto, "columns", gto.toString(), columns);
        ContentValues task = new ContentValues();
        task.put("name", "Buy milk");
        // Due at UTC midnight two days after today, completed 0.
        task.put("task_date", (System.currentTimeMillis() / DAY + 2) * DAY);
        task.put("completed", 0);
        context.getContentResolver().insert(gto, task);
        int id = launcher.place(AgendaWidget_4_2.class);

        ActivityController<SettingsActivity> settings = settings(id);
        touch(settings.get(), R.string.screen_data_sources_uri);
        PreferenceActivity sources = next(settings.get(), AgendaWidgetDataSourceActivity.class).get();
        touch(sources, R.string.tasks_uri);
        PreferenceActivity tasks = next(sources, com.evvefen.android.activity.TaskSettingsActivity.class).get();
        // Touches the row whose key is TaskProviderUtils.use_gto_uri, switching this task app on.
        touch(tasks.getListView(), TaskProviderUtils.use_gto_uri);
        settings.pause().stop(); // leaving the settings screen rebuilds the widget
        shadowOf(Looper.getMainLooper()).idle();
        launcher.runServices();
        List<String> lines = Launcher.lines(launcher.show(id, 320, 400));
        // The task is the widget's last line, shown by name alone.
        assertEquals(lines.toString(), "Buy milk", lines.get(lines.size() - 1));
    }

    @Test
    public void switchingBirthdaysOnShowsAContactsBirthday() throws Exception {
        // DeviceProvider is registered as the contacts provider for the birthday lookup.
        Robolectric.setupContentProvider(DeviceProvider.class, "com.android.contacts");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 2);
        addContactEvent(1, "Ann", Event.TYPE_BIRTHDAY,
                String.format(Locale.US, "1990-%02d-%02d", day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)), "me@example.com");
        int id = launcher.place(AgendaWidget_4_2.class);
        // With birthdays still off, Ann is not shown.
        assertFalse(refreshed(id).toString().contains("Ann"));

        Intent intent = new Intent(context, AWDataSourceSettingsActivity.class);
        // Opens the compatibility data source screen directly, naming the widget's id as its
        // preference set.
        intent.putExtra("com.evvefen.android.preference.PREFERENCE_NAME", String.valueOf(id));
        PreferenceActivity sources = Robolectric.buildActivity(AWDataSourceSettingsActivity.class, intent).setup().get();
        touch(sources, R.string.anniversary_and_birthday_uri);
        PreferenceActivity anniversaries = next(sources, AgendaAnniversarySettingsActivity.class).get();
        touch(anniversaries, R.string.show_contact_birthdays_uri);
        List<String> lines = refreshed(id);
        // The age is the birthday's year minus 1990; a birthday two days ahead in a year 35 after
        // 1990 shows "Birthday Ann (35)".
        assertEquals(lines.toString(), "Birthday Ann (" + (day.get(Calendar.YEAR) - 1990) + ")", lines.get(lines.size() - 1));
    }
}
