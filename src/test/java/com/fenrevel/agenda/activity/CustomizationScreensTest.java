/*
 * Tests for the compatibility customization screens and the generic preference pages, opened
 * straight from intents whose extras name the preference set and, optionally, a preference
 * resource. customization opens the advanced screen for a widget id, and page opens any screen
 * with both extras. choose answers the list dialog that the last touch opened. The tests cover the
 * primary toolbar toggle in the preview and the widget, the plus-only refusals and the upgrade
 * link, the left-date width, and scheduling and cancelling the refresh alarm. The last test covers
 * the about page.
 */
package com.fenrevel.agenda.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Phone.idle;
import static standin.Phone.touch;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.evvefen.android.preference.SharedPreferencesManager;
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.activity.compatibility.AdvancedCustomizationSettings;
import com.fenrevel.agenda.activity.compatibility.LeftDateSettingsActivity;
import com.fenrevel.agenda.util.AWPreferenceUtils;
import com.fenrevel.agenda.widget.AgendaWidget_4_2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Launcher;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class CustomizationScreensTest {
    /**
     * Extra keys the screens read; they must match the screens' strings exactly, or the screens
     * don't see the extras.
     */
    private static final String PREFERENCE_NAME = "com.evvefen.android.preference.PREFERENCE_NAME";
    private static final String PREFERENCE_RESOURCE = "com.fenrevel.agenda.activity.preference.EXTRA_PREFERENCE_RESOURCE";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Phone.setUpCalendarProvider();
    }

    /**
     * Picks the entry at this place in the list dialog the last touch opened.
     */
    private static void choose(int entry) {
        // Reads the newest dialog, so this must be called right after the touch that opened it;
        // the click goes through the adapter's id with no row view.
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        choices.performItemClick(null, entry, choices.getAdapter().getItemId(entry));
        idle();
    }

    /**
     * name selects the preference set, and resource names the preference layout by name, for
     * example "prefs_refresh_aw".
     */
    private <T extends PreferenceActivity> T page(Class<T> screen, String name, String resource) {
        Intent intent = new Intent(app, screen);
        intent.putExtra(PREFERENCE_NAME, name);
        intent.putExtra(PREFERENCE_RESOURCE, resource);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * The customization screen of the widget with this id, opened as the screen opens itself.
     */
    private ActivityController<AdvancedCustomizationSettings> customization(int id) {
        Intent intent = new Intent(app, AdvancedCustomizationSettings.class);
        // Only the name extra is set, as the widget id's string; no resource extra is passed.
        intent.putExtra(PREFERENCE_NAME, String.valueOf(id));
        ActivityController<AdvancedCustomizationSettings> controller = Robolectric.buildActivity(AdvancedCustomizationSettings.class, intent).setup();
        idle();
        return controller;
    }

    private static int topToolbar(View widget) {
        return widget.findViewById(R.id.top_toolbar).getVisibility();
    }

    @Test
    public void turningThePrimaryToolbarOffReachesThePreviewAndTheWidget() throws Exception {
        Launcher launcher = new Launcher();
        int id = launcher.place(AgendaWidget_4_2.class);
        ActivityController<AdvancedCustomizationSettings> controller = customization(id);
        // the sample widget's host view, a root of its own ids
        View preview = ((ViewGroup) controller.get().findViewById(R.id.widget_container)).getChildAt(0);
        assertEquals(View.VISIBLE, topToolbar(preview));

        // Toggles the primary toolbar off, and the preview hides its top toolbar straight away.
        touch(controller.get(), R.string.show_primary_toolbar_uri);
        assertEquals(View.GONE, topToolbar(preview));
        controller.pause().stop();
        // True means an alarm was pending; firing it refreshes the widget, which then also hides
        // its toolbar.
        assertTrue(launcher.fireNextAlarm()); // the widget's next refresh
        assertEquals(View.GONE, topToolbar(launcher.show(id, 320, 200)));
    }

    @Test
    public void freeBuildRefusesTheGridWithTheUpgradeAndMarksPlusOnlySettingsInBothSets() throws Exception {
        int id = new Launcher().place(AgendaWidget_4_2.class);
        AdvancedCustomizationSettings screen = customization(id).get();
        touch(screen, R.string.date_display_uri);
        // The refused choice leaves the day-date row value both in the list preference and in the
        // widget's stored preferences.
        choose(3); // the month grid
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.plus_required), shadowOf(upgrade).getTitle().toString());
        ListPreference display = (ListPreference) screen.findPreference(app.getString(R.string.date_display_uri));
        assertEquals(app.getString(R.string.array_day_date_row), display.getValue());
        assertEquals(app.getString(R.string.array_day_date_row), AWPreferenceUtils.fetchPreferences(app, id)
                .getString(app.getString(R.string.date_display_uri), null));
        // Accepting the upgrade starts a market search for the plus package.
        upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://search?q=pname:com.fenrevel.agenda.plus", shadowOf(app).getNextStartedActivity().getDataString());

        // the action bar's "More" switch (its menu built as the window builds it) opens the full set
        Menu menu = new RoboMenu(screen);
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        ((CheckBox) menu.getItem(0).getActionView()).performClick();
        idle();
        assertTrue(screen.isFinishing());
        AdvancedCustomizationSettings more = Robolectric.buildActivity(AdvancedCustomizationSettings.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Both the short and the full set show skin customization disabled, with ", " and the
        // plus-required text appended to its title.
        for (AdvancedCustomizationSettings set : new AdvancedCustomizationSettings[] { screen, more }) {
            Preference plusOnly = set.findPreference(app.getString(R.string.skin_customization_uri));
            assertFalse(plusOnly.isEnabled());
            assertTrue(plusOnly.getTitle().toString().endsWith(", " + app.getString(R.string.plus_required)));
        }
        // The widget title row exists only in the full set, and it is disabled there.
        assertFalse(more.findPreference(app.getString(R.string.widget_title_uri)).isEnabled());
        assertNull(screen.findPreference(app.getString(R.string.widget_title_uri)));
    }

    @Test
    public void leftDatePageOpensForTheDateIconsAndStoresAWidth() throws Exception {
        int id = new Launcher().place(AgendaWidget_4_2.class);
        AdvancedCustomizationSettings screen = customization(id).get();
        touch(screen, R.string.date_display_uri);
        // Choosing entry 2 makes the display-type row open the left-date page.
        choose(2); // date icons on the left
        touch(screen, R.string.display_type_settings_uri);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LeftDateSettingsActivity.class.getName(), started.getComponent().getClassName());
        LeftDateSettingsActivity leftDate = Robolectric.buildActivity(LeftDateSettingsActivity.class, started).setup().get();

        touch(leftDate, R.string.left_date_width_uri);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) shadowOf(picker).getView()).setValue(64);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(64, AWPreferenceUtils.fetchPreferences(app, id).getInt(app.getString(R.string.left_date_width_uri), 0));
    }

    @Test
    public void refreshPageSchedulesTheRefreshAtTheChosenIntervalAndNeverCancelsIt() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        AWGenericPreferenceActivity refresh = page(AWGenericPreferenceActivity.class, "-9", "prefs_refresh_aw");

        // Taken before the touch, so the next alarm must fall between before plus 30 minutes
        // (1,800,000 ms) and now plus 30 minutes.
        long before = System.currentTimeMillis();
        touch(refresh, R.string.refresh_time_uri);
        choose(2); // every 30 minutes
        // The interval is stored as the string "30" in the global preferences.
        assertEquals("30", SharedPreferencesManager.globalPreferences(app).getString(app.getString(R.string.refresh_time_uri), null));
        long next = alarms.peekNextScheduledAlarm().triggerAtTime;
        assertTrue(next >= before + 30 * 60000L && next <= System.currentTimeMillis() + 30 * 60000L);

        touch(refresh, R.string.refresh_time_uri);
        choose(0); // never
        // Choosing "never" leaves no alarm scheduled and resets AlarmHelper's stored nextAlarm to
        // 0.
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(0, app.getSharedPreferences("AlarmHelper", 0).getLong("nextAlarm", 0));
    }

    @Test
    public void refreshPageOfAWidgetWithItsOwnSettingsSchedulesTheRefreshToo() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Per the test name, this widget keeps its own settings; the chosen interval still lands
        // in the global preferences and an alarm is still scheduled.
        AWPreferenceUtils.setGlobal(app, "7", false);
        AWGenericPreferenceActivity refresh = page(AWGenericPreferenceActivity.class, "7", "prefs_refresh_aw");

        touch(refresh, R.string.refresh_time_uri);
        choose(2); // every 30 minutes
        assertEquals("30", SharedPreferencesManager.globalPreferences(app).getString(app.getString(R.string.refresh_time_uri), null));
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void aboutPageOpensAsADialogUnderItsTitle() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, new Intent(app, AboutActivity.class)).setup().get();
        // The title comes from about_title, and the first list row's summary holds about_text.
        assertEquals(app.getString(R.string.about_title), about.getTitle().toString());
        ListAdapter rows = about.getListView().getAdapter();
        assertEquals(app.getString(R.string.about_text), ((Preference) rows.getItem(0)).getSummary().toString());
    }
}
