/*
 * Checks that the running application is AgendaWidget, that ACRA has an error reporter with its
 * configured mail target, and that localize resolves the crash dialog's toast text.
 */
package com.fenrevel.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgendaWidgetTest {

    @Test
    public void appStartsWithCrashReportingAndLocalizes() {
        Object app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AgendaWidget);
        assertNotNull(ACRA.getErrorReporter());
        assertEquals("crashreports@mail.example", ACRA.getConfig().mailTo());
        assertEquals("Thank you!", ((AgendaWidget) app).localize(R.string.crash_dialog_ok_toast));
    }
}
