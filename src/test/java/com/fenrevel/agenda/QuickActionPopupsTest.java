/*
 * Each test places a widget whose toolbar button, header row or grid cell starts an activity,
 * builds that activity from the started intent, then reads or clicks the rows of the latest popup
 * window. popupRows lists the horizontal track before the vertical one, so the row indexes given
 * to choose count across both. choose clicks a row, idles the main looper, requires the activity
 * to be finishing and returns the next started intent. The tests then compare that intent's
 * action, extras and component, or render the widget again after Launcher.runServices.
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
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;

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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import standin.Launcher;
import standin.Phone;

/**
 * The quick-action popups: the widget's uber button and a grid day's actions, each opened from the
 * PendingIntent that a placed widget holds.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickActionPopupsTest {
    private static final long HOUR = 3600000L;
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private Application context;
    private Launcher launcher;
    private Calendar day;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Phone.setUpCalendarProvider();
        Phone.chooseCalendar("Work");
        launcher = new Launcher();
        // The day under test, at midnight, for the added events and the grid cell tests.
        day = midnight(1);
    }

    /**
     * The rows of the popup that the activity shows: the strip of icons, then the list.
     */
    private static List<View> popupRows() {
        // Reads the application shadow's latest popup window, so it must be called after an
        // activity has shown one.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        List<View> rows = new ArrayList<View>();
        for (int track : new int[] { com.evvefen.android.agenda.R.id.quickaction_horizontal_track,
                com.evvefen.android.agenda.R.id.quickaction_vertical_track }) {
            ViewGroup group = (ViewGroup) popup.findViewById(track);
            for (int i = 0; i < group.getChildCount(); i++)
                rows.add(group.getChildAt(i));
        }
        return rows;
    }

    private static List<String> titles() {
        List<String> titles = new ArrayList<String>();
        for (View row : popupRows())
            titles.add(Launcher.lines(row).isEmpty() ? "" : Launcher.lines(row).get(0));
        return titles;
    }

    /**
     * Opens the popup with the intent that the widget started, chooses the row at the given place
     * and answers the activity that the choice started, if any.
     */
    private Intent choose(Class<? extends Activity> popup, Intent started, int row) throws Exception {
        // A new activity is built on every call, so one started intent can be chosen from several
        // times.
        Activity activity = Robolectric.buildActivity(popup, started).setup().get();
        popupRows().get(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // null when the choice starts no activity.
        return shadowOf(context).getNextStartedActivity();
    }

    private Intent touch(int appWidgetId, int viewId) throws Exception {
        launcher.click(appWidgetId, viewId);
        return shadowOf(context).getNextStartedActivity();
    }

    @Test
    public void uberButtonListsTheWidgetsRowsAndItsRefreshRowRefreshesTheWidget() throws Exception {
        // Toolbar button 2 set to action "3" opens the uber button popup.
        int id = Phone.place(launcher, AgendaWidget_4_3.class, "date_display", "Date Row", "top_toolbar_button_2_click_action", "3");
        Intent uber = touch(id, R.id.toolbar_1_button_2);
        assertEquals(UberButtonActivity.class.getName(), uber.getComponent().getClassName());
        Robolectric.buildActivity(UberButtonActivity.class, uber).setup();
        // The row order fixes the indexes used below: 0 refresh, 1 settings, 2 add in Google, 3
        // past-events toggle, 4 switch layout, 5 show calendar.
        assertEquals(Arrays.asList("Refresh widget", "Settings", "Google", "Show or hide today's past events",
                "Switch layout", "Show calendar"), titles());

        // Added after the widget was first rendered, so only a refresh can show it.
        addEvent("Plumber", day.getTimeInMillis() + 10 * HOUR);
        Thread.sleep(2100); // the update service drops a refresh asked for within 2 s of the last
        choose(UberButtonActivity.class, uber, 0);
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        // The refresh is the last broadcast and carries this widget's id.
        Intent refresh = sent.get(sent.size() - 1);
        assertEquals("com.fenrevel.agenda.ACTION_UPDATE_WIDGET", refresh.getAction());
        assertEquals(id, refresh.getIntExtra("appWidgetId", 0));
        // Runs the update that the broadcast started; only then does the re-rendered widget show
        // "Plumber".
        launcher.runServices();
        assertTrue(Launcher.lines(launcher.show(id, 320, 300)).toString().contains("Plumber"));
    }

    @Test
    public void uberButtonsOtherRowsDoWhatTheySay() throws Exception {
        Calendar today = (Calendar) day.clone();
        today.add(Calendar.DAY_OF_MONTH, -1);
        // Lasts one second from today's midnight, so it is already over.
        addEvent(1, "Breakfast", today.getTimeInMillis(), today.getTimeInMillis() + 1000);
        int id = Phone.place(launcher, AgendaWidget_4_3.class, "date_display", "Date Row", "top_toolbar_button_2_click_action", "3");
        Intent uber = touch(id, R.id.toolbar_1_button_2);

        Intent settings = choose(UberButtonActivity.class, uber, 1);
        assertEquals("com.fenrevel.agenda.activity.SettingsActivity", settings.getComponent().getClassName());
        assertEquals("com.fenrevel.ConfigureWidget", settings.getAction());
        assertEquals(id, settings.getIntExtra("appWidgetId", 0));

        Intent add = choose(UberButtonActivity.class, uber, 2);
        assertEquals(Intent.ACTION_EDIT, add.getAction());
        long begin = add.getLongExtra("beginTime", 0); // the next full hour
        // The start lies between now and one hour ahead.
        assertTrue(begin > System.currentTimeMillis() && begin <= System.currentTimeMillis() + HOUR);

        // today's events that are over show only after the toggle
        assertFalse(Launcher.lines(launcher.show(id, 320, 300)).toString().contains("Breakfast"));
        // The toggle starts no activity, so choose answers null.
        assertEquals(null, choose(UberButtonActivity.class, uber, 3));
        launcher.runServices();
        assertTrue(Launcher.lines(launcher.show(id, 320, 300)).toString().contains("Breakfast"));

        Intent calendar = choose(UberButtonActivity.class, uber, 5);
        assertEquals("com.android.calendar.AllInOneActivity", calendar.getComponent().getClassName());
    }

    @Test
    public void addRequestsOfferTheAddChoicesForTheirTime() throws Exception {
        // Headers are set to add an event when touched, and Astrid is turned on in the shared
        // settings as the task app.
        SharedPreferencesManager.globalPreferences(context).edit().putBoolean("use_scrolling", true)
                .putString("header_row_click_action", "add_event").putBoolean("use_astrid", true).commit();
        long plumber = day.getTimeInMillis() + 10 * HOUR;
        addEvent("Plumber", plumber);
        int id = launcher.place(AgendaWidget_4_3.class);

        // a day header of the list asks to add at the time of its first row
        List<String> lines = Launcher.lines(launcher.show(id, 320, 300));
        assertTrue(lines.get(2), lines.get(2).endsWith("Plumber"));
        // Clicks the header by its text.
        launcher.click(launcher.show(id, 320, 300), lines.get(1));
        Intent header = shadowOf(context).getNextStartedActivity();
        // The intent is resolved through the package manager rather than read from a component.
        assertEquals(UberButtonActivity.class.getName(),
                context.getPackageManager().resolveActivity(header, 0).activityInfo.name);
        Robolectric.buildActivity(UberButtonActivity.class, header).setup();
        // Google adds an event and Astrid comes from use_astrid.
        assertEquals(Arrays.asList("Google", "Astrid"), titles());
        Intent event = choose(UberButtonActivity.class, header, 0);
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        // The header's add starts at Plumber's time, the first row under it.
        assertEquals(plumber, event.getLongExtra("beginTime", 0));

        // the add button, with an event and a task app to add to; another widget offers its own
        int other = Phone.place(launcher, AgendaWidget_4_3.class, "independent_tasks", true, "use_gto", true);
        Robolectric.buildActivity(UberButtonActivity.class, touch(other, R.id.toolbar_1_button_1)).setup();
        assertEquals(Arrays.asList("Google", "GTO"), titles());
        Intent add = touch(id, R.id.toolbar_1_button_1);
        assertEquals(UberButtonActivity.class.getName(),
                context.getPackageManager().resolveActivity(add, 0).activityInfo.name);
        // Row 1 is the task app, whose intent has the task item type.
        Intent task = choose(UberButtonActivity.class, add, 1);
        assertEquals("vnd.android.cursor.item/task", task.getType());

        // the action alone, with nothing to add or list, shows nothing and closes
        Activity bare = Robolectric.buildActivity(UberButtonActivity.class, new Intent("com.fenrevel.UberButton")).setup().get();
        assertTrue(bare.isFinishing());
    }

    @Test
    public void gridDayListsItsEventsAndOpensTheChosenOne() throws Exception {
        addEvent("Dentist", day.getTimeInMillis() + 9 * HOUR);
        // The returned event id reappears in the URI that opening the event uses.
        long lunch = addEvent("Lunch", day.getTimeInMillis() + 12 * HOUR);
        int id = Phone.place(launcher, AgendaWidget_4_4.class, "date_display", "Grid");
        Intent cell = tapDay(id);

        Robolectric.buildActivity(GridQuickActionActivity.class, cell).setup();
        List<String> titles = titles();
        assertEquals(titles.toString(), 5, titles.size()); // add event and show calendar, the date, the events
        // The date row shows the weekday name and the two-digit day.
        assertTrue(titles.get(2), titles.get(2).startsWith(DateFormat.format("EEEE dd", day).toString()));
        assertTrue(titles.get(3), titles.get(3).startsWith("9:00") && titles.get(3).endsWith(": Dentist"));
        assertTrue(titles.get(4), titles.get(4).startsWith("12:00") && titles.get(4).endsWith(": Lunch"));

        // Row 4 is Lunch: it opens the event by its URI at its start time.
        Intent opened = choose(GridQuickActionActivity.class, cell, 4);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("content://com.android.calendar/events/" + lunch, opened.getDataString());
        assertEquals(day.getTimeInMillis() + 12 * HOUR, opened.getLongExtra("beginTime", 0));
    }

    @Test
    public void gridDaysChoicesAddOnThatDayAndOpenTheApps() throws Exception {
        // Astrid is turned on, so the grid's day also offers adding a task.
        SharedPreferencesManager.globalPreferences(context).edit().putBoolean("use_astrid", true).commit();
        int id = Phone.place(launcher, AgendaWidget_4_4.class, "date_display", "Grid");
        Intent cell = tapDay(id);

        Intent event = choose(GridQuickActionActivity.class, cell, 0);
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        // Compared by date only; the hour is not checked.
        assertEquals(DAY.format(day.getTime()), DAY.format(event.getLongExtra("beginTime", 0)));
        assertEquals("com.android.calendar.AllInOneActivity",
                choose(GridQuickActionActivity.class, cell, 1).getComponent().getClassName());
        assertEquals("vnd.android.cursor.item/task", choose(GridQuickActionActivity.class, cell, 2).getType());
        // the task app to show is the calendar until one is picked in the settings
        assertEquals("com.android.calendar.AllInOneActivity",
                choose(GridQuickActionActivity.class, cell, 3).getComponent().getClassName());
    }

    /**
     * Touches the grid's cell of the day under test, turning to its month first, and answers the
     * intent it starts.
     */
    private Intent tapDay(int appWidgetId) throws Exception {
        // When midnight(1) falls in the next month, the grid is turned forward once.
        if (day.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH))
            launcher.click(appWidgetId, R.id.down_month);
        for (View cell : Launcher.views(launcher.show(appWidgetId, 320, 400), R.id.cell_background)) {
            cell.performClick();
            Intent intent = shadowOf(context).getNextStartedActivity();
            // Weekday cells start nothing; the day is matched by the date of the intent's
            // beginTime.
            if (intent != null && DAY.format(intent.getLongExtra("beginTime", 0)).equals(DAY.format(day.getTime()))) {
                assertEquals(GridQuickActionActivity.class.getName(), intent.getComponent().getClassName());
                return intent;
            }
        }
        throw new AssertionError("no cell for " + day.getTime());
    }
}
