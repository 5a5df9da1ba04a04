/*
 * Checks, under Robolectric, how scrolling agenda widgets render and answer queries, using three
 * fixed events: two on the day given by midnight(1) and one on the day after it. setUp writes the
 * calendar data before each test, and placeScrolling turns scrolling on with a chosen date display
 * and places the widget. Each test then reads the launcher's rendered lines, a provider cursor, or
 * the broadcasts sent. Rows are matched by day number, prefix and suffix rather than whole
 * strings, so the header's format around the day number is not pinned down.
 */
package com.fenrevel.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Phone.addEvent;
import static standin.Phone.midnight;

import android.app.Application;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.fenrevel.agenda.provider.ScrollingInlineDataProvider;
import com.fenrevel.agenda.scrolling.AbstractWidgetListViewService;
import com.fenrevel.agenda.scrolling.impl.InlineWidgetListViewService;
import com.fenrevel.agenda.widget.AgendaWidgetLockScreen;
import com.fenrevel.agenda.widget.AgendaWidget_4_3;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import standin.Launcher;
import standin.Phone;

/**
 * Widgets that scroll: their rows come from the data provider through the RemoteViewsService in
 * each display type, on the home screen and on the lock screen, and reach launchers with their own
 * scrolling API through the mapping broadcast; the provider also answers the short list for
 * watches.
 */
@RunWith(RobolectricTestRunner.class)
public class ScrollingWidgetsTest {
    /**
     * Milliseconds in an hour (60 × 60 × 1000); events are placed as offsets from a day's
     * midnight, so first + 9 * HOUR is the 9:00 Dentist row.
     */
    private static final long HOUR = 3600000L;
    private Application context;
    private Launcher launcher;
    /**
     * first and second are the starts of two consecutive days, shared by setUp and every test for
     * building events and matching day headers.
     */
    private Calendar first;
    private Calendar second;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The calendar provider is set up and a calendar chosen before any of the events below are
        // added.
        Phone.setUpCalendarProvider();
        Phone.chooseCalendar("Work");
        launcher = new Launcher();

