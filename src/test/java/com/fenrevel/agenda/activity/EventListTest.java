package com.fenrevel.agenda.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvefen.android.agenda.Agenda;
import com.evvefen.android.agenda.LocalCalendarService;
import com.evvefen.android.preference.PreferenceHelper;
import com.evvefen.android.provider.calendar.CalendarProvider;
import com.evvefen.android.provider.calendar.model.UserCalendar;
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

import standin.DeviceProvider;
import standin.Launcher;

@RunWith(RobolectricTestRunner.class)
public class EventListTest {
    private static final long HOUR = 3600000L;
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        com.evvefen.android.preference.SharedPreferencesManager.getSharedPreferencesManager().clearCache();
        com.fenrevel.agenda.preference.SharedPreferencesManager.getSharedPreferencesManager().clearCache();
        Robolectric.setupContentProvider(DeviceProvider.class, "com.android.calendar");
        new LocalCalendarService(context, Agenda.constructUri(context)).insert(new UserCalendar.Builder()
                .databaseId("1").title("Home").provider(CalendarProvider.GOOGLE_14).build(), 0);
        PreferenceHelper.setProvider(context);
    }

    private void addEvent(String title, long begin, long hours) {
        ContentValues values = new ContentValues();
        values.put("calendar_id", 1);
        values.put("title", title);
        values.put("dtstart", begin);
        values.put("dtend", begin + hours * HOUR);
        values.put("selfAttendeeStatus", 1);
        context.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), values);
    }

    @Test
    public void eventListShowsTheWidgetsEventsUnderTheirDaysAndOpensATappedEvent() throws Exception {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, 2);
        long first = day.getTimeInMillis();
        day.add(Calendar.DAY_OF_MONTH, 3);
        long second = day.getTimeInMillis();
        addEvent("Plumber", first + 8 * HOUR, 2);
        addEvent("Choir", second + 19 * HOUR, 1);
        addEvent("Dinner", first + 20 * HOUR, 1);
        int id = new Launcher().place(AgendaWidget_4_2.class);

        Intent intent = new Intent(context, EventListActivity.class).putExtra("appWidgetId", id);
        EventListActivity activity = Robolectric.buildActivity(EventListActivity.class, intent).setup().get();
        ListView list = activity.getListView();
        ListAdapter rows = list.getAdapter();
        List<String> lines = new ArrayList<String>();
        for (int i = 0; i < rows.getCount(); i++) {
            lines.add(text(rows.getView(i, null, list)));
        }
        int flags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE;
        assertEquals(List.of(DateUtils.formatDateTime(context, first, flags),
                "8:00 AM - 10:00 AM Plumber", "8:00 PM - 9:00 PM Dinner",
                DateUtils.formatDateTime(context, second, flags), "7:00 PM - 8:00 PM Choir"), lines);

        shadowOf(list).performItemClick(0); // a day header opens nothing
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(list).performItemClick(2);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.evvefen.android.agenda.QUICK_ACTION", opened.getAction()); // the default event click
        assertTrue(opened.getStringExtra("com.evvefen.android.agenda.EXTRA_DATE_ROW").startsWith("EVENT," + (first + 20 * HOUR) + ","));
    }

    private static String text(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        return text(view.findViewById(R.id.event_row_time)) + " " + text(view.findViewById(R.id.event_row_title));
    }
}
