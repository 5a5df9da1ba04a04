/*
 * Checks the rendered rows of a placed non-scrolling AgendaWidget_4_2 under Robolectric: the
 * layout of day headers and events, that a refresh keeps it, that an event over several days
 * repeats on each day, and the single message row of a widget with no events. assertAgenda holds
 * the six-line layout the first test checks twice. assertNoEventsRow sets up each provider class
 * under its authority and queries its data URI for the widget.
 */
package com.fenrevel.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.Phone.addEvent;
import static standin.Phone.midnight;

import android.content.ContentProvider;
import android.database.Cursor;
import android.net.Uri;

import com.fenrevel.agenda.provider.ScrollingInlineDataProvider;
import com.fenrevel.agenda.widget.AgendaWidget_4_2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;

import standin.Launcher;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Milliseconds in an hour.
     */
    private static final long HOUR = 3600000L;
    private Launcher launcher;

    @Before
    public void setUp() {
        Phone.setUpCalendarProvider();
        Phone.chooseCalendar("Work");
        launcher = new Launcher();
    }

    /**
     * The rows after the toolbar's date: a day header, then that day's events.
     */
    private static void assertAgenda(List<String> lines, int firstDay, int secondDay) {
        // Six lines: the toolbar's date, first day's header, Dentist, Lunch, second day's header,
        // Gym; Gym's 18:00 is expected as "6:00".
        assertEquals(lines.toString(), 6, lines.size());
        assertTrue(lines.get(1), lines.get(1).contains(String.valueOf(firstDay)));
        assertTrue(lines.get(2), lines.get(2).startsWith("9:00") && lines.get(2).endsWith("Dentist"));
        assertTrue(lines.get(3), lines.get(3).startsWith("12:00") && lines.get(3).endsWith("Lunch"));
        assertTrue(lines.get(4), lines.get(4).contains(String.valueOf(secondDay)));
        assertTrue(lines.get(5), lines.get(5).startsWith("6:00") && lines.get(5).endsWith("Gym"));
    }

    @Test
    public void placedWidgetShowsDayHeadersAndEventsAndStillDoesAfterRefresh() throws Exception {
        Calendar day = midnight(1);
        // The first day's start is kept before day is moved on, since Calendar.add changes day
        // itself.
        long tomorrow = day.getTimeInMillis();
        int firstDay = day.get(Calendar.DAY_OF_MONTH);
        day.add(Calendar.DAY_OF_MONTH, 1);
        int secondDay = day.get(Calendar.DAY_OF_MONTH);
        addEvent("Dentist", tomorrow + 9 * HOUR);
        addEvent("Lunch", tomorrow + 12 * HOUR);
        addEvent("Gym", day.getTimeInMillis() + 18 * HOUR);

        int id = launcher.place(AgendaWidget_4_2.class);
        // The same six lines are required at a height of 200 and, after the refresh button, at
        // 400.
        assertAgenda(Launcher.lines(launcher.show(id, 320, 200)), firstDay, secondDay);

        launcher.click(id, R.id.toolbar_1_button_3);
        assertAgenda(Launcher.lines(launcher.show(id, 320, 400)), firstDay, secondDay);
    }

    @Test
    public void eventOverSeveralDaysShownOnEachDayGoesOnAfterTheLastEvent() throws Exception {
        // The trip runs from 9:00 on the first day to 10:00 on the third, so it touches three
        // days.
        Phone.addEvent(1, "Trip", midnight(1).getTimeInMillis() + 9 * HOUR, midnight(3).getTimeInMillis() + 10 * HOUR);

        int id = Phone.place(launcher, AgendaWidget_4_2.class, "show_multiday_for_each_day", true);

        List<String> lines = Launcher.lines(launcher.show(id, 320, 400));
        assertEquals(lines.toString(), 7, lines.size()); // a header and the trip on each of its three days
        for (int i = 0; i < 3; i++) {
            assertTrue(lines.get(1 + 2 * i), lines.get(1 + 2 * i).contains(String.valueOf(midnight(1 + i).get(Calendar.DAY_OF_MONTH))));
            assertTrue(lines.get(2 + 2 * i), lines.get(2 + 2 * i).endsWith("Trip"));
        }
    }

    @Test
    public void widgetWithoutEventsSaysSo() throws Exception {
        int id = launcher.place(AgendaWidget_4_2.class);
        List<String> lines = Launcher.lines(launcher.show(id, 320, 200));
        // The message is the last line, after the toolbar.
        assertEquals("No events or no calendars selected", lines.get(lines.size() - 1));

        // the older row provider and the plus and gold builds' copies answer that one row too
        assertNoEventsRow(com.fenrevel.agenda.plus.provider.ScrollingInlineDataProvider.class, "com.fenrevel.agenda.plus.provider", id);
        assertNoEventsRow(com.fenrevel.agenda.gold.provider.ScrollingInlineDataProvider.class, "com.fenrevel.agenda.gold.provider", id);
        assertNoEventsRow(com.fenrevel.agenda.ScrollingInlineDataProvider.class, "com.fenrevel.agenda.provider", id);
    }

    private static void assertNoEventsRow(Class<? extends ContentProvider> provider, String authority, int id) {
        // The static ctx field outlives each test's application, so it is cleared before the
        // provider is set up again.
        ReflectionHelpers.setStaticField(provider, "ctx", null);
        Robolectric.setupContentProvider(provider, authority);
        Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://" + authority + "/data/" + id),
                ScrollingInlineDataProvider.PROJECTION_APPWIDGETS, null, null, null);
        // The provider's name is the message, so a failure tells which of the three copies gave
        // the wrong row count.
        assertEquals(provider.getName(), 1, rows.getCount());
        rows.moveToFirst();
        assertEquals("No events or no calendars selected", rows.getString(ScrollingInlineDataProvider.DataProviderColumns.text.ordinal()));
        rows.close();
    }
}
