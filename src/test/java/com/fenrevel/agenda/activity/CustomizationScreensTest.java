package com.fenrevel.agenda.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evvefen.android.preference.SharedPreferencesManager;
import com.fenrevel.agenda.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomizationScreensTest {
    private static final String PREFERENCE_NAME = "com.evvefen.android.preference.PREFERENCE_NAME";
    private static final String PREFERENCE_RESOURCE = "com.fenrevel.agenda.activity.preference.EXTRA_PREFERENCE_RESOURCE";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // both managers keep a static cache that outlives each test's app
        SharedPreferencesManager.getSharedPreferencesManager().clearCache();
        com.fenrevel.agenda.preference.SharedPreferencesManager.getSharedPreferencesManager().clearCache();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Touches the row of the preference with this key, as the user would.
     */
    private static void touch(PreferenceActivity screen, int key) {
        idle();
        ListView list = screen.getListView();
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            if (row instanceof Preference && screen.getString(key).equals(((Preference) row).getKey())) {
                list.performItemClick(null, i, rows.getItemId(i));
                idle();
                return;
            }
        }
        fail("no row " + screen.getString(key));
    }

    /**
     * Picks the entry at this place in the list dialog the last touch opened.
     */
    private static void choose(int entry) {
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        choices.performItemClick(null, entry, choices.getAdapter().getItemId(entry));
        idle();
    }

    private <T extends PreferenceActivity> T page(Class<T> screen, String name, String resource) {
        Intent intent = new Intent(app, screen);
        intent.putExtra(PREFERENCE_NAME, name);
        intent.putExtra(PREFERENCE_RESOURCE, resource);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void refreshPageSchedulesTheRefreshAtTheChosenIntervalAndNeverCancelsIt() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        AWGenericPreferenceActivity refresh = page(AWGenericPreferenceActivity.class, "-9", "prefs_refresh_aw");

        long before = System.currentTimeMillis();
        touch(refresh, R.string.refresh_time_uri);
        choose(2); // every 30 minutes
        assertEquals("30", SharedPreferencesManager.globalPreferences(app).getString(app.getString(R.string.refresh_time_uri), null));
        long next = alarms.peekNextScheduledAlarm().triggerAtTime;
        assertTrue(next >= before + 30 * 60000L && next <= System.currentTimeMillis() + 30 * 60000L);

        touch(refresh, R.string.refresh_time_uri);
        choose(0); // never
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(0, app.getSharedPreferences("AlarmHelper", 0).getLong("nextAlarm", 0));
    }

    @Test
    public void aboutPageOpensAsADialogUnderItsTitle() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, new Intent(app, AboutActivity.class)).setup().get();
        assertEquals(app.getString(R.string.about_title), about.getTitle().toString());
        ListAdapter rows = about.getListView().getAdapter();
        assertEquals(app.getString(R.string.about_text), ((Preference) rows.getItem(0)).getSummary().toString());
    }
}
