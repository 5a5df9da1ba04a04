/*
 * Robolectric tests that drive a placed widget's settings and appearance screens by touches, then
 * check where the choices end up: the widget's own preferences, the preview on the screen and the
 * widget's rendered views. setUp puts a "Dentist" event tomorrow on the "Work" calendar, places a
 * 4x2 widget and opens that widget's own settings screen. openAppearance goes from that settings
 * screen to an appearance screen and stops the settings screen on the way. leave unwinds both
 * screens in the order the system would and runs the launcher's services, so the widget is rebuilt
 * before a test shows it again. The last test skips the screens and feeds skin images straight to
 * two theme providers, checking which folders they accept and which files they serve.
 */
package com.fenrevel.agenda.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static standin.Phone.addEvent;
import static standin.Phone.idle;
import static standin.Phone.touch;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetHostView;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenrevel.agenda.R;
import com.fenrevel.agenda.provider.ClassicThemeProvider;
import com.fenrevel.agenda.skin.util.SkinHelper;
import com.fenrevel.agenda.widget.AgendaWidget_2_2;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import standin.Launcher;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class AppearanceSettingsTest {
    private Application app;
    private Launcher launcher;
    /**
     * Widget id returned by place; its decimal string also names the widget's own preferences file
     * (see own).
     */
    private int id;
    /**
     * Kept open across openAppearance, which stops it, so that leave can restart it and stop it a
     * second time.
     */
    private ActivityController<SettingsActivity> settings;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Phone.setUpCalendarProvider();
        // Every test sees external storage as mounted; the skin test reads its generated images
        // from SkinHelper's current SD folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Phone.chooseCalendar("Work");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Only the hour is set, so minutes and seconds keep the current clock; tests match on the
        // title alone, so the exact time doesn't matter.
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        addEvent("Dentist", tomorrow.getTimeInMillis());

        // a placed widget, on its own settings
        launcher = new Launcher();
        id = launcher.place(AgendaWidget_4_2.class);
        // setup runs create through resume; the idle call lets posted work finish before any test
        // touches the list.
        settings = Robolectric.buildActivity(SettingsActivity.class, Phone.switchToOwnSettings(launcher, id)).setup();
        idle();
    }

    private Intent nextStarted() {
        // Each call takes the next recorded start off the queue, so two calls in a row return two
        // different intents, or null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    private SharedPreferences own() {
        // Mode 0 is private; with id 3 this reads the preferences file named "3", not the global
        // one.
        return app.getSharedPreferences(String.valueOf(id), 0);
    }

    /**
     * The settings screen's "appearance" row opens the appearance screen of the widget.
     */
    private <T extends PreferenceActivity> ActivityController<T> openAppearance(Class<T> screen) {
        touch(settings.get().getListView(), app.getString(R.string.appearance_uri));
        Intent intent = nextStarted();
        // Fails fast if the appearance row opened a different screen than the one the caller
        // expects.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        settings.pause().stop();
        // Built from the captured intent, so the appearance screen gets whatever extras the
        // settings screen put into it.
        ActivityController<T> appearance = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return appearance;
    }

    /**
     * Leaves the appearance screen and the settings screen, which has the widgets rebuilt.
     */
    private void leave(ActivityController<? extends PreferenceActivity> appearance) throws Exception {
        // The appearance screen is destroyed before the settings screen comes back, and the
        // settings screen is then stopped again; per the Javadoc, that second stop is what
        // rebuilds the widgets.
        appearance.pause().stop().destroy();
        idle();
        settings.restart().resume().pause().stop();
        // Runs whatever services the rebuild started, so the views from launcher.show reflect the
        // new preferences.
        launcher.runServices();
    }

    /**
     * Depth-first, parent before children, so callers see views in layout order; found is returned
     * for chaining.
     */
    private static List<View> all(View view, List<View> found) {
        found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private static int shownColour(View root, String text) {
        for (View view : all(root, new ArrayList<View>())) {
            if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
                // Expects the matched text to be a Spanned that has at least one foreground span
                // over the matched range.
                Spanned shown = (Spanned) ((TextView) view).getText();
                int start = shown.toString().indexOf(text);
                ForegroundColorSpan[] spans = shown.getSpans(start, start + text.length(), ForegroundColorSpan.class);
                // Of the spans over the text, the last one returned is taken as the shown colour.
                return spans[spans.length - 1].getForegroundColor();
            }
        }
        throw new AssertionError("the widget shows no " + text);
    }

    @Test
    public void eventTextColourChosenOnTheAppearanceScreenReachesTheWidget() throws Exception {
        // Before any change the event text is drawn white.
        assertEquals(Color.WHITE, shownColour(launcher.show(id, 320, 200), "Dentist"));
        // A second, smaller widget placed after ours; the provider check further down shows the
        // preview still follows this screen's widget.
        launcher.place(AgendaWidget_2_2.class); // a smaller widget, placed later
        ActivityController<AppearanceSettingsActivity> appearance = openAppearance(AppearanceSettingsActivity.class);
        AppearanceSettingsActivity screen = appearance.get();

        // the free build refuses the plus-only text sets and options
        assertFalse(screen.findPreference("task_text").isEnabled());
        assertFalse(screen.findPreference("event_text_style").isEnabled());
        Preference symbol = screen.findPreference(app.getString(R.string.use_global_color_symbol_uri));
        assertFalse(symbol.isEnabled());
        assertEquals(app.getString(R.string.plus_required), symbol.getSummary());

        // Three touches walk down the nested screens by key to the colour row, whose picker opens
        // as a dialog.
        touch(screen.getListView(), app.getString(R.string.text_settings_screen_uri));
        touch(screen.getListView(), "event_text");
        touch(screen.getListView(), "event_text_color");
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        List<SeekBar> sliders = new ArrayList<SeekBar>();
        // The picker's SeekBars are collected in layout order.
        for (View view : all(picker.getWindow().getDecorView(), new ArrayList<View>())) {
            if (view instanceof SeekBar)
                sliders.add((SeekBar) view);
        }
        // The four values go to the sliders in that order, as alpha, red, green and blue; alpha
        // 255 makes the result equal to opaque Color.rgb(200, 40, 10).
        int[] argb = { 255, 200, 40, 10 };
        for (int i = 0; i < 4; i++)
            sliders.get(i).setProgress(argb[i]);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The colour is written to this widget's own preferences file.
        assertEquals(Color.rgb(200, 40, 10), own().getInt("event_text_color", 0));
        // the preview's sample rows take the colour at once
        assertEquals(Color.rgb(200, 40, 10), shownColour(screen.findViewById(R.id.widget_container), "Event (tomorrow)"));
        // and the preview is drawn for this widget's size, not for the widget placed last
        AppWidgetHostView preview = (AppWidgetHostView) ((ViewGroup) screen.findViewById(R.id.widget_container)).getChildAt(0);
        assertEquals(AgendaWidget_4_2.class.getName(), preview.getAppWidgetInfo().provider.getClassName());
        // back from another screen, the preview is shown once
        appearance.pause().stop().restart().resume();
        idle();
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.widget_container)).getChildCount());

        leave(appearance);
        // After leave rebuilds the widget, the real widget draws the new colour.
        assertEquals(Color.rgb(200, 40, 10), shownColour(launcher.show(id, 320, 200), "Dentist"));
    }

    @Test
    public void blackAndWhitePresetOnTheSimpleScreenSetsItsWholeTheme() throws Exception {
        // The simple-appearance row is touched first; after that, the appearance row is expected
        // to open the simple screen.
        touch(settings.get().getListView(), app.getString(R.string.simple_appearance_settings_uri));
        ActivityController<SimpleAppearanceSettingsActivity> appearance = openAppearance(SimpleAppearanceSettingsActivity.class);
        // This single touch writes every value checked below.
        touch(appearance.get().getListView(), app.getString(R.string.preset_black_and_white_uri));

        SharedPreferences own = own();
        assertEquals(app.getString(R.string.array_skin_default), own.getString(app.getString(R.string.current_skin_uri), null));
        assertTrue(own.getBoolean(app.getString(R.string.skin_customization_uri), false));
        assertEquals(app.getString(R.string.array_header_background_value), own.getString(app.getString(R.string.disable_skin_elements_uri), null));
        assertEquals(app.getString(R.string.array_row_height_tall), own.getString(app.getString(R.string.row_height_uri), null));
        assertEquals(Color.WHITE, own.getInt(app.getString(R.string.row_background_colour_uri), 0));
        assertEquals(190, own.getInt(app.getString(R.string.row_background_transparency_uri), 0));
        // dark text over the white rows, the current date too
        assertEquals(Color.BLACK, own.getInt("event_text_color", 0));
        assertEquals(Color.BLACK, own.getInt("current_date_text_color", 0));

        leave(appearance);
        assertEquals(Color.BLACK, shownColour(launcher.show(id, 320, 200), "Dentist"));
    }

    @Test
    public void customizedSkinIsGeneratedAndServedByTheThemeProvider() throws Exception {
        ActivityController<AppearanceSettingsActivity> appearance = openAppearance(AppearanceSettingsActivity.class);
        // The first touch only asks for confirmation; nothing is stored until the dialog's
        // positive button is pressed.
        touch(appearance.get().getListView(), app.getString(R.string.skin_customization_uri));
        // turning it on asks first
        assertFalse(own().getBoolean(app.getString(R.string.skin_customization_uri), false));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(own().getBoolean(app.getString(R.string.skin_customization_uri), false));
        // leaving with back, which finishes the screen first, tells the settings screen so
        appearance.get().finish();
        assertEquals(201, shadowOf(appearance.get()).getResultCode());

        // leaving the screen draws the skin's images for the placed widget's size
        leave(appearance);
        // The skin may only appear after more looper work, so this polls up to 100 times at 100
        // ms, about 10 seconds, idling each time.
        for (int wait = 0; wait < 100 && !SkinHelper.skinExists(app, id, true); wait++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(SkinHelper.skinExists(app, id, true));
        // The file name is the provider class name with "header_bg_port.png" appended directly,
        // with no separator.
        File image = new File(SkinHelper.getCurrentSDFolder(), AgendaWidget_4_2.class.getName() + "header_bg_port.png");
        FileInputStream file = new FileInputStream(image);
        byte[] stored = read(file);
        file.close();
        assertTrue(stored.length > 0);
        Uri served = Uri.parse("content://com.fenrevel.agenda.theme" + image.getPath().replace(".png", ""));
        // read, not closed: closing a served file needs java.io opened to Robolectric on this JDK
        ParcelFileDescriptor fd = app.getContentResolver().openFileDescriptor(served, "r");
        // The bytes served must equal the bytes read from disk.
        assertArrayEquals(stored, read(new FileInputStream(fd.getFileDescriptor())));

        // the classic skin's items, as its provider lists them for other apps
        Cursor classic = app.getContentResolver().query(ClassicThemeProvider.CONTENT_URI, null, null, null, null);
        assertTrue(classic.moveToFirst());
        assertEquals("Classic", classic.getString(classic.getColumnIndex(ClassicThemeProvider.THEME_NAME)));
        Uri header = Uri.parse(classic.getString(classic.getColumnIndex(ClassicThemeProvider.WIDGET_HEADER)));
        assertTrue(read(app.getContentResolver().openInputStream(header)).length > 0);
        classic.close();
    }

    /**
     * The theme provider of this build and the gold build's copy write a skin image into the skin
     * folder and serve it; a folder missing there, one outside it and the app's own files are
     * refused.
     */
    @Test
    public void themeProvidersWriteAndServeTheSkinFolderOnly() throws Exception {
        // Registered here under the gold authority, so the loop below can reach both providers
        // through the content resolver.
        Robolectric.setupContentProvider(com.fenrevel.agenda.gold.provider.ThemeOverlayProvider.class, "com.fenrevel.agenda.gold.theme");
        File skin = SkinHelper.getCurrentSDFolder();
        // A file in the app's private files folder, outside the skin folder; the providers must
        // refuse to serve it.
        File own = new File(app.getFilesDir(), "notes.png");
        FileOutputStream out = new FileOutputStream(own);
        out.write(new byte[] { 1, 2, 3 });
        out.close();
        for (String authority : new String[] { "com.fenrevel.agenda.theme", "com.fenrevel.agenda.gold.theme" }) {
            Uri images = Uri.parse("content://" + authority + "/images");
            // A valid skin folder gives back images/1 and writes row.png into that folder.
            assertEquals(Uri.withAppendedPath(images, "1"), app.getContentResolver().insert(images, image(skin)));
            assertTrue(new File(skin, "row.png").exists());

            // A folder that doesn't exist under the skin folder is refused, and so is the cache
            // folder; nothing is written to the cache folder.
            assertNull(app.getContentResolver().insert(images, image(new File(skin, "missing"))));
            assertNull(app.getContentResolver().insert(images, image(app.getCacheDir())));
            assertFalse(new File(app.getCacheDir(), "row.png").exists());
            try {
                // The URI is built from the private file's path the same way as for served skins;
                // the provider must throw FileNotFoundException, and reaching fail means it served
                // the file.
                app.getContentResolver().openFileDescriptor(Uri.parse("content://" + authority + own.getPath().replace(".png", "")), "r");
                fail(authority + " served " + own);
            } catch (FileNotFoundException expected) {
            }
        }
    }

    /**
     * Insert values for one image: a drawable id, a file name without extension (the provider adds
     * ".png", as the exists check shows), a size of 100 by 20, and the target folder.
     */
    private ContentValues image(File folder) {
        ContentValues values = new ContentValues();
        values.put("id", R.drawable.skin_header_dark);
        values.put("filename", "row");
        values.put("width", 100);
        values.put("height", 20);
        values.put("path", folder.getPath());
        return values;
    }

    /**
     * Reads in 4096-byte chunks until read returns zero or less; the caller owns and closes the
     * stream.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
