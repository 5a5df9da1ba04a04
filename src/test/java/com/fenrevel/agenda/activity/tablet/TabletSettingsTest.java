/*
 * Exercises FragmentSettings, the header-based settings screen, and
 * WidgetPreviewPreferenceFragment. In the first test the widget has its own settings: the test
 * reads the header titles, stores a toolbar button action through the Toolbars page, and picks one
 * of two calendars through the data-sources page and CalendarListActivity. It then checks that the
 * rebuilt widget shows only that calendar's event. The second test opens the screen without a
 * widget and checks the page's preference name and the share menu. The last test hosts a small
 * preview page and checks that pausing and resuming keeps exactly one preview.
 */
package com.fenrevel.agenda.activity.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static standin.Phone.idle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.SubMenu;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;
import com.evvefen.android.agenda.activity.CalendarListActivity;
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.widget.AgendaWidget_4_2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import standin.Launcher;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class TabletSettingsTest {
    private Application app;
    private Launcher launcher;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Phone.setUpCalendarProvider();
        launcher = new Launcher();
    }

    /**
     * Adds a calendar with one hour-long event tomorrow at the given hour. Minutes and seconds
     * stay as they are now, so only the hour is fixed; hour 9 gives a start at 9 plus the current
     * minutes.
     */
    private void addCalendar(int id, String name, String event, int hour) {
        Phone.addCalendar(id, name);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, hour);
        Phone.addEvent(id, event, tomorrow.getTimeInMillis(), tomorrow.getTimeInMillis() + 3600000L);
    }

    /**
     * Touches the row of the list whose item is the preference with this key, or the header with
     * this title, as the user would.
     */
    private static void touch(ListView list, String keyOrTitle) {
        // Idles first so the list reflects work queued by the previous step.
        idle();
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            // A row is either a Preference, matched by its key, or a header, matched by its title
            // resolved through resources. Any other row type fails the cast.
            if (row instanceof Preference ? keyOrTitle.equals(((Preference) row).getKey())
                    : keyOrTitle.equals(String.valueOf(((PreferenceActivity.Header) row).getTitle(list.getResources())))) {
                // Clicking through the ListView runs its item listener with the adapter's id for
                // that row, as a tap would.
                list.performItemClick(null, i, rows.getItemId(i));
                idle();
                return;
            }
        }
        // Fails rather than returning quietly, so a renamed key or title shows up as a missing
        // row.
        fail("no row " + keyOrTitle);
    }

    /**
     * The page a header opens in the header screen, in place of the headers.
     */
    private static PreferenceFragment openHeader(PreferenceActivity headers, int title) {
        // Here a header's page replaces the header list, so exactly one fragment should be
        // attached.
        touch(headers.getListView(), headers.getString(title));
        List<Fragment> pages = headers.getFragmentManager().getFragments();
        assertEquals(1, pages.size());
        return (PreferenceFragment) pages.get(0);
    }

    private static ListView list(PreferenceFragment page) {
        // A page shows its preferences in its own android.R.id.list.
        return (ListView) page.getView().findViewById(android.R.id.list);
    }

    @Test
    public void headerPagesStoreAToolbarButtonAndChooseTheWidgetsCalendar() throws Exception {
        addCalendar(1, "Work", "Dentist", 9);
        addCalendar(2, "Home", "Gym", 18);
        int id = launcher.place(AgendaWidget_4_2.class);
        // the widget gets settings of its own on the settings screen its button opens
        Phone.switchToOwnSettings(launcher, id);
        // Drops the intents started while switching to own settings, so later reads see only this
        // test's screens.
        shadowOf(app).clearNextStartedActivities();

        Intent intent = new Intent(app, FragmentSettings.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        ActivityController<FragmentSettings> controller = Robolectric.buildActivity(FragmentSettings.class, intent).setup();
        FragmentSettings headers = controller.get();
        List<String> titles = new ArrayList<String>();
        // Titles are resolved through resources, since a header may hold a resource id in place of
        // text.
        for (int i = 0; i < headers.getListAdapter().getCount(); i++)
            titles.add(String.valueOf(((PreferenceActivity.Header) headers.getListAdapter().getItem(i)).getTitle(app.getResources())));
        // the free build offers the upgrade
        assertEquals("[Toolbars, Date icon, Data sources, Refresh, Upgrade to plus]", titles.toString());

        // the top toolbar's first button refreshes, and its icon follows
        PreferenceFragment toolbars = openHeader(headers, R.string.header_toolbars_title);
        touch(list(toolbars), app.getString(R.string.top_toolbar_button_1_click_action_uri));
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing index 2 stores the string "2" as the action and, as the asserts show, sets the
        // button's icon index to 2 as well.
        choice.getListView().performItemClick(null, 2, 2);
        idle();
        // The widget's own settings live in a preferences file named by its id.
        SharedPreferences own = app.getSharedPreferences(String.valueOf(id), 0);
        assertEquals("2", own.getString(app.getString(R.string.top_toolbar_button_1_click_action_uri), null));
        assertEquals(2, own.getInt(app.getString(R.string.custom_skin_top_toolbar_button_icon_1_uri), -1));

        headers.onBackPressed(); // back to the headers
        // the data sources' calendar list, where the widget is given one of the two calendars
        PreferenceFragment sources = openHeader(headers, R.string.screen_data_sources_title);
        touch(list(sources), app.getString(R.string.choose_calendars_uri));
        // The row starts CalendarListActivity from the page's activity.
        Intent list = shadowOf(sources.getActivity()).getNextStartedActivity();
        assertEquals(CalendarListActivity.class.getName(), list.getComponent().getClassName());
        ActivityController<CalendarListActivity> calendars = Robolectric.buildActivity(CalendarListActivity.class, list).setup();
        idle();
        ListView rows = (ListView) calendars.get().findViewById(android.R.id.list);
        // Ticks the first row. The widget then shows Dentist and not Gym, so that row is the Work
        // calendar.
        rows.performItemClick(rows.getChildAt(0), 0, rows.getAdapter().getItemId(0));
        calendars.pause().stop();
        // The list is stopped before the header screen, as leaving them in turn would.
        controller.pause().stop(); // leaving the header screen rebuilds the widgets
        idle();
        launcher.runServices();
        // Drawn at 320 by 400 and read line by line. The last line must end with the Dentist
        // event.
        List<String> lines = Launcher.lines(launcher.show(id, 320, 400));
        assertTrue(lines.toString(), lines.get(lines.size() - 1).endsWith("Dentist"));
        assertFalse(lines.toString(), lines.toString().contains("Gym"));
    }

    @Test
    public void withoutAWidgetTheHeaderScreenOpensItsPagesAndSendsTheSharedSettings() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FragmentSettings headers = Robolectric.buildActivity(FragmentSettings.class, new Intent(app, FragmentSettings.class))
                .setup().get();
        PreferenceFragment refresh = openHeader(headers, R.string.header_refresh_title);
        // Without a widget id, the page is given the preferences named "-9".
        assertEquals("-9", refresh.getArguments().getString("com.evvefen.android.preference.PREFERENCE_NAME"));

        // the share menu's first entry mails the settings file
        Menu menu = new MenuBuilder(headers);
        headers.onCreateOptionsMenu(menu);
        SubMenu share = menu.getItem(0).getSubMenu();
        ((MenuBuilder) share).performItemAction(share.getItem(0), 0);
        Intent chooser = shadowOf(headers).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a text/xml intent for the settings file.
        assertEquals("text/xml", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    /**
     * A settings page that shows its widget's preview.
     */
    public static class PreviewPage extends WidgetPreviewPreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.prefs_toolbars_aw);
        }

        @Override
        protected boolean hidePreview() {
            return false;
        }

        @Override
        void onPreferenceBind(PreferenceScreen preferenceScreen) {
        }
    }

    @Test
    public void previewPageShowsOnePreviewAfterThePageIsPausedAndResumed() throws Exception {
        int id = launcher.place(AgendaWidget_4_2.class);
        PreviewPage page = new PreviewPage();
        Bundle arguments = new Bundle();
        // The page takes its preference name from its arguments, here the widget's id as text.
        arguments.putString("com.evvefen.android.preference.PREFERENCE_NAME", String.valueOf(id));
        page.setArguments(arguments);
        // A plain Activity hosts the page in its content view, and commitNow attaches it at once,
        // before the first check.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        screen.get().getFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        idle();
        // Exactly one preview once the page is shown.
        assertEquals(1, page.mAppWidgetContainer.getChildCount());

        screen.pause().resume(); // the user switches to another app and back
        idle();
        // Still one, so resuming adds no second preview.
        assertEquals(1, page.mAppWidgetContainer.getChildCount());
    }
}
