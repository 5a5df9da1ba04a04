package com.fenrevel.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.evvefen.android.agenda.Agenda;
import com.evvefen.android.agenda.LocalCalendarService;
import com.evvefen.android.preference.PreferenceHelper;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.evvefen.android.provider.calendar.CalendarProvider;
import com.evvefen.android.provider.calendar.model.UserCalendar;
import com.fenrevel.agenda.provider.ScrollingInlineDataProvider;
import com.fenrevel.agenda.scrolling.AbstractWidgetListViewService;
import com.fenrevel.agenda.scrolling.impl.InlineWidgetListViewService;
import com.fenrevel.agenda.widget.AgendaWidgetLockScreen;
import com.fenrevel.agenda.widget.AgendaWidget_4_3;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import standin.DeviceProvider;
import standin.Launcher;

/**
 * Widgets that scroll: their rows come from the data provider through the RemoteViewsService in
 * each display type, on the home screen and on the lock screen, and reach launchers with their own
 * scrolling API through the mapping broadcast; the provider also answers the short list for
 * watches.
 */
@RunWith(RobolectricTestRunner.class)
public class ScrollingWidgetsTest {
    private static final long HOUR = 3600000L;
    private Application context;
    private Launcher launcher;
    private Calendar first;
    private Calendar second;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SharedPreferencesManager.getSharedPreferencesManager().clearCache(); // static caches outlive each test's app
        com.fenrevel.agenda.preference.SharedPreferencesManager.getSharedPreferencesManager().clearCache();
        Robolectric.setupContentProvider(DeviceProvider.class, "com.android.calendar");
        new LocalCalendarService(context, Agenda.constructUri(context)).insert(new UserCalendar.Builder()
                .databaseId("1").title("Work").provider(CalendarProvider.GOOGLE_14).build(), 0);
        PreferenceHelper.setProvider(context);
        launcher = new Launcher();

