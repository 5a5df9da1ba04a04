/*
 * Robolectric tests that drive the picker library's screens through menus and dialogs as a user
 * would. Each picker test builds an activity and opens an options item through RoboMenu. It then
 * finds the NumberPicker inside the shown dialog with findPicker, sets a value and presses the
 * positive button. The main looper is idled so posted work runs before the result is checked in
 * the log or in the default shared preferences. The last test only checks the page that
 * PreferenceTest builds.
 */
package com.belvelio.android.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.evvefen.android.preference.PreferenceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {

    @Test
    public void pickersDialogItemHandsTheChosenNumberToItsListener() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Picker.class);
        Picker picker = Robolectric.buildActivity(Picker.class, intent).setup().get();
        RoboMenu menu = new RoboMenu(picker);
        // Filling the RoboMenu through onCreateOptionsMenu lets findItem return the activity's own
        // items.
        picker.onCreateOptionsMenu(menu);

        assertTrue(picker.onOptionsItemSelected(menu.findItem(R.id.menu_dialog_item)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof NumberPickerDialog && dialog.isShowing());
        NumberPicker number = findPicker(dialog.getWindow().getDecorView());
        // The dialog opens at 5, before the value is changed.
        assertEquals(5, number.getValue());
        number.setValue(42);
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling lets any work posted by the click run before the log is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Number selected: 42", ShadowLog.getLogsForTag("NumberPicker").get(0).msg);
    }

    @Test
    public void pickersPreferencesItemOpensAPageThatStoresTheChosenNumber() {
        Picker picker = Robolectric.buildActivity(Picker.class).setup().get();
        RoboMenu menu = new RoboMenu(picker);
        picker.onCreateOptionsMenu(menu);
        picker.onOptionsItemSelected(menu.findItem(R.id.menu_preferences_item));
        // This menu item starts an activity rather than showing a dialog; the started intent is
        // replayed to build PickerPreferences.
        Intent started = shadowOf(picker).getNextStartedActivity();
        PickerPreferences page = Robolectric.buildActivity(PickerPreferences.class, started).setup().get();

        ListView list = page.getListView();
        // Clicking row 0 opens that preference's number dialog; getView builds the row view the
        // click is reported for.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        findPicker(dialog.getWindow().getDecorView()).setValue(150);
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The -1 default makes a missing key fail the check instead of matching some stored
        // default.
        assertEquals(150, PreferenceManager.getDefaultSharedPreferences(page).getInt("picker_number", -1));
    }

    @Test
    public void preferenceTestShowsTheAdLibrarysPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferenceTest.class);
        PreferenceTest activity = Robolectric.buildActivity(PreferenceTest.class, intent).setup().get();

        PreferenceScreen page = activity.getPreferenceScreen();
        assertEquals(1, page.getPreferenceCount());
        assertEquals("Test ad, 320 by 50", page.getPreference(0).getTitle().toString());
    }

    /**
     * Depth-first search that returns the first NumberPicker found, or null when the tree holds
     * none.
     */
    private static NumberPicker findPicker(View view) {
        if (view instanceof NumberPicker) {
            return (NumberPicker) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                NumberPicker found = findPicker(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
