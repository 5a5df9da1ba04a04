/*
 * Robolectric tests of the agenda screen, run against a calendar provider set up by Phone with the
 * "Work" calendar chosen. Helpers add hour-long events, pump the main looper until rows appear,
 * read the visible rows back as text, and tap a row by dispatching touch events. The tests check
 * how rows are grouped and ordered, and the view intent a tap starts. They also check that an
 * event inserted after a pause and resume reloads the list, and that the scroll position survives
 * a reload.
 */
package com.evvefen.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evvefen.android.agenda.ContentObserverMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class AgendaActivityTest {
    /**
     * Milliseconds in an hour; AgendaPickerTest reads it too.
     */
    static final long HOUR = 3600000L;
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ContentObserverMap.removeAll(context.getContentResolver()); // a static map outlives each test's app
        Phone.setUpCalendarProvider();
        Phone.chooseCalendar("Work");
    }

    /**
     * An event of an hour in calendar 1, stored with its allDay column, 0.
     */
    static long addEvent(Context context, String title, long begin) {
        // Callers use the returned long as the event's id, for example to match the end of the
        // events URI that a tap opens.
        return Phone.addEvent(1, title, begin, begin + HOUR, 0);
    }

    /**
     * Runs the main looper until the rows are loaded and the list has stopped paging (its loading
     * view is gone).
     */
    static ListView waitForRows(View root) throws InterruptedException {
        ListView list = root.findViewById(android.R.id.list);
        // Each of up to 500 rounds gives 20 ms of looper time plus a real 10 ms sleep, so
        // background loading gets wall time too. That allows at least 5 s before failing.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // All three must hold: an adapter is set, no paging footer is left, and at least one
            // row is laid out.
            if (list.getAdapter() != null && list.getFooterViewsCount() == 0 && list.getChildCount() > 0) {
                return list;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the agenda did not load");
    }

    /**
     * What the list shows, row by row: a shown day header, then the row's time and title.
     */
    static List<String> lines(ListView list) {
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.agendaactivity_row) == null) {
                continue; // the loading view
            }
            // One child can add two lines: its header when visible, then its time and title, for
            // example a date line followed by "9:00 Dentist".
            if (row.findViewById(R.id.agendaactivity_header).getVisibility() == View.VISIBLE) {
                lines.add(((TextView) row.findViewById(R.id.agendaactivity_header_text)).getText().toString());
            }
            if (row.findViewById(R.id.agendaactivity_row).getVisibility() == View.VISIBLE) {
                lines.add(((TextView) row.findViewById(R.id.agendaactivity_row_time)).getText() + " "
                        + ((TextView) row.findViewById(R.id.agendaactivity_row_title)).getText());
            }
        }
        return lines;
    }

    /**
     * A tap on the last row showing the title, as a finger gives it to the list.
     */
    static void tap(ListView list, String title) {
        // Searching from the bottom makes the last matching row win, which matters when one event
        // has a row on each of several days.
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.agendaactivity_row_title) != null && title.equals(((TextView) row.findViewById(R.id.agendaactivity_row_title)).getText().toString())) {
                View body = row.findViewById(R.id.agendaactivity_row);
                float x = list.getWidth() / 2f;
                // The touch point is the middle of the row body in list coordinates: the row's
                // offset in the list plus the body's offset in the row, so a visible header above
                // the body is not hit.
                float y = row.getTop() + body.getTop() + body.getHeight() / 2f;
                long now = SystemClock.uptimeMillis();
                list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                // A down and an up at the same point 50 ms apart reads as a tap, not a long press,
                // so the list runs its item click.
                list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
        }
        throw new AssertionError(title + " is not shown");
    }

    @Test
    public void agendaShowsTheWidgetsEventsUnderDayHeadersAndATapOpensOne() throws Exception {
        Calendar tomorrow = Phone.midnight(1);
        Calendar after = Phone.midnight(2);
        addEvent(context, "Dentist", tomorrow.getTimeInMillis() + 9 * HOUR);
        long lunch = addEvent(context, "Lunch", tomorrow.getTimeInMillis() + 12 * HOUR);
        addEvent(context, "Gym", after.getTimeInMillis() + 18 * HOUR);

        Intent intent = new Intent(context, AgendaActivity.class).putExtra("appWidgetId", 12);
        ActivityController<AgendaActivity> controller = Robolectric.buildActivity(AgendaActivity.class, intent).setup();
        ListView list = waitForRows(controller.get().findViewById(android.R.id.content));

        List<String> lines = lines(list);
        // Two day headers and three event rows: tomorrow's header, Dentist, Lunch, the next day's
        // header, then Gym.
        assertEquals(lines.toString(), 5, lines.size());
        assertTrue(lines.get(0), lines.get(0).contains(String.valueOf(tomorrow.get(Calendar.DAY_OF_MONTH))));
        assertTrue(lines.get(1), lines.get(1).startsWith("9:00") && lines.get(1).endsWith("Dentist"));
        assertTrue(lines.get(2), lines.get(2).startsWith("12:00") && lines.get(2).endsWith("Lunch"));
        assertTrue(lines.get(3), lines.get(3).contains(String.valueOf(after.get(Calendar.DAY_OF_MONTH))));
        // The 18:00 event shows as "6:00", so times are expected in 12-hour form.
        assertTrue(lines.get(4), lines.get(4).startsWith("6:00") && lines.get(4).endsWith("Gym"));

        tap(list, "Lunch");
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The opened URI ends with the id addEvent returned for Lunch, and beginTime carries that
        // event's start.
        assertEquals("content://com.android.calendar/events/" + lunch, opened.getDataString());
        assertEquals(tomorrow.getTimeInMillis() + 12 * HOUR, opened.getLongExtra("beginTime", 0));
    }

    @Test
    public void agendaReloadsWhenCalendarDataChangeAfterAPause() throws Exception {
        Calendar tomorrow = Phone.midnight(1);
        addEvent(context, "Dentist", tomorrow.getTimeInMillis() + 9 * HOUR);
        ActivityController<AgendaActivity> controller = Robolectric.buildActivity(AgendaActivity.class).setup();
        ListView list = waitForRows(controller.get().findViewById(android.R.id.content));
        // Pausing and resuming before the insert checks that the screen still picks up changes
        // after it comes back.
        controller.pause().resume();

        addEvent(context, "Call", tomorrow.getTimeInMillis() + 15 * HOUR);
        // Polls up to 300 rounds for the new title instead of waiting a fixed time, because the
        // reload does not finish within one idle.
        for (int i = 0; i < 300 && !lines(list).toString().contains("Call"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // Index 2 follows the header and Dentist: Call at 15:00 sorts after the 9:00 event.
        assertTrue(lines(list).toString(), lines(list).get(2).endsWith("Call"));
    }

    @Test
    public void agendaKeepsTheUsersPlaceAfterAPause() throws Exception {
        for (int day = 1; day <= 20; day++) {
            addEvent(context, "Event " + day, Phone.midnight(day).getTimeInMillis() + 9 * HOUR);
        }
        ActivityController<AgendaActivity> controller = Robolectric.buildActivity(AgendaActivity.class).setup();
        ListView list = (ListView) controller.get().findViewById(android.R.id.list);
        for (int i = 0; i < 300 && list.getChildCount() == 0; i++) { // longer than the screen: it pages no further yet
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // Jumps straight to row 12; the idle that follows lets layout settle before the position
        // is read.
        list.setSelection(12);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(12, list.getFirstVisiblePosition());
        // The adapter object marks the reload: a different adapter means the list was filled
        // again.
        Object shown = list.getAdapter();

        controller.pause().resume(); // the list loads again
        for (int i = 0; i < 300 && list.getAdapter() == shown; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // An extra second of looper time lets any restore of the position run before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(list.getAdapter() != shown);
        assertEquals(12, list.getFirstVisiblePosition());
    }
}
