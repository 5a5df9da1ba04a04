/*
 * Robolectric test of the picker fragment hosted in an action-bar activity, using Phone's provider
 * with the "Work" calendar chosen. It adds a timed event and a two-day all-day event, registers a
 * receiver for the event broadcast, and taps the Holiday row. It then checks the broadcast row's
 * title, start and widget id, and that the host finishes. Rows are read and tapped with
 * AgendaActivityTest's helpers.
 */
package com.evvefen.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.evvefen.android.agenda.ContentObserverMap;
import com.evvefen.android.domain.DateRow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class AgendaPickerTest {

    /**
     * A caller's screen hosting the library's picker, as the README shows it.
     */
    public static class PickerHost extends SherlockFragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.Theme_Sherlock);
            super.onCreate(savedInstanceState);
            // Adding the fragment only on a first create keeps a recreated activity from stacking
            // a second fragment over the restored one.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, AgendaPickerFragment.getInstance()).commit();
            }
        }
    }

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ContentObserverMap.removeAll(context.getContentResolver()); // a static map outlives each test's app
        Phone.setUpCalendarProvider();
        Phone.chooseCalendar("Work");
    }

    /**
     * Every day of a trailing all-day event gets its row; a tap on the last one is picked.
     */
    @Test
    public void pickerBroadcastsTheTappedRowAndCloses() throws Exception {
        Calendar day = Phone.midnight(2);
        // Builds UTC midnight of the day two days ahead: clear() drops every field, then only the
        // local date's year, month and day are set.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        long begin = utc.getTimeInMillis(); // all-day events are stored from UTC midnight
        AgendaActivityTest.addEvent(context, "Review", Phone.midnight(1).getTimeInMillis() + 8 * AgendaActivityTest.HOUR);
        // The event spans 48 hours from UTC midnight, so it covers two days; with Review's day
        // that gives the three days counted below.
        Phone.addEvent(1, "Holiday", begin, begin + 2 * 24 * AgendaActivityTest.HOUR, 1);
        final List<Intent> received = new ArrayList<Intent>();
        // The receiver collects intents into a list on the main thread. It is registered before
        // the screen starts, so no broadcast sent while it runs is missed.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.evvefen.android.agenda.ACTION_BROADCAST_EVENT"));

        Intent intent = new Intent(context, PickerHost.class).putExtra("appWidgetId", 21);
        ActivityController<PickerHost> controller = Robolectric.buildActivity(PickerHost.class, intent).setup();
        ListView list = AgendaActivityTest.waitForRows(controller.get().findViewById(android.R.id.content));
        assertEquals(6, AgendaActivityTest.lines(list).size()); // three days, one row each
        AgendaActivityTest.tap(list, "Holiday");
        // Idling delivers the broadcast sent by the tap to the receiver before received is
        // checked.
        ShadowLooper.idleMainLooper();

        assertEquals(1, received.size());
        DateRow row = received.get(0).getParcelableExtra("com.evvefen.android.agenda.EXTRA_DATE_ROW");
        assertEquals("Holiday", row.description);
        // The picked row carries the event's stored start, UTC midnight, even though the tapped
        // row is the last day's.
        assertEquals(begin, row.date);
        assertEquals(21, received.get(0).getIntExtra("appWidgetId", 0));
        assertTrue(controller.get().isFinishing());
    }
}
