/*
 * Covers the screen that the launcher icon opens. setUp clears preference caches, resolves the
 * manifest's launch intent, asserts that it names HelpActivity and builds that activity. The first
 * test checks the three button rows and, with no widget placed, the installation page the screen
 * starts by itself. The second test taps the first two rows and inspects the intents they start.
 */
package com.fenrevel.agenda.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListAdapter;

import com.evvefen.android.agenda.model.ButtonRow;
import com.fenrevel.agenda.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class LauncherScreenTest {
    private Application app;
    private HelpActivity launcher;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Phone.clearPreferenceCaches();
        // the app's launcher icon, as the manifest declares it
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher entry names another activity.
        assertEquals(HelpActivity.class.getName(), launch.getComponent().getClassName());
        launcher = Robolectric.buildActivity(HelpActivity.class, launch).setup().get();
    }

    @Test
    public void launcherListsItsRowsAndWithoutWidgetsOpensTheInstallationInstructions() {
        ListAdapter rows = launcher.getListAdapter();
        assertEquals(3, rows.getCount()); // the free build offers no copy or uninstall rows
        assertEquals(app.getString(R.string.global_widget_settings), ((ButtonRow) rows.getItem(0)).title);
        assertEquals(app.getString(R.string.contact_developer), ((ButtonRow) rows.getItem(1)).title);
        assertEquals(app.getString(R.string.help_text), ((ButtonRow) rows.getItem(2)).title);

        // Nothing is tapped before this: the screen starts the instructions itself while it is
        // being created.
        Intent instructions = shadowOf(launcher).getNextStartedActivity();
        assertEquals(InstallationInstructionsActivity.class.getName(), instructions.getComponent().getClassName());
        InstallationInstructionsActivity page = Robolectric.buildActivity(InstallationInstructionsActivity.class,
                instructions).setup().get();
        // The installation page shows its asset in the same topic_text WebView that the help
        // topics use.
        String url = shadowOf((WebView) page.findViewById(R.id.topic_text)).getLastLoadedUrl();
        assertEquals("file:///android_asset/help/installation.html", url);
    }

    @Test
    public void rowsOpenTheSettingsScreenAndAMailComposer() {
        // Drops the installation intent first, so the intents read next are the ones the row taps
        // start.
        shadowOf(launcher).getNextStartedActivity(); // the installation instructions
        shadowOf(launcher.getListView()).performItemClick(0);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("com.fenrevel.agenda.activity.SettingsActivity", settings.getComponent().getClassName());
        assertEquals("com.fenrevel.ConfigureWidget", settings.getAction());
        // The settings screen is started with FLAG_ACTIVITY_NEW_TASK set.
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        shadowOf(launcher.getListView()).performItemClick(1);
        // The started intent carries the send intent inside its EXTRA_INTENT extra and is not the
        // send intent itself.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertNull(mail.getComponent()); // any mail app, chosen by the user
    }
}
