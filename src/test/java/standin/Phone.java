/*
 * The phone that the tests set up around the app, used by the tests and the start command: the
 * calendar provider's stand-in and the calendars and events in it, the calendar the user chose in
 * the app, contacts' dates, widgets given settings of their own as their settings screen gives them,
 * and the user's touch on a settings screen's row. Unlike the launcher stand-in, it knows the app.
 */
package standin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evvefen.android.agenda.Agenda;
import com.evvefen.android.agenda.LocalCalendarService;
import com.evvefen.android.preference.PreferenceHelper;
import com.evvefen.android.provider.calendar.CalendarProvider;
import com.evvefen.android.provider.calendar.model.UserCalendar;
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.activity.SettingsActivity;
import com.fenrevel.agenda.provider.ScrollingInlineDataProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

public final class Phone {
    /**
     * Milliseconds in an hour, which gives addEvent(title, begin) its end: an event beginning at
     * 09:00 ends at 10:00.
     */
    private static final long HOUR = 3600000L;

    private Phone() {
    }

    /**
     * Robolectric gives each test a new application, so every helper fetches it on each call
     * instead of keeping one in a field.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Clears the caches of both preference managers, and gives the row-data provider this test's
     * app in place of the context it keeps: they are static and outlive each test's app, as they
     * would not outlive a phone's process.
     */
    public static void clearPreferenceCaches() {
        com.evvefen.android.preference.SharedPreferencesManager.getSharedPreferencesManager().clearCache();
        com.fenrevel.agenda.preference.SharedPreferencesManager.getSharedPreferencesManager().clearCache();
        // ReflectionHelpers throws here if ScrollingInlineDataProvider no longer has a static
        // field named "ctx", so renaming that field breaks every test that calls this.
        ReflectionHelpers.setStaticField(ScrollingInlineDataProvider.class, "ctx", app());
    }

    /**
     * A phone whose calendar provider answers, empty, and whose app has chosen nothing yet.
     */
    public static void setUpCalendarProvider() {
        // The caches are cleared first, so that choices made in an earlier test do not show
        // through while the new provider is still empty.
        clearPreferenceCaches();
        // Each call registers a new DeviceProvider with its own in-memory database, so calendars
        // and events from an earlier call are gone.
        Robolectric.setupContentProvider(DeviceProvider.class, "com.android.calendar");
    }

    /**
     * The user's choice in the app: the phone's calendar 1, by this title, for all widgets, on the
     * calendar provider that answers.
     */
    public static void chooseCalendar(String title) {
        // The calendar is inserted at position 0 with database id "1", the id that addCalendar(1,
        // …) stores as _id and that the two-argument addEvent puts in calendar_id.
        new LocalCalendarService(app(), Agenda.constructUri(app())).insert(new UserCalendar.Builder()
                .databaseId("1").title(title).provider(CalendarProvider.GOOGLE_14).build(), 0);
        PreferenceHelper.setProvider(app());
    }