        first = Calendar.getInstance();
        first.set(Calendar.HOUR_OF_DAY, 0);
        first.set(Calendar.MINUTE, 0);
        first.set(Calendar.SECOND, 0);
        first.set(Calendar.MILLISECOND, 0);
        first.add(Calendar.DAY_OF_MONTH, 1);
        second = (Calendar) first.clone();
        second.add(Calendar.DAY_OF_MONTH, 1);
        addEvent("Dentist", first.getTimeInMillis() + 9 * HOUR);
        addEvent("Lunch", first.getTimeInMillis() + 12 * HOUR);
        addEvent("Gym", second.getTimeInMillis() + 18 * HOUR);
    }

    private void addEvent(String title, long begin) {
        ContentValues values = new ContentValues();
        values.put("calendar_id", 1);
        values.put("title", title);
        values.put("dtstart", begin);
        values.put("dtend", begin + HOUR);
        values.put("selfAttendeeStatus", 1);
        context.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), values);
    }

    /**
     * Places a widget that scrolls, in the given display type, and asks for its update as its
     * settings screen does.
     */
    private int placeScrolling(Class<? extends AppWidgetProvider> provider, String dateDisplay) throws Exception {
        int id = launcher.place(provider);
        SharedPreferences.Editor editor = SharedPreferencesManager.preferences(context, id).edit();
        editor.putBoolean("global_preferences", false);
        editor.putBoolean("use_scrolling", true);
        editor.putString("date_display", dateDisplay);
        editor.commit();
        Intent update = new Intent("com.fenrevel.agenda.ACTION_UPDATE_WIDGET");
        update.setPackage(context.getPackageName());
        update.putExtra("appWidgetId", id);
        update.putExtra("com.fenrevel.agenda.EXTRA_RELOAD_LAYOUT", true);
        context.sendBroadcast(update);
        shadowOf(Looper.getMainLooper()).idle();
        launcher.runServices();
        return id;
    }

    private static String day(Calendar c) {
        return String.valueOf(c.get(Calendar.DAY_OF_MONTH));
    }

    private static List<String> column(Cursor cursor, int index) {
        List<String> values = new ArrayList<String>();
        while (cursor.moveToNext())
            values.add(cursor.getString(index));
        cursor.close();
        return values;
    }

    @Test
    public void scrollingWidgetListsOneRowPerEventInEachDisplayType() throws Exception {
        // the widget around the list holds no rows of its own: each line below the toolbar's date is a list row
        List<String> rows = Launcher.lines(launcher.show(placeScrolling(AgendaWidget_4_3.class, "Date Row"), 320, 300));
        assertEquals(rows.toString(), 6, rows.size());
        assertTrue(rows.get(1), rows.get(1).contains(day(first)));
        assertTrue(rows.get(2), rows.get(2).startsWith("9:00") && rows.get(2).endsWith("Dentist"));
        assertTrue(rows.get(3), rows.get(3).startsWith("12:00") && rows.get(3).endsWith("Lunch"));
        assertTrue(rows.get(4), rows.get(4).contains(day(second)));
        assertTrue(rows.get(5), rows.get(5).startsWith("6:00") && rows.get(5).endsWith("Gym"));

        // inline: the date leads the first row of its day; the next row of that day is indented by it unseen
        rows = Launcher.lines(launcher.show(placeScrolling(AgendaWidget_4_3.class, "Inline Date"), 320, 300));
        assertEquals(rows.toString(), 4, rows.size());
        assertTrue(rows.get(1), rows.get(1).contains(day(first)) && rows.get(1).contains(", 9:00") && rows.get(1).endsWith("Dentist"));
        assertTrue(rows.get(2), rows.get(2).startsWith("12:00") && rows.get(2).endsWith("Lunch"));
        assertTrue(rows.get(3), rows.get(3).contains(day(second)) && rows.get(3).contains(", 6:00") && rows.get(3).endsWith("Gym"));

        // icon: the date in a block beside the first row of its day
        rows = Launcher.lines(launcher.show(placeScrolling(AgendaWidget_4_3.class, "Date Icon"), 320, 300));
        assertEquals(rows.toString(), 6, rows.size());
        assertTrue(rows.get(1), rows.get(1).contains(day(first)));
        assertTrue(rows.get(2), rows.get(2).startsWith("9:00") && rows.get(2).endsWith("Dentist"));
        assertTrue(rows.get(3), rows.get(3).startsWith("12:00") && rows.get(3).endsWith("Lunch"));
        assertTrue(rows.get(4), rows.get(4).contains(day(second)));
        assertTrue(rows.get(5), rows.get(5).startsWith("6:00") && rows.get(5).endsWith("Gym"));
    }

    @Test
    public void lockScreenWidgetShowsItsListWithoutToolbars() throws Exception {
        int id = launcher.place(AgendaWidgetLockScreen.class, AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
        List<String> rows = Launcher.lines(launcher.show(id, 320, 300));
        assertEquals(rows.toString(), 5, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains(day(first)));
        assertTrue(rows.get(1), rows.get(1).startsWith("9:00") && rows.get(1).endsWith("Dentist"));
        assertTrue(rows.get(2), rows.get(2).startsWith("12:00") && rows.get(2).endsWith("Lunch"));
        assertTrue(rows.get(3), rows.get(3).contains(day(second)));
        assertTrue(rows.get(4), rows.get(4).startsWith("6:00") && rows.get(4).endsWith("Gym"));
    }

    @Test
    public void providerAnswersAWidgetsRowsAndTheShortListForWatches() throws Exception {
        int id = placeScrolling(AgendaWidget_4_3.class, "Inline Date");
        Cursor rows = context.getContentResolver().query(Uri.parse("content://com.fenrevel.agenda.provider/data/" + id),
                ScrollingInlineDataProvider.PROJECTION_APPWIDGETS, null, null, null);
        assertEquals(Arrays.asList("Dentist", "Lunch", "Gym"),
                column(rows, ScrollingInlineDataProvider.DataProviderColumns.text.ordinal()));

        Cursor watch = context.getContentResolver().query(Uri.parse("content://com.fenrevel.agenda.provider/liveview/" + id),
                null, null, null, null);
        assertEquals(Arrays.asList(ScrollingInlineDataProvider.PROJECTION_LIVE_VIEW), Arrays.asList(watch.getColumnNames()));
        assertEquals(Arrays.asList("Dentist", "Lunch", "Gym"),
                column(watch, ScrollingInlineDataProvider.LiveViewColumns.DESCRIPTION.ordinal()));
    }

    /**
     * The update service sends the mapping only below API 11, where launchers scroll widgets
     * through their own API: the launcher's part is taken here by reading the broadcast and
     * querying the URI it names.
     */
    @Test
    public void launcherMappingNamesTheRowsUriAndItsColumnsAndCloseReleasesIt() throws Exception {
        int id = placeScrolling(AgendaWidget_4_3.class, "Date Row");
        new InlineWidgetListViewService(context, new Intent().putExtra("appWidgetId", id)).sendAPI1Mapping();
        AbstractWidgetListViewService.onClose(context, id, "content://com.fenrevel.agenda.provider/data/" + id);

        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        Intent start = sent.get(sent.size() - 2);
        assertEquals("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_START", start.getAction());
        assertEquals(id, start.getIntExtra("appWidgetId", 0));
        String uri = start.getStringExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI");
        assertEquals("content://com.fenrevel.agenda.provider/data/" + id, uri);
        int[] views = start.getIntArrayExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_IDS");
        int[] columns = start.getIntArrayExtra("mobi.intuitit.android.hpp.EXTRA_CURSOR_INDICES");
        int text = 0;
        while (views[text] != R.id.time_description)
            text++;
        List<String> shown = column(context.getContentResolver().query(Uri.parse(uri),
                start.getStringArrayExtra("mobi.intuitit.android.hpp.EXTRA_PROJECTION"), null, null, null), columns[text]);
        assertEquals(shown.toString(), 5, shown.size()); // two day headers and three events
        assertTrue(shown.get(1), shown.get(1).contains("Dentist"));

        Intent close = sent.get(sent.size() - 1);
        assertEquals("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_CLOSE", close.getAction());
        assertEquals(uri, close.getStringExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI"));
    }
}
