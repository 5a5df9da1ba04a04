package com.belvelio.android.picker;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.preference.PreferenceScreen;

import com.evvefen.android.preference.PreferenceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {

    @Test
    public void preferenceTestShowsTheAdLibrarysPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferenceTest.class);
        PreferenceTest activity = Robolectric.buildActivity(PreferenceTest.class, intent).setup().get();

        PreferenceScreen page = activity.getPreferenceScreen();
        assertEquals(1, page.getPreferenceCount());
        assertEquals("Test ad, 320 by 50", page.getPreference(0).getTitle().toString());
    }
}