    /**
     * A calendar of the phone's calendar provider.
     */
    public static void addCalendar(int id, String name) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("name", name);
        values.put("calendar_displayName", name);
        values.put("calendar_color", 0xFF3F51B5);
        values.put("sync_events", 1);
        values.put("_sync_id", 1);
        app().getContentResolver().insert(Uri.parse("content://com.android.calendar/calendars"), values);
    }

    /**
     * An event of an hour in calendar 1, which the user attends; answers its id.
     */
    public static long addEvent(String title, long begin) {
        // For example, midnight(1) plus nine hours gives an event from 09:00 to 10:00 tomorrow in
        // calendar 1.
        return addEvent(1, title, begin, begin + HOUR);
    }

    public static long addEvent(int calendarId, String title, long begin, long end) {
        return insertEvent(event(calendarId, title, begin, end));
    }

    /**
     * An event with its allDay column (1: all day, stored from UTC midnight to UTC midnight).
     */
    public static long addEvent(int calendarId, String title, long begin, long end, int allDay) {
        // With allDay 1, the days come from the UTC times without the offset: an event from UTC
        // midnight of day D to UTC midnight of D+1 gets startDay D, and endDay from MAX(dtstart,
        // dtend - 1), which is also D.
        ContentValues values = event(calendarId, title, begin, end);
        values.put("allDay", allDay);
        return insertEvent(values);
    }

    private static ContentValues event(int calendarId, String title, long begin, long end) {
        ContentValues values = new ContentValues();
        values.put("calendar_id", calendarId);
        values.put("title", title);
        values.put("dtstart", begin);
        values.put("dtend", end);
        // In the calendar contract, 1 is ATTENDEE_STATUS_ACCEPTED.
        values.put("selfAttendeeStatus", 1);
        return values;
    }

    private static long insertEvent(ContentValues values) {
        // The provider answers with the events URI plus the new row's _id, and parseId reads that
        // trailing number back.
        return ContentUris.parseId(app().getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), values));
    }

    /**
     * Local midnight of the day the given number of days from today.
     */
    public static Calendar midnight(int days) {
        // The time fields are zeroed before the days are added, so the add can cross months and
        // years: -1 on the first of a month gives 00:00 on the last day of the month before, in
        // the default time zone.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, days);
        return day;
    }

    /**
     * A contact's date (Event.TYPE_BIRTHDAY, TYPE_ANNIVERSARY…) as the contacts provider keeps it,
     * in a Google account with this name.
     */
    public static void addContactEvent(int contactId, String name, int type, String date, String account) {
        ContentValues values = new ContentValues();
        values.put("contact_id", contactId);
        values.put("display_name", name);
        // The lookup key is built from the contact id, so contacts with different ids get
        // different keys.
        values.put("lookup", "lookup" + contactId);
        values.put("mimetype", Event.CONTENT_ITEM_TYPE);
        values.put("data1", date);
        values.put("data2", type);
        values.put("account_name", account);
        values.put("account_type", "com.google");
        // Nothing here registers a provider, so one must already answer for com.android.contacts
        // before this insert.
        app().getContentResolver().insert(Uri.parse("content://com.android.contacts/data"), values);
    }

    /**
     * Places a widget on the home screen, then gives it settings of its own.
     */
    public static int place(Launcher launcher, Class<? extends AppWidgetProvider> provider, Object... settings)
            throws InterruptedException {
        // The id comes from the launcher, and the widget's own settings are stored only after it
        // exists; giveOwnSettings then asks for its redraw.
        int id = launcher.place(provider);
        giveOwnSettings(launcher, id, settings);
        return id;
    }

    /**
     * Gives a placed widget settings of its own as its settings screen does: stores the settings,
     * key and value pairs (a value true or false, an int, else text), in the widget's own set and
     * asks for the widget's update, which runs once the broadcast is delivered.
     */
    public static void giveOwnSettings(Launcher launcher, int appWidgetId, Object... settings) throws InterruptedException {
        // The set is named by the widget id: widget 7 stores its settings in the preferences file
        // "7", with mode 0, which is MODE_PRIVATE.
        SharedPreferences.Editor editor = app().getSharedPreferences(String.valueOf(appWidgetId), 0).edit();
        // This is written before the pairs, so a pair keyed global_preferences in settings
        // overrides it.
        editor.putBoolean("global_preferences", false);
        // The arguments are read in pairs. An odd count throws ArrayIndexOutOfBoundsException at
        // settings[i + 1], and a key that is not a String throws ClassCastException. For example,
        // ("a", true, "b", 3) stores boolean a and int b.
        for (int i = 0; i < settings.length; i += 2) {
            String key = (String) settings[i];
            Object value = settings[i + 1];
            // Any other value is stored as its toString text, so 5L is stored as "5" and not as a
            // long.
            if (value instanceof Boolean)
                editor.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer)
                editor.putInt(key, (Integer) value);
            else
                editor.putString(key, value.toString());
        }
        // commit writes synchronously, so the settings are in place before the broadcast's
        // receiver reads them.
        editor.commit();
        Intent update = new Intent("com.fenrevel.agenda.ACTION_UPDATE_WIDGET");
        // Setting the package delivers the broadcast only to this app's receivers.
        update.setPackage(app().getPackageName());
        update.putExtra("appWidgetId", appWidgetId);
        update.putExtra("com.fenrevel.agenda.EXTRA_RELOAD_LAYOUT", true);
        app().sendBroadcast(update);
        idle(); // the broadcast is delivered, then the services it starts run
        launcher.runServices();
    }

    /**
     * The widget's settings screen, opened from its settings button, gives the widget settings of
     * its own and starts again on them: answers the intent it starts again with.
     */
    public static Intent switchToOwnSettings(Launcher launcher, int appWidgetId) throws InterruptedException {
        // The click starts the settings activity, and its intent is taken from the application's
        // started-activity queue on the next line.
        launcher.click(appWidgetId, R.id.toolbar_1_button_2);
        // getNextStartedActivity removes each intent it returns, so the intent answered below is
        // the one started after the touch, not this one. setup() runs create, start and resume.
        SettingsActivity shared = Robolectric.buildActivity(SettingsActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        // The row touched is the one keyed by the string global_preferences_uri.
        touch(shared.getListView(), app().getString(R.string.global_preferences_uri));
        return shadowOf(app()).getNextStartedActivity();
    }

    public static void idle() {
        // Runs the tasks queued on the main looper, such as delivered broadcasts and posted list
        // updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Touches the row of the preference with this key, as the user would.
     */
    public static void touch(PreferenceActivity screen, int key) {
        touch(screen.getListView(), screen.getString(key));
    }

    public static void touch(ListView list, String key) {
        // Pending work runs first, so the adapter holds its rows before they are read.
        idle();
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            // The first row whose preference key equals key is touched, and rows that are not
            // Preferences are passed over.
            if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
                // No view is given; performItemClick hands the position and the row's id to the
                // list's item-click listener.
                list.performItemClick(null, i, rows.getItemId(i));
                // Runs the work the click posted, such as starting an activity or opening a
                // dialog, before the caller checks the result.
                idle();
                return;
            }
        }
        // Throws an AssertionError naming the key when no row has it.
        fail("no row " + key);
    }
}