        first = midnight(1);
        // Calendar.add changes the object it is called on, so second must be a clone; adding to
        // first itself would move both days onto the same date.
        second = (Calendar) first.clone();
        second.add(Calendar.DAY_OF_MONTH, 1);
        // Dentist at 9:00 and Lunch at 12:00 fall on first, and Gym at 18:00 on second; the tests
        // expect Gym's row to start with "6:00", its 18:00 in twelve-hour form.
        addEvent("Dentist", first.getTimeInMillis() + 9 * HOUR);
        addEvent("Lunch", first.getTimeInMillis() + 12 * HOUR);
        addEvent("Gym", second.getTimeInMillis() + 18 * HOUR);
    }

    /**
     * Places a widget that scrolls, in the given display type, and asks for its update as its
     * settings screen does.
     */
    private int placeScrolling(Class<? extends AppWidgetProvider> provider, String dateDisplay) throws Exception {
        // Passes the settings as key and value pairs, use_scrolling true and date_display the
        // given name, and returns the placed widget's id.
        return Phone.place(launcher, provider, "use_scrolling", true, "date_display", dateDisplay);
    }

    private static String day(Calendar c) {
        // Only the day of the month as plain digits, so a header can be matched with contains
        // whatever text surrounds the number.
        return String.valueOf(c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Reads one column from every row; moveToNext starts from before the first row, so an empty
     * cursor gives an empty list. The cursor is closed here, so the caller must not read it again.
     */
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
        // Six lines: the toolbar's date, then first's header, Dentist, Lunch, second's header and
        // Gym.
        assertEquals(rows.toString(), 6, rows.size());
        assertTrue(rows.get(1), rows.get(1).contains(day(first)));
        assertTrue(rows.get(2), rows.get(2).startsWith("9:00") && rows.get(2).endsWith("Dentist"));
        assertTrue(rows.get(3), rows.get(3).startsWith("12:00") && rows.get(3).endsWith("Lunch"));
        assertTrue(rows.get(4), rows.get(4).contains(day(second)));
        assertTrue(rows.get(5), rows.get(5).startsWith("6:00") && rows.get(5).endsWith("Gym"));

        // inline: the date leads the first row of its day; the next row of that day is indented by it unseen
        rows = Launcher.lines(launcher.show(placeScrolling(AgendaWidget_4_3.class, "Inline Date"), 320, 300));
        // Only four lines, because each day's header is folded into its first event row: the
        // toolbar, Dentist with first's date, Lunch, and Gym with second's date.
        assertEquals(rows.toString(), 4, rows.size());
        assertTrue(rows.get(1), rows.get(1).contains(day(first)) && rows.get(1).contains(", 9:00") && rows.get(1).endsWith("Dentist"));
        assertTrue(rows.get(2), rows.get(2).startsWith("12:00") && rows.get(2).endsWith("Lunch"));
        assertTrue(rows.get(3), rows.get(3).contains(day(second)) && rows.get(3).contains(", 6:00") && rows.get(3).endsWith("Gym"));

        // icon: the date in a block beside the first row of its day
        rows = Launcher.lines(launcher.show(placeScrolling(AgendaWidget_4_3.class, "Date Icon"), 320, 300));
        // The date block is read as a line of its own, so the icon display gives the same six
        // lines as the date row display.
        assertEquals(rows.toString(), 6, rows.size());
        assertTrue(rows.get(1), rows.get(1).contains(day(first)));
        assertTrue(rows.get(2), rows.get(2).startsWith("9:00") && rows.get(2).endsWith("Dentist"));
        assertTrue(rows.get(3), rows.get(3).startsWith("12:00") && rows.get(3).endsWith("Lunch"));
        assertTrue(rows.get(4), rows.get(4).contains(day(second)));
        assertTrue(rows.get(5), rows.get(5).startsWith("6:00") && rows.get(5).endsWith("Gym"));
    }

    @Test
    public void eventOverSeveralDaysShownOnEachDayGoesOnAfterTheLastEvent() throws Exception {
        Calendar fourth = midnight(4);
        // The trip runs from 20:00 on second to 10:00 on fourth, so it covers the days second,
        // midnight(3) and fourth.
        addEvent(1, "Trip", second.getTimeInMillis() + 20 * HOUR, fourth.getTimeInMillis() + 10 * HOUR);

        List<String> rows = Launcher.lines(launcher.show(Phone.place(launcher, AgendaWidget_4_3.class, "use_scrolling", true, "show_multiday_for_each_day", true), 320, 400));

        // Eleven lines: toolbar, first's header, Dentist, Lunch, second's header, Gym at 18:00,
        // Trip at 20:00, then the headers of the third and fourth days, each followed by Trip.
        assertEquals(rows.toString(), 11, rows.size());
        assertTrue(rows.get(7), rows.get(7).contains(day(midnight(3))));
        assertTrue(rows.get(8), rows.get(8).endsWith("Trip"));
        assertTrue(rows.get(9), rows.get(9).contains(day(fourth)));
        assertTrue(rows.get(10), rows.get(10).endsWith("Trip"));
    }

    @Test
    public void headerOfADayHeldOnlyByAnEventOverSeveralDaysAddsOnThatDay() throws Exception {
        Calendar third = midnight(3);
        addEvent(1, "Trip", second.getTimeInMillis() + 20 * HOUR, midnight(4).getTimeInMillis() + 10 * HOUR);
        addEvent("Review", midnight(6).getTimeInMillis() + 15 * HOUR);
        int id = Phone.place(launcher, AgendaWidget_4_3.class, "use_scrolling", true,
                "show_multiday_for_each_day", true, "header_row_click_action", "add_event");
        List<String> rows = Launcher.lines(launcher.show(id, 320, 600));
        assertTrue(rows.get(7), rows.get(7).contains(day(third)));

        // The widget is shown again so that the click lands on a fresh rendering of the same rows.
        launcher.click(launcher.show(id, 320, 600), rows.get(7));

        // The add intent arrives as a URI string in an extra, so it is parsed back with the intent
        // scheme before its extras are read.
        Intent add = Intent.parseUri(shadowOf(context).getNextStartedActivity()
                .getStringExtra("com.fenrevel.agenda.extra.EXTRA_ADD_DATA"), Intent.URI_INTENT_SCHEME);
        long begin = add.getLongExtra("beginTime", 0);
        // begin must fall inside the third day, so the header's own day is used, not the day the
        // trip starts.
        assertTrue(rows.toString() + begin, begin >= third.getTimeInMillis() && begin < midnight(4).getTimeInMillis());
    }

    @Test
    public void lockScreenWidgetShowsItsListWithoutToolbars() throws Exception {
        // Placed in the keyguard category, the one the lock-screen widget is shown in.
        int id = launcher.place(AgendaWidgetLockScreen.class, AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
        List<String> rows = Launcher.lines(launcher.show(id, 320, 300));
        // Five lines with no toolbar date line, so the first day's header is at index 0 and not 1.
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
        // The data URI ends in the widget's id, and the provider's own projection is used so the
        // enum ordinal below picks the text column.
        Cursor rows = context.getContentResolver().query(Uri.parse("content://com.fenrevel.agenda.provider/data/" + id),
                ScrollingInlineDataProvider.PROJECTION_APPWIDGETS, null, null, null);
        // Exactly the three titles in order: with the inline display no row is a separate day
        // header.
        assertEquals(Arrays.asList("Dentist", "Lunch", "Gym"),
                column(rows, ScrollingInlineDataProvider.DataProviderColumns.text.ordinal()));

        // The watch list is asked for with a null projection, and the next assert requires its
        // columns to be exactly PROJECTION_LIVE_VIEW.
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
        // The service is built with an appWidgetId extra naming the widget whose mapping it sends.
        new InlineWidgetListViewService(context, new Intent().putExtra("appWidgetId", id)).sendAPI1Mapping();
        // onClose is called after the mapping, so the start broadcast is the second to last sent
        // and the close broadcast the last.
        AbstractWidgetListViewService.onClose(context, id, "content://com.fenrevel.agenda.provider/data/" + id);

        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        Intent start = sent.get(sent.size() - 2);
        assertEquals("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_START", start.getAction());
        assertEquals(id, start.getIntExtra("appWidgetId", 0));
        String uri = start.getStringExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI");
        assertEquals("content://com.fenrevel.agenda.provider/data/" + id, uri);
        int[] views = start.getIntArrayExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_IDS");
        int[] columns = start.getIntArrayExtra("mobi.intuitit.android.hpp.EXTRA_CURSOR_INDICES");
        // Finds the position of the time_description view in the view ids; the same position in
        // the cursor indices gives the column the launcher would bind to that view. The loop
        // expects the id to be present.
        int text = 0;
        while (views[text] != R.id.time_description)
            text++;
        List<String> shown = column(context.getContentResolver().query(Uri.parse(uri),
                start.getStringArrayExtra("mobi.intuitit.android.hpp.EXTRA_PROJECTION"), null, null, null), columns[text]);
        // Five rows here against three in the inline test, because the date row display gives each
        // day a header row of its own.
        assertEquals(shown.toString(), 5, shown.size()); // two day headers and three events
        assertTrue(shown.get(1), shown.get(1).contains("Dentist"));

        Intent close = sent.get(sent.size() - 1);
        assertEquals("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_CLOSE", close.getAction());
        assertEquals(uri, close.getStringExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI"));
    }
}
