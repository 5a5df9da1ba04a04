package com.fenrevel.agenda.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvefen.android.agenda.Agenda;
import com.evvefen.android.agenda.LocalCalendarService;
import com.evvefen.android.agenda.activity.CalendarListActivity;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.evvefen.android.provider.task.TaskProvider;
import com.evvefen.android.provider.task.TaskProviderUtils;
import com.evvefen.android.provider.calendar.model.UserCalendar;
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.activity.compatibility.AWDataSourceSettingsActivity;
import com.fenrevel.agenda.widget.AgendaWidget_4_2;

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

import standin.DeviceProvider;
import standin.Launcher;

@RunWith(RobolectricTestRunner.class)
public class DataSourcesTest {
    private static final long DAY = 86400000L;
    private Context context;
    private Launcher launcher;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // both managers keep a static cache that outlives each test's app
        SharedPreferencesManager.getSharedPreferencesManager().clearCache();
        com.fenrevel.agenda.preference.SharedPreferencesManager.getSharedPreferencesManager().clearCache();
        Robolectric.setupContentProvider(DeviceProvider.class, "com.android.calendar");
        launcher = new Launcher();
    }

    private void insert(String uri, ContentValues values) {
        context.getContentResolver().insert(Uri.parse(uri), values);
    }

    private void addCalendar(int id, String name) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("name", name);
        values.put("calendar_displayName", name);
        values.put("calendar_color", 0xFF3F51B5);
        values.put("sync_events", 1);
        values.put("_sync_id", 1);
        insert("content://com.android.calendar/calendars", values);
    }

    private void addEvent(int calendarId, String title, long begin) {
        ContentValues values = new ContentValues();
        values.put("calendar_id", calendarId);
        values.put("title", title);
        values.put("dtstart", begin);
        values.put("dtend", begin + 3600000L);
        values.put("selfAttendeeStatus", 1);
        insert("content://com.android.calendar/events", values);
    }

    private static long tomorrow() {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, 1);
        return day.getTimeInMillis();
    }

    /**
     * Touches the screen's row of the preference with that key, as the user would.
     */
    private static void touch(PreferenceActivity screen, int keyResource) {
        touch(screen, screen.getString(keyResource));
    }

    private static void touch(PreferenceActivity screen, String key) {
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row " + key);
    }

    /**
     * The screen the last touch started, opened as the system would.
     */
    private <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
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
        launcher.click(id, R.id.toolbar_1_button_3);
        return Launcher.lines(launcher.show(id, 320, 400));
    }

    /**
     * The widget's settings screen, opened from its settings button.
     */
    private ActivityController<SettingsActivity> settings(int id) throws Exception {
        launcher.click(id, R.id.toolbar_1_button_2);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void tickingOneOfTwoCalendarsShowsOnlyItsEventsInThatWidget() throws Exception {
        addCalendar(1, "Work");
        addCalendar(2, "Home");
        long tomorrow = tomorrow();
        addEvent(1, "Dentist", tomorrow + 9 * 3600000L);
        addEvent(2, "Gym", tomorrow + 18 * 3600000L);
        int id = launcher.place(AgendaWidget_4_2.class);

        // the widget's settings screen gives it settings of its own, then opens its data sources
        SettingsActivity shared = settings(id).get();
        touch(shared, R.string.global_preferences_uri);
        SettingsActivity own = next(shared, SettingsActivity.class).get();
        touch(own, R.string.screen_data_sources_uri);
        PreferenceActivity sources = next(own, AgendaWidgetDataSourceActivity.class).get();
        touch(sources, R.string.independent_calendars_uri);
        touch(sources, R.string.pref_choose_calendars_uri);
        ActivityController<CalendarListActivity> calendars = next(sources, CalendarListActivity.class);
        ListView list = (ListView) calendars.get().findViewById(android.R.id.list);
        assertEquals(2, list.getChildCount());
        assertEquals("Work (Google (API 4.0+))", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        calendars.pause().stop(); // leaving the list tells the widget
        shadowOf(Looper.getMainLooper()).idle();
        launcher.runServices();

        List<UserCalendar> stored = new LocalCalendarService(context, Agenda.constructUri(context)).getCalendars(
                Agenda.DEFAULT_LOCAL_CALENDAR_PROJECTION, "widget_id = ?", new String[] { String.valueOf(id) });
        assertEquals(1, stored.size());
        assertEquals("Work", stored.get(0).getTitle());
        List<String> lines = Launcher.lines(launcher.show(id, 320, 400));
        assertTrue(lines.toString(), lines.get(lines.size() - 1).endsWith("Dentist"));
        assertFalse(lines.toString(), lines.toString().contains("Gym"));
    }

    @Test
    public void choosingATaskAppOnTheTaskScreenShowsItsTasks() throws Exception {
        Robolectric.setupContentProvider(DeviceProvider.class, "com.tinjasoft.tasks.taskprovider");
        Uri gto = Uri.parse(TaskProvider.GTO.getProviderUri());
        Bundle columns = new Bundle(); // the app's provider has the columns the app's projection names
        columns.putStringArray("columns", TaskProvider.GTO.getProjection());
        context.getContentResolver().call(gto, "columns", gto.toString(), columns);
        ContentValues task = new ContentValues();
        task.put("name", "Buy milk");
        task.put("task_date", (System.currentTimeMillis() / DAY + 2) * DAY);
        task.put("completed", 0);
        context.getContentResolver().insert(gto, task);
        int id = launcher.place(AgendaWidget_4_2.class);

        ActivityController<SettingsActivity> settings = settings(id);
        touch(settings.get(), R.string.screen_data_sources_uri);
        PreferenceActivity sources = next(settings.get(), AgendaWidgetDataSourceActivity.class).get();
        touch(sources, R.string.tasks_uri);
        PreferenceActivity tasks = next(sources, com.evvefen.android.activity.TaskSettingsActivity.class).get();
        touch(tasks, TaskProviderUtils.use_gto_uri);
        settings.pause().stop(); // leaving the settings screen rebuilds the widget
        shadowOf(Looper.getMainLooper()).idle();
        launcher.runServices();
        List<String> lines = Launcher.lines(launcher.show(id, 320, 400));
        assertEquals(lines.toString(), "Buy milk", lines.get(lines.size() - 1));
    }

    @Test
    public void switchingBirthdaysOnShowsAContactsBirthday() throws Exception {
        Robolectric.setupContentProvider(DeviceProvider.class, "com.android.contacts");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 2);
        ContentValues values = new ContentValues();
        values.put("contact_id", 1);
        values.put("display_name", "Ann");
        values.put("lookup", "lookup1");
        values.put("mimetype", Event.CONTENT_ITEM_TYPE);
        values.put("data1", String.format(Locale.US, "1990-%02d-%02d", day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)));
        values.put("data2", Event.TYPE_BIRTHDAY);
        values.put("account_name", "me@example.com");
        values.put("account_type", "com.google");
        insert("content://com.android.contacts/data", values);
        int id = launcher.place(AgendaWidget_4_2.class);
        assertFalse(refreshed(id).toString().contains("Ann"));

        Intent intent = new Intent(context, AWDataSourceSettingsActivity.class);
        intent.putExtra("com.evvefen.android.preference.PREFERENCE_NAME", String.valueOf(id));
        PreferenceActivity sources = Robolectric.buildActivity(AWDataSourceSettingsActivity.class, intent).setup().get();
        touch(sources, R.string.anniversary_and_birthday_uri);
        PreferenceActivity anniversaries = next(sources, AgendaAnniversarySettingsActivity.class).get();
        touch(anniversaries, R.string.show_contact_birthdays_uri);
        List<String> lines = refreshed(id);
        assertEquals(lines.toString(), "Birthday Ann (" + (day.get(Calendar.YEAR) - 1990) + ")", lines.get(lines.size() - 1));
    }
}
