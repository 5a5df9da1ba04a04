/*
 * Checks the event list screen for one placed widget. setUp prepares the calendar provider through
 * Phone and chooses the "Home" calendar, then the test adds three events over two days and places
 * an AgendaWidget_4_2 through Launcher. It opens EventListActivity with that widget's id and turns
 * each adapter row into a line of text. It expects a date header before each day's events, with
 * events ordered by start time. It then taps a header and an event and checks what each one
 * starts.
 */
package com.fenrevel.agenda.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Phone.addEvent;
import static standin.Phone.midnight;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrevel.agenda.R;
import com.fenrevel.agenda.widget.AgendaWidget_4_2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import standin.Launcher;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class EventListTest {
    /**
     * Milliseconds in an hour, used for offsets from a day's midnight.
     */
    private static final long HOUR = 3600000L;
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Phone.setUpCalendarProvider();
        Phone.chooseCalendar("Home");
    }

    @Test
    public void eventListShowsTheWidgetsEventsUnderTheirDaysAndOpensATappedEvent() throws Exception {
        Calendar day = midnight(2);
        long first = day.getTimeInMillis();
        // Three days after the first, so the two dates get headers of their own and never share
        // one.
        day.add(Calendar.DAY_OF_MONTH, 3);
        long second = day.getTimeInMillis();
        addEvent(1, "Plumber", first + 8 * HOUR, first + 10 * HOUR);
        // Given only a start, Choir is expected below to last one hour, from 7:00 PM to 8:00 PM.
        addEvent("Choir", second + 19 * HOUR);
        // Added after Choir, yet expected under the first day right after Plumber, so rows follow
        // start time and not insertion order.
        addEvent("Dinner", first + 20 * HOUR);
        int id = new Launcher().place(AgendaWidget_4_2.class);

        Intent intent = new Intent(context, EventListActivity.class).putExtra("appWidgetId", id);
        EventListActivity activity = Robolectric.buildActivity(EventListActivity.class, intent).setup().get();
        ListView list = activity.getListView();
        ListAdapter rows = list.getAdapter();
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < rows.getCount(); i++) {
            lines.add(text(rows.getView(i, null, list)));
        }
        // Headers use weekday and date, so the expected lines come from the same DateUtils call
        // and not from fixed text that would depend on locale.
        int flags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE;
        assertEquals(List.of(DateUtils.formatDateTime(context, first, flags),
                "8:00 AM - 10:00 AM Plumber", "8:00 PM - 9:00 PM Dinner",
                DateUtils.formatDateTime(context, second, flags), "7:00 PM - 8:00 PM Choir"), lines);

        shadowOf(list).performItemClick(0); // a day header opens nothing
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Row 2 is Dinner, counting the header at 0 and Plumber at 1.
        shadowOf(list).performItemClick(2);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.evvefen.android.agenda.QUICK_ACTION", opened.getAction()); // the default event click
        // Only the start of the row extra is fixed: the text EVENT, then Dinner's start in
        // milliseconds, then a comma. What follows is left unchecked.
        assertTrue(opened.getStringExtra("com.evvefen.android.agenda.EXTRA_DATE_ROW").startsWith("EVENT," + (first + 20 * HOUR) + ","));
    }

    /**
     * Turns a row into one line. A bare TextView is a day header and gives its text. Any other
     * view is an event row, whose time and title views are joined by a space, for example "8:00 AM
     * - 10:00 AM Plumber".
     */
    private static String text(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        return text(view.findViewById(R.id.event_row_time)) + " " + text(view.findViewById(R.id.event_row_title));
    }
}
