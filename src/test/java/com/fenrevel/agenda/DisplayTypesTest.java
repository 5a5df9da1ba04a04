/*
 * Three events are added before each test: two on the day that midnight(1) returns and one on the
 * day after. Each test places a widget with one date_display value through Phone.place, renders it
 * at a fixed size and reads its text lines or views. The grid tests click every cell and capture
 * the GridQuickActionActivity intent each one starts, keying its event titles by the day of its
 * beginTime. The layout-switch test drives UberButtonActivity's popup and checks that no switch
 * broadcast, preference or layout change follows.
 */
package com.fenrevel.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Phone.addEvent;
import static standin.Phone.midnight;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.fenrevel.agenda.activity.GridQuickActionActivity;
import com.fenrevel.agenda.activity.UberButtonActivity;
import com.fenrevel.agenda.widget.AgendaWidget_4_3;
import com.fenrevel.agenda.widget.AgendaWidget_4_4;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.Launcher;
import standin.Phone;

/**
 * The widget's display types (date_display): the same three events as a left-date icon, inline
 * and month-grid widget, and the layout switch that the free build refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayTypesTest {
    private static final long HOUR = 3600000L;
    /**
     * Formats millis as a date in the default time zone; it gives the map keys that tapDays builds
     * and the tests look up.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private Application context;
    private Launcher launcher;
    private Calendar first;
    private Calendar second;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Phone.setUpCalendarProvider();
        Phone.chooseCalendar("Work");
        launcher = new Launcher();

        first = midnight(1);
        // Cloned, so adding a day to second leaves first unchanged.
        second = (Calendar) first.clone();
        second.add(Calendar.DAY_OF_MONTH, 1);
        // Dentist at 9:00 and Lunch at 12:00 on the first day, Gym at 18:00 on the second, which
        // the widget shows as "6:00".
        addEvent("Dentist", first.getTimeInMillis() + 9 * HOUR);
        addEvent("Lunch", first.getTimeInMillis() + 12 * HOUR);
        addEvent("Gym", second.getTimeInMillis() + 18 * HOUR);
    }

    /**
     * The day number without padding, matched with contains.
     */
    private static String day(Calendar c) {
        return String.valueOf(c.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void iconWidgetShowsEachDaysDateInABlockBesideThatDaysEvents() throws Exception {
        int id = Phone.place(launcher, AgendaWidget_4_3.class, "date_display", "Date Icon");
        View view = launcher.show(id, 320, 300);
        List<String> lines = Launcher.lines(view);
        assertEquals(lines.toString(), 6, lines.size());
        assertTrue(lines.get(1), lines.get(1).contains(day(first)));
        assertTrue(lines.get(2), lines.get(2).startsWith("9:00") && lines.get(2).endsWith("Dentist"));
        assertTrue(lines.get(3), lines.get(3).startsWith("12:00") && lines.get(3).endsWith("Lunch"));
        assertTrue(lines.get(4), lines.get(4).contains(day(second)));
        assertTrue(lines.get(5), lines.get(5).startsWith("6:00") && lines.get(5).endsWith("Gym"));
        List<String> blocks = new ArrayList<String>();
        // Only visible icon_text views count, and their texts have to equal the two date lines:
        // one block per day.
        for (View v : Launcher.views(view, R.id.icon_text))
            if (v.getVisibility() == View.VISIBLE)
                blocks.add(((TextView) v).getText().toString());
        assertEquals(Arrays.asList(lines.get(1), lines.get(4)), blocks);
    }

    @Test
    public void inlineWidgetShowsEachEventsDateAndTimeInItsRow() throws Exception {
        int id = Phone.place(launcher, AgendaWidget_4_3.class, "date_display", "Inline Date");
        List<String> lines = Launcher.lines(launcher.show(id, 320, 300));
        // One line before the events, then one per event, with no separate date lines.
        assertEquals(lines.toString(), 4, lines.size());
        String[][] rows = { { day(first), "9:00", "Dentist" }, { day(first), "12:00", "Lunch" }, { day(second), "6:00", "Gym" } };
        for (int i = 0; i < rows.length; i++) {
            String line = lines.get(i + 1);
            // Each row holds its day number, then ", " before its time, and ends with the title.
            assertTrue(line, line.contains(rows[i][0]) && line.contains(", " + rows[i][1]) && line.endsWith(rows[i][2]));
        }
    }

    @Test
    public void gridWidgetHoldsEachDaysEventsAndItsMonthButtonsTurnTheMonth() throws Exception {
        int id = Phone.place(launcher, AgendaWidget_4_4.class, "date_display", "Grid");
        Calendar month = Calendar.getInstance();
        View view = launcher.show(id, 320, 400);
        assertEquals(monthName(month), text(view, R.id.current_month));
        // Cells of the current month, before any month button is clicked.
        Map<String, List<String>> days = tapDays(view);

        // down_month moves forward one month; month.add keeps the expected name in step.
        launcher.click(id, R.id.down_month);
        month.add(Calendar.MONTH, 1);
        view = launcher.show(id, 320, 400);
        assertEquals(monthName(month), text(view, R.id.current_month));
        // putAll lets the second month's entry for a date replace the first month's.
        days.putAll(tapDays(view));

        // both months together hold the two days whatever today is
        assertEquals(Arrays.asList("Dentist", "Lunch"), days.get(DAY.format(first.getTime())));
        assertEquals(Arrays.asList("Gym"), days.get(DAY.format(second.getTime())));
        Calendar third = (Calendar) second.clone();
        third.add(Calendar.DAY_OF_MONTH, 1);
        // The day after second has no events, so its list is empty; null would mean no cell for
        // that day was tapped.
        assertEquals(new ArrayList<String>(), days.get(DAY.format(third.getTime())));

        // up_month turns back to the month shown first.
        launcher.click(id, R.id.up_month);
        month.add(Calendar.MONTH, -1);
        assertEquals(monthName(month), text(launcher.show(id, 320, 400), R.id.current_month));
    }

    @Test
    public void newWidgetOnSharedGridSettingsShowsTheMonthInItsList() throws Exception {
        // Written to the shared settings before placing, so the new widget takes the grid display
        // from them.
        SharedPreferencesManager.globalPreferences(context).edit().putString("date_display", "Grid").commit();
        int id = launcher.place(AgendaWidget_4_4.class);
        View view = launcher.show(id, 320, 400);
        assertEquals(1, Launcher.views(view, R.id.current_month).size());
        assertEquals(monthName(Calendar.getInstance()), text(view, R.id.current_month));
        // The weekday names and the first event's day number are among the list's lines.
        assertTrue(Launcher.lines(view).containsAll(Arrays.asList("Sun", "Mon", "Sat", day(first))));
    }

    @Test
    public void switchingLayoutIsRefusedWithThePlusRequiredMessage() throws Exception {
        // Button 1 opens the UberButtonActivity popup (action "3"); button 2 is given action "7",
        // the switch that gets refused at the end of this test.
        int id = Phone.place(launcher, AgendaWidget_4_3.class, "date_display", "Date Row", "top_toolbar_button_1_click_action", "3",
                "top_toolbar_button_2_click_action", "7");
        launcher.click(id, R.id.toolbar_1_button_1);
        Intent buttons = shadowOf(context).getNextStartedActivity();
        assertEquals(UberButtonActivity.class.getName(), buttons.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(UberButtonActivity.class, buttons).setup().get();

        // The switch-layout row is found by its label among the popup's vertical rows, not by its
        // position.
        ViewGroup track = (ViewGroup) shadowOf(context).getLatestPopupWindow().getContentView()
                .findViewById(com.evvefen.android.agenda.R.id.quickaction_vertical_track);
        String label = context.getString(R.string.array_button_switch_layout);
        for (int i = 0; i < track.getChildCount(); i++)
            if (Launcher.lines(track.getChildAt(i)).contains(label))
                track.getChildAt(i).performClick();
        // Lets the click's work run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(context.getString(R.string.plus_required), ShadowToast.getTextOfLatestToast());
        for (Intent sent : shadowOf(context).getBroadcastIntents())
            assertFalse("com.fenrevel.agenda.action.ACTION_SWITCH_LAYOUT".equals(sent.getAction()));
        assertFalse(SharedPreferencesManager.preferences(context, id).contains("current_layout"));
        assertTrue(activity.isFinishing());

        // a toolbar button set to switch the layout is refused too, and the widget keeps its type
        launcher.click(id, R.id.toolbar_1_button_2);
        // The second toast comes from button 2, whose action is also refused.
        assertEquals(2, ShadowToast.shownToastCount());
        // The widget has no cell_background views, the views that the grid display has.
        assertTrue(Launcher.views(launcher.show(id, 320, 300), R.id.cell_background).isEmpty());
    }

    private static String monthName(Calendar c) {
        // The long month name in the default locale, compared with the current_month text.
        return DateUtils.getMonthString(c.get(Calendar.MONTH), DateUtils.LENGTH_LONG);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Taps every day of the grid and reads what the quick actions it opens are given: the day,
     * by its date, and the titles of its events.
     */
    private Map<String, List<String>> tapDays(View view) {
        Map<String, List<String>> days = new HashMap<String, List<String>>();
        for (View cell : Launcher.views(view, R.id.cell_background)) {
            cell.performClick();
            Intent intent = shadowOf(context).getNextStartedActivity();
            // getNextStartedActivity consumes the intent, so each cell sees only its own start.
            if (intent == null)
                continue; // a weekday name
            assertEquals(GridQuickActionActivity.class.getName(), intent.getComponent().getClassName());
            List<String> titles = new ArrayList<String>();
            ArrayList<DateRow> rows = intent.getParcelableArrayListExtra("com.evvefen.android.agenda.DATEROWS");
            // A null extra counts as a day without events and gives an empty list.
            for (int i = 0; rows != null && i < rows.size(); i++)
                titles.add(rows.get(i).description);
            // Without beginTime the key would be the date of epoch 0.
            days.put(DAY.format(intent.getLongExtra("beginTime", 0)), titles);
        }
        return days;
    }
}
