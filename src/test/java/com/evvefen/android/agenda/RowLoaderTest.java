/*
 * Robolectric tests of RowLoader and the Event row type under the New York time zone, which is
 * restored after each test. The loader tests fill Phone's provider and register calendar 1 through
 * LocalCalendarService. They then call getRows with 20 and the events filter, and check which
 * calendars feed in and in what order. The other tests build Event objects directly to check that
 * flattening round-trips and how duration types are derived.
 */
package com.evvefen.android.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.Phone.addEvent;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvefen.android.agenda.model.RowFilter;
import com.evvefen.android.agenda.model.SortFlags;
import com.evvefen.android.agenda.util.AgendaCommonHelpers;
import com.evvefen.android.domain.DateRow;
import com.evvefen.android.domain.DurationType;
import com.evvefen.android.preference.PreferenceHelper;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.evvefen.android.provider.calendar.CalendarProvider;
import com.evvefen.android.provider.calendar.model.Event;
import com.evvefen.android.provider.calendar.model.UserCalendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.TimeZone;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class RowLoaderTest {
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;
    private static final int WIDGET_ID = 7;

    private Context context;
    /**
     * Captured at construction, before setUp changes the default, so tearDown can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        context = RuntimeEnvironment.getApplication();
        Phone.setUpCalendarProvider();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void rowsComeFromTheWidgetsSelectedCalendarInTimeOrder() {
        // Whole days since the epoch plus one, times a day, gives the next UTC midnight: at 1.5
        // days in, (1 + 1) * DAY gives 2 days.
        long tomorrow = (System.currentTimeMillis() / DAY + 1) * DAY; // UTC midnight
        // Subtracting the zone's offset turns UTC midnight into local midnight; New York's offset
        // is negative, so this adds 4 or 5 hours.
        long localTomorrow = tomorrow - TimeZone.getDefault().getOffset(tomorrow);
        addEvent(1, "Dentist", localTomorrow + 10 * HOUR, localTomorrow + 11 * HOUR, 0);
        addEvent(2, "Other calendar", localTomorrow + 9 * HOUR, localTomorrow + 10 * HOUR, 0);
        // The all-day event gets UTC midnight bounds, unlike the timed ones, which are built from
        // local midnight.
        addEvent(1, "Holiday", tomorrow, tomorrow + DAY, 1);
        addEvent(1, "Lunch", localTomorrow + DAY + 12 * HOUR, localTomorrow + DAY + 13 * HOUR, 0);

        new LocalCalendarService(context, Agenda.constructUri(context)).insert(new UserCalendar.Builder()
                .databaseId("1").title("Work").provider(CalendarProvider.GOOGLE_14).widgetId(WIDGET_ID).build(), WIDGET_ID);
        SharedPreferences widgetPrefs = SharedPreferencesManager.preferences(context, WIDGET_ID);
        // With this flag on, the check below expects no row from calendar 2, the one calendar not
        // registered here.
        widgetPrefs.edit().putBoolean(context.getString(R.string.independent_calendars_uri), true).commit();
        PreferenceHelper.setProvider(context);

        List<DateRow> rows = new RowLoader(context, widgetPrefs, WIDGET_ID).getRows(20, null,
                EnumSet.of(RowFilter.SHOW_EVENTS), EnumSet.noneOf(SortFlags.class));

        List<String> titles = new ArrayList<String>();
        for (DateRow row : rows)
            titles.add(row.description);
        // The all-day Holiday comes first, then the 10:00 Dentist, then the next day's Lunch.
        assertEquals("[Holiday, Dentist, Lunch]", titles.toString());
        Event holiday = (Event) rows.get(0);
        assertTrue(holiday.allDay);
        assertEquals(DurationType.ALL_DAY_DURATION_ONE, holiday.durationType);
        assertEquals(DurationType.STANDARD, ((Event) rows.get(1)).durationType);
    }

    @Test
    public void firstLoadAfterInstallFindsTheCalendarProvider() {
        // Unlike the first test, this start is UTC-based with no local shift: Dentist at 14:00 UTC
        // is still tomorrow morning in New York.
        long tomorrow = (System.currentTimeMillis() / DAY + 1) * DAY;
        addEvent(1, "Dentist", tomorrow + 14 * HOUR, tomorrow + 15 * HOUR, 0);
        // The calendar is registered under 0 rather than widget 7, and no independent flag is set,
        // yet one row is still expected.
        new LocalCalendarService(context, Agenda.constructUri(context)).insert(new UserCalendar.Builder()
                .databaseId("1").title("Work").provider(CalendarProvider.GOOGLE_14).build(), 0);

        // no provider chosen yet: the first load picks the available ones
        List<DateRow> rows = new RowLoader(context, SharedPreferencesManager.preferences(context, WIDGET_ID), WIDGET_ID)
                .getRows(20, null, EnumSet.of(RowFilter.SHOW_EVENTS), EnumSet.noneOf(SortFlags.class));
        assertEquals(1, rows.size());
        assertEquals("Dentist", rows.get(0).description);
    }

    @Test
    public void eventSurvivesFlattenAndUnflatten() {
        Event event = new Event("Dentist", 1000L, 2000L, 0, 42, CalendarProvider.GOOGLE_14);
        // A string round trip must keep the subtype, id, start, end and provider.
        DateRow back = AgendaCommonHelpers.unflattenRow(event.flattenToString());
        assertTrue(back instanceof Event);
        assertEquals(42, back.id);
        assertEquals(1000L, back.date);
        assertEquals(2000L, ((Event) back).endDate);
        assertEquals(CalendarProvider.GOOGLE_14, ((Event) back).provider);
    }

    @Test
    public void multiDayEventsAreTyped() {
        // 20000 whole days after the epoch, which is a UTC midnight.
        long midnight = 20000 * DAY;
        Event allDays = new Event("Trip", midnight, midnight + 3 * DAY, 0, 1, 1, null, null, 0, 2,
                CalendarProvider.GOOGLE_14, com.evvefen.android.domain.SyncType.GOOGLE);
        Event overnight = new Event("Shift", midnight + 20 * HOUR, midnight + 30 * HOUR, 0, 2, 0, null, null, 0, 1,
                CalendarProvider.GOOGLE_14, com.evvefen.android.domain.SyncType.GOOGLE);
        assertEquals(DurationType.ALL_DAY_DURATION_MULTI, allDays.durationType);
        // The all-day event spans three whole days from midnight. The other runs from 20:00 to
        // 06:00 the next day, crossing midnight with different clock times.
        assertEquals(DurationType.DURATION_MULTI_DIFF_TIME, overnight.durationType);
        assertTrue(allDays.isMultiDay() && overnight.isMultiDay());
    }
}
