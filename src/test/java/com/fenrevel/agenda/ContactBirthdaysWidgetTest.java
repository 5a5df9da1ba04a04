/*
 * Checks that contact birthdays appear in a placed widget. Events are added to a DeviceProvider at
 * the contacts authority, the widget's own settings switch contact dates on, and the rendered
 * lines are compared by their text. setUp registers the contacts provider after the calendar
 * provider and picks the Work calendar. show always clicks refresh before rendering, so each
 * settings change is picked up.
 */
package com.fenrevel.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.Phone.addContactEvent;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.ContactsContract.CommonDataKinds.Event;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.ContactBirthdaysService;
import com.fenrevel.agenda.widget.AgendaWidget_4_2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import standin.DeviceProvider;
import standin.Launcher;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class ContactBirthdaysWidgetTest {
    private Context context;
    private Launcher launcher;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Phone.setUpCalendarProvider();
        Robolectric.setupContentProvider(DeviceProvider.class, "com.android.contacts");
        Phone.chooseCalendar("Work");
        launcher = new Launcher();
    }

    /**
     * MONTH is zero-based, hence + 1. Example: year 1990 and a Calendar on 14 May give
     * "1990-05-14".
     */
    private static String date(int year, Calendar day) {
        return String.format(Locale.US, "%04d-%02d-%02d", year, day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * The widget's lines after the user touches its refresh button.
     */
    private List<String> show(int id) throws Exception {
        launcher.click(id, R.id.toolbar_1_button_3);
        return Launcher.lines(launcher.show(id, 320, 400));
    }

    @Test
    public void widgetShowsTheNextBirthdaysOfTheChosenAccount() throws Exception {
        Calendar day = Calendar.getInstance();
        // Bob's birthday was yesterday, so his next one falls a year away and beyond the list.
        day.add(Calendar.DAY_OF_MONTH, -1);
        addContactEvent(2, "Bob", Event.TYPE_BIRTHDAY, date(1970, day), "work@example.com"); // next year
        // Three days on from yesterday is two days from today, the date of Ann's and Cy's events.
        day.add(Calendar.DAY_OF_MONTH, 3);
        addContactEvent(1, "Ann", Event.TYPE_BIRTHDAY, date(1990, day), "home@example.com");
        addContactEvent(3, "Cy", Event.TYPE_ANNIVERSARY, date(2010, day), "home@example.com");

        int id = launcher.place(AgendaWidget_4_2.class);
        // the widget keeps the shared settings and has contacts' dates of its own
        SharedPreferences prefs = context.getSharedPreferences(String.valueOf(id), 0);
        prefs.edit().putBoolean("independent_anniversaries", true).putBoolean("show_contact_birthdays", true).commit();
        List<String> lines = show(id);
        assertEquals(lines.toString(), 3, lines.size());
        assertTrue(lines.get(1), lines.get(1).contains(String.valueOf(day.get(Calendar.DAY_OF_MONTH))));
        // The age is the year of the shown day minus 1990, so it stays right when that day falls
        // in the next year.
        assertEquals("Birthday Ann (" + (day.get(Calendar.YEAR) - 1990) + ")", lines.get(2));

        // the account filter, stored as type and name
        prefs.edit().putString("birthday_account", "com.google_____home@example.com").commit();
        // The home account is Ann's, so the filter leaves the lines unchanged.
        assertEquals(lines, show(id));
        prefs.edit().putString("birthday_account", "com.google_____work@example.com").commit();
        lines = show(id);
        // The work account has only Bob, whose birthday is next year, so the widget ends with its
        // no-events text.
        assertEquals(lines.toString(), context.getString(R.string.no_events_text_default), lines.get(lines.size() - 1));
    }

    @Test
    public void allBirthdaysAreTheContactsOwn() {
        addContactEvent(1, "Ann", Event.TYPE_BIRTHDAY, "1990-05-14", "home@example.com");
        // The preferences named "-9" are the shared settings; the row's description is the
        // contact's name alone.
        List<DateRow> birthdays = new ContactBirthdaysService(context, context.getSharedPreferences("-9", 0)).getUnParsedBirthdays();
        assertEquals(birthdays.toString(), 1, birthdays.size());
        assertEquals("Ann", birthdays.get(0).description);
    }
}
