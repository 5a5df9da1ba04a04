/*
 * Drives SettingsActivity as a user would, using Phone, Launcher and DeviceProvider. The first
 * test places two widgets, hides the secondary toolbar from one widget's settings button and
 * expects both widgets to lose their bottom toolbar, then exports, flips and imports that setting.
 * The second test starts with no calendar provider: it expects the calendar wizard first, then
 * follows the wizard's result and a language change to new settings screens for widget 5. The
 * third test checks the market link of the upgrade entry. setUp clears preference caches and
 * reports external storage as mounted before each test.
 */
package com.fenrevel.agenda.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Phone.idle;
import static standin.Phone.touch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListView;

import com.evvefen.android.agenda.activity.CalendarWizardActivity;
import com.evvefen.android.preference.PreferenceHelper;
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

import standin.DeviceProvider;
import standin.Launcher;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Phone.clearPreferenceCaches();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns null once no started intent is left, which the wizard test relies on.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Asserts that the intent names the expected class before building the activity, then calls
     * Phone.idle so the test looks at the screen only after the work queued while it was created.
     */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Draws the widget at 320 by 200 and returns its bottom toolbar's visibility, which these
     * tests expect to be View.VISIBLE or View.GONE.
     */
    private static int bottomToolbar(Launcher launcher, int id) {
        return launcher.show(id, 320, 200).findViewById(R.id.bottom_toolbar).getVisibility();
    }

    @Test
    public void sharedSettingsDropTheBottomToolbarOfEveryWidgetAndImportExportedSettings() throws Exception {
        // A calendar authority is registered before settings open. The wizard test shows that
        // without one, the wizard comes first.
        Robolectric.setupContentProvider(DeviceProvider.class, "com.android.calendar");
        PreferenceHelper.setProvider(app);
        Launcher launcher = new Launcher();
        int id = launcher.place(AgendaWidget_4_2.class);
        int other = launcher.place(AgendaWidget_4_2.class);
        // Shared settings start with the bottom toolbar shown.
        assertEquals(View.VISIBLE, bottomToolbar(launcher, id));

        // the widget's settings button opens the screen for this widget, on the shared settings as placed
        launcher.click(id, R.id.toolbar_1_button_2);
        // Kept as a controller so this screen can be paused and stopped later.
        ActivityController<SettingsActivity> shared = Robolectric.buildActivity(SettingsActivity.class, nextStarted()).setup();
        // After this touch both widgets end up without their bottom toolbar, as the asserts below
        // show.
        touch(shared.get(), R.string.show_secondary_toolbar_uri);

        // leaving the screen rebuilds both widgets with the shared set
        shared.pause().stop();
        idle();
        // Running the launcher's services lets the rebuild that was asked for on leaving reach
        // both widgets before they are drawn again.
        launcher.runServices();
        assertEquals(View.GONE, bottomToolbar(launcher, id));
        assertEquals(View.GONE, bottomToolbar(launcher, other));

        // export, change, import: the exported value is back in the shared set
        String key = app.getString(R.string.show_secondary_toolbar_uri);
        // The shared set is the preferences file named "-9". The same name is given to header
        // pages opened without a widget.
        SharedPreferences all = app.getSharedPreferences("-9", 0);
        launcher.click(id, R.id.toolbar_1_button_2);
        SettingsActivity screen = open(SettingsActivity.class, nextStarted());
        // Export and import each start PreferencesFileActivity, and it is opened so that screen
        // runs before the next change.
        touch(screen, R.string.export_preferences_uri);
        open(PreferencesFileActivity.class, nextStarted());
        // This touch shows the toolbar again, so the stored value is now true, unlike the false
        // value exported before.
        touch(screen, R.string.show_secondary_toolbar_uri);
        assertTrue(all.getBoolean(key, false));
        touch(screen, R.string.import_preferences_uri);
        open(PreferencesFileActivity.class, nextStarted());
        // After import the value is false again: the exported state has replaced the later change.
        assertFalse(all.getBoolean(key, true));
    }

    @Test
    public void withoutAValidCalendarProviderTheWizardComesFirst() {
        // No calendar authority is registered in this test, and 5 is only the widget id the screen
        // is opened for.
        Intent settings = new Intent(app, SettingsActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5);
        SettingsActivity screen = open(SettingsActivity.class, settings);
        Intent wizard = nextStarted();
        assertEquals(CalendarWizardActivity.class.getName(), wizard.getComponent().getClassName());

        // the phone's calendar answers now; the wizard stores it and the screen starts again
        Robolectric.setupContentProvider(DeviceProvider.class, "com.android.calendar");
        CalendarWizardActivity chooser = open(CalendarWizardActivity.class, wizard);
        // The positive button of the latest dialog is the wizard's confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // The screen and the wizard are built separately, so the wizard's result is handed to the
        // screen by hand.
        shadowOf(screen).receiveResult(wizard, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
        Intent again = nextStarted();
        assertEquals(5, again.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)); // for the same widget
        screen = open(SettingsActivity.class, again);
        // With a valid provider stored, the new screen starts nothing, so the wizard does not
        // appear a second time.
        assertNull(nextStarted());

        // a language chosen there opens the screen again, for that widget too
        touch(screen, R.string.locale_uri);
        ListView languages = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Picks the entry at index 1 with the adapter's own id for it, as a tap on that row would.
        languages.performItemClick(null, 1, languages.getAdapter().getItemId(1));
        idle();
        // The language change finishes this screen and starts a new one for the same widget.
        assertTrue(screen.isFinishing());
        assertEquals(5, nextStarted().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void freeBuildOffersTheUpgradeInTheMarket() {
        Robolectric.setupContentProvider(DeviceProvider.class, "com.android.calendar");
        PreferenceHelper.setProvider(app);
        SettingsActivity screen = open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        // The support entry is a nested PreferenceScreen whose own dialog lists the upgrade row.
        PreferenceScreen support = (PreferenceScreen) screen.findPreference(app.getString(R.string.support_development_uri));
        assertTrue(support.isEnabled());
        touch(screen, R.string.support_development_uri);
        touch((ListView) support.getDialog().findViewById(android.R.id.list), app.getString(R.string.upgrade_uri));
        Intent market = nextStarted();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The market search names the plus package by its package id.
        assertEquals("market://search?q=pname:com.fenrevel.agenda.plus", market.getDataString());
    }
}
