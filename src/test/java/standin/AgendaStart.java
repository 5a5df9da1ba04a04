/*
 * The start command (see README): runs the app under Robolectric as a phone would. It reads a
 * device-data file (-Ddevice.data, by default stubs/sample-device-data.json), puts its rows and
 * its task apps' rows into the stand-in providers, places the widgets it names through the
 * launcher stand-in (the size "lockscreen" on the lock screen), lets the app build them, prints
 * what each shows and draws each to target/widget_<id>_<size>.png. With "agenda" (a widget's
 * place in "widgets"), it opens the agenda list for that widget as its intent would, prints it
 * and draws it to target/agenda_<id>.png. With "calendar_list" (a widget's place), it opens that
 * widget's calendar list as the user would, through its settings button, "data sources" and the
 * calendar chooser, prints both screens and draws the list to target/calendars_<id>.png. Then it
 * opens the launcher screen, prints it and draws it to target/launcher.png. It does the host's
 * part only.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.widget.ListView;

import com.evvefen.android.activity.AgendaActivity;
import com.evvefen.android.provider.calendar.CalendarProvider;
import com.evvefen.android.provider.task.TaskProvider;
import com.fenrevel.agenda.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs as a single Robolectric test. Native graphics mode lets the views draw real pixels into the
 * PNG files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AgendaStart {
    /**
     * Matches "@+Nd" with an optional "/YYYY"; N may be negative, so "@+-3d" means three days ago.
     */
    private static final Pattern CONTACT_DATE = Pattern.compile("@\\+(-?\\d+)d(?:/(\\d{4}))?");
    private static final Pattern TIME = Pattern.compile("@(?:\\+(-?\\d+)d|(\\d{4})-(\\d{2})-(\\d{2}))(?: (\\d{1,2}):(\\d{2}))?");

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Authorities that already have a DeviceProvider, so each one is set up only once, however
     * many tables or task apps use it.
     */
    private final Set<String> mRegistered = new HashSet<String>();

    @Test
    public void start() throws Exception {
        String path = System.getProperty("device.data", "stubs/sample-device-data.json");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));

        JSONObject providers = data.optJSONObject("providers");
        for (Iterator<String> authorities = keys(providers); authorities.hasNext();) {
            String authority = authorities.next();
            register(authority);
            JSONObject tables = providers.getJSONObject(authority);
            for (Iterator<String> names = keys(tables); names.hasNext();) {
                String table = names.next();
                insertAll("content://" + authority + "/" + table, tables.getJSONArray(table));
            }
        }
        JSONObject tasks = data.optJSONObject("tasks");
        for (Iterator<String> apps = keys(tasks); apps.hasNext();) {
            String app = apps.next();
            // The keys under "tasks" must be TaskProvider constant names; valueOf throws for any
            // other name.
            TaskProvider provider = TaskProvider.valueOf(app);
            JSONArray rows = tasks.getJSONArray(app);
            Bundle columns = new Bundle();
            // The column list is the app's own projection if it has one, otherwise the first row's
            // keys, or no columns for an empty table.
            columns.putStringArray("columns", provider.getProjection() != null ? provider.getProjection()
                    : rows.length() == 0 ? new String[0] : names(rows.getJSONObject(0)));
            // Into the app's provider URI; where that has no path, into its task URI too
            boolean bare = Uri.parse(provider.getProviderUri()).getPathSegments().isEmpty();
            for (String uri : bare ? new String[] { provider.getProviderUri(), provider.getTaskUri() }
                    : new String[] { provider.getProviderUri() }) {
                register(Uri.parse(uri).getAuthority());
                // The column list reaches the provider through its "columns" call before any row
                // is inserted at that URI.
                mApp.getContentResolver().call(Uri.parse(uri), "columns", uri, columns);
                insertAll(uri, rows);
            }
        }
        JSONArray contacts = data.optJSONArray("contacts");
        // Contacts get ids from 1 in file order, and the contacts authority is registered with the
        // first one.
        for (int i = 0; contacts != null && i < contacts.length(); i++) {
            register(ContactsContract.AUTHORITY);
            insertContact(i + 1, contacts.getJSONObject(i));
        }
        JSONArray selected = data.optJSONArray("selected_calendars");
        for (int i = 0; selected != null && i < selected.length(); i++) {
            JSONObject choice = selected.getJSONObject(i);
            ContentValues values = new ContentValues();
            values.put("calendar_id", choice.getString("calendar_id"));
            values.put("title", choice.optString("title"));
            values.put("selected", 1);
            // The provider is stored as the CalendarProvider constant's ordinal, GOOGLE_14 when
            // none is given; a missing widget gives 0.
            values.put("provider_id", CalendarProvider.valueOf(choice.optString("provider", "GOOGLE_14")).ordinal());
            values.put("widget_id", choice.optInt("widget", 0));
            values.put("color", color(choice.opt("color")));
            // Selections go into the app's own calendars table, under the authority named by its
            // package.
            mApp.getContentResolver().insert(Uri.parse("content://" + mApp.getPackageName() + "/calendars"), values);
        }

        Launcher launcher = new Launcher();
        JSONArray widgets = data.getJSONArray("widgets");
        List<Integer> placed = new ArrayList<Integer>();
        for (int i = 0; i < widgets.length(); i++) {
            JSONObject widget = widgets.getJSONObject(i);
            String size = widget.getString("size");
            // "lockscreen" is the lock-screen widget, which its host places on the lock screen
            boolean lockScreen = size.equals("lockscreen");
            // The size picks the class: "4_2" loads AgendaWidget_4_2 and "lockscreen" loads
            // AgendaWidgetLockScreen. An unknown size throws ClassNotFoundException.
            @SuppressWarnings("unchecked")
            Class<? extends AppWidgetProvider> provider = (Class<? extends AppWidgetProvider>)
                    Class.forName("com.fenrevel.agenda.widget." + (lockScreen ? "AgendaWidgetLockScreen" : "AgendaWidget_" + size));
            // The category tells the host where the widget sits: keyguard for the lock screen,
            // home screen otherwise.
            int id = launcher.place(provider, lockScreen ? AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD
                    : AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN);
            placed.add(id);
            JSONObject settings = widget.optJSONObject("settings");
            if (settings != null) {
                // What the widget's settings screen stores, then the update it asks for.
                List<Object> pairs = new ArrayList<Object>();
                for (Iterator<String> keys = keys(settings); keys.hasNext();) {
                    String key = keys.next();
                    pairs.add(key);
                    pairs.add(settings.get(key));
                }
                Phone.giveOwnSettings(launcher, id, pairs.toArray());
            }
            // Size "4_2" gives 4 columns from its first character and 2 rows from the third
            // character on, so the view is 320 by 200. Only one-digit column counts parse this
            // way, and the lock screen is drawn as 4 by 3.
            int columns = lockScreen ? 4 : Integer.parseInt(size.substring(0, 1));
            int rows = lockScreen ? 3 : Integer.parseInt(size.substring(2));
            View view = launcher.show(id, columns * 80, rows * 100);
            System.out.println("== widget " + id + ", " + (lockScreen ? "lock screen" : columns + " x " + rows) + " ==");
            for (String line : Launcher.lines(view))
                System.out.println(line);
            String png = "target/widget_" + id + "_" + size + ".png";
            Launcher.writePng(view, png);
            System.out.println("(drawn to " + png + ")");
        }
        // Both options hold a position in "widgets", not a widget id: 0 means the first widget
        // placed.
        if (data.has("agenda"))
            showAgenda(placed.get(data.getInt("agenda")));
        if (data.has("calendar_list"))
            showCalendarList(launcher, placed.get(data.getInt("calendar_list")));
        // The launcher screen comes last, after every widget and screen above.
        openLauncherScreen();
    }

    /**
     * Touches the app's icon in the launcher: opens the screen the manifest names for it, prints
     * its lines (title, introduction, rows) and draws it to target/launcher.png.
     */
    private void openLauncherScreen() throws Exception {
        Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(screenClass, launch).setup().get();
        View view = screen.getWindow().getDecorView();
        // The size is given in dp and scaled by density, so at density 2 it is 720 by 1040 pixels.
        float density = mApp.getResources().getDisplayMetrics().density;
        int width = (int) (360 * density);
        int height = (int) (520 * density);
        // Measured and laid out at exactly that size, so the printed lines and the PNG share it.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        System.out.println("== launcher screen (" + screenClass.getSimpleName() + ") ==");
        for (String line : Launcher.lines(view))
            System.out.println(line);
        // Reports what the screen started while it was created, if anything: its class when the
        // intent names one, otherwise its action.
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null)
            System.out.println("(it opens " + (next.getComponent() != null ? next.getComponent().getShortClassName() : next.getAction()) + ")");
        Launcher.writePng(view, "target/launcher.png");
        System.out.println("(drawn to target/launcher.png)");
    }

    private void register(String authority) {
        // Set.add returns false for a repeat, so a second request for an authority does nothing.
        if (mRegistered.add(authority))
            Robolectric.setupContentProvider(DeviceProvider.class, authority);
    }

    /**
     * The row's keys in iteration order, used as column names.
     */
    private static String[] names(JSONObject row) {
        List<String> names = new ArrayList<String>();
        for (Iterator<String> keys = keys(row); keys.hasNext();)
            names.add(keys.next());
        return names.toArray(new String[0]);
    }

    /**
     * Opens the agenda list for a widget, waits until its rows are loaded and it has stopped
     * paging (its loading view is gone), then prints and draws the screen.
     */
    private void showAgenda(int id) throws Exception {
        Intent intent = new Intent(mApp, AgendaActivity.class).putExtra("appWidgetId", id);
        Activity agenda = Robolectric.buildActivity(AgendaActivity.class, intent).setup().get();
        ListView list = agenda.findViewById(android.R.id.list);
        // At most 500 rounds, each advancing the main looper's clock by 20 ms and sleeping 10 ms
        // of real time. It stops once an adapter is set and no footer is left.
        for (int i = 0; i < 500 && (list.getAdapter() == null || list.getFooterViewsCount() > 0); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // A last 100 ms lets work posted for the final rows run before printing.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        System.out.println("== agenda of widget " + id + " ==");
        for (String line : Launcher.lines(list))
            System.out.println(line);
        String png = "target/agenda_" + id + ".png";
        Launcher.writePng(agenda.getWindow().getDecorView(), png);
        System.out.println("(drawn to " + png + ")");
    }

    /**
     * Opens the screen the last touch started, as the system would.
     */
    private Activity openStarted() {
        // Throws if nothing was started, since the intent is then null.
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        Activity screen;
        try {
            // The class is loaded by name and must be an Activity, or asSubclass throws.
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Touches the row of the preference with this key, as the user would.
     */
    private static void touch(PreferenceActivity screen, int key) {
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            // Only Preference rows can match, and headers are skipped; the method throws if no row
            // has the key.
            if (row instanceof Preference && screen.getString(key).equals(((Preference) row).getKey())) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new IllegalStateException("no row " + screen.getString(key));
    }

    /**
     * A widget's calendar list, reached as the user reaches it: its settings button, "data
     * sources", the calendar chooser. Prints the data-source screen and each calendar with its
     * tick, and draws the list.
     */
    private void showCalendarList(Launcher launcher, int id) throws Exception {
        // The widget's settings button, the same view the settings tests click.
        launcher.click(id, R.id.toolbar_1_button_2);
        // Both casts expect the settings and data-sources screens to be PreferenceActivity
        // subclasses.
        PreferenceActivity settings = (PreferenceActivity) openStarted();
        touch(settings, R.string.screen_data_sources_uri);
        PreferenceActivity sources = (PreferenceActivity) openStarted();
        System.out.println("== data sources of widget " + id + " (" + sources.getClass().getSimpleName() + ") ==");
        for (String line : Launcher.lines(sources.getListView()))
            System.out.println(line);
        touch(sources, R.string.pref_choose_calendars_uri);
        Activity calendars = openStarted();
        ListView list = calendars.findViewById(android.R.id.list);
        // Up to 200 rounds of 20 ms looper time and a 10 ms sleep, ending as soon as the list has
        // rows.
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getCount() == 0); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // until its rows are delivered
            Thread.sleep(10);
        }
        System.out.println("== calendars (" + calendars.getClass().getSimpleName() + ") ==");
        for (int i = 0; i < list.getCount(); i++)
            System.out.println((list.isItemChecked(i) ? "[x] " : "[ ] ") + list.getItemAtPosition(i));
        String png = "target/calendars_" + id + ".png";
        Launcher.writePng(calendars.getWindow().getDecorView(), png);
        System.out.println("(drawn to " + png + ")");
    }

    /**
     * A contact's birthday, anniversary and custom dates as the contacts provider's data rows.
     */
    private void insertContact(int contactId, JSONObject contact) throws Exception {
        // Birthday and anniversary are single strings, while each custom date is an object with a
        // date and an optional label.
        if (contact.has("birthday"))
            insertContactEvent(contactId, contact, Event.TYPE_BIRTHDAY, contact.getString("birthday"), null);
        if (contact.has("anniversary"))
            insertContactEvent(contactId, contact, Event.TYPE_ANNIVERSARY, contact.getString("anniversary"), null);
        JSONArray custom = contact.optJSONArray("custom");
        for (int i = 0; custom != null && i < custom.length(); i++)
            insertContactEvent(contactId, contact, Event.TYPE_CUSTOM, custom.getJSONObject(i).getString("date"),
                    custom.getJSONObject(i).optString("label"));
    }

    private void insertContactEvent(int contactId, JSONObject contact, int type, String date, String label) {
        ContentValues values = new ContentValues();
        values.put(Data.CONTACT_ID, contactId);
        // Without "lookup" the key is "contact" plus the id, for example contact3.
        values.put(Data.LOOKUP_KEY, contact.optString("lookup", "contact" + contactId));
        values.put(Data.DISPLAY_NAME, contact.optString("name"));
        values.put("account_name", contact.optString("account_name", "me@example.com"));
        values.put("account_type", contact.optString("account_type", "com.google"));
        values.put(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
        values.put(Event.TYPE, type);
        // Relative "@" dates are turned into the contacts date form here; other text is stored
        // unchanged.
        values.put(Event.START_DATE, contactDate(date));
        values.put(Event.LABEL, label);
        mApp.getContentResolver().insert(Data.CONTENT_URI, values);
    }

    /**
     * "@+Nd/YYYY" is the day N days from today in year YYYY ("YYYY-MM-DD"); "@+Nd" that day
     * without a year ("--MM-DD"); other text as it is.
     */
    static String contactDate(String value) {
        Matcher m = CONTACT_DATE.matcher(value);
        if (!m.matches())
            return value;
        Calendar c = Calendar.getInstance();
        // Month and day come from today plus N, and the year comes from the text when it is given.
        c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(1)));
        // Calendar months start at 0, hence the +1. Month 3, day 7 pads to "03-07".
        String monthDay = String.format(Locale.US, "%02d-%02d", c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        return m.group(2) == null ? "--" + monthDay : m.group(2) + "-" + monthDay;
    }

    @SuppressWarnings("unchecked")
    private static Iterator<String> keys(JSONObject object) {
        // A missing object iterates as empty, so an absent section is simply skipped.
        return object == null ? new JSONObject().keys() : object.keys();
    }

    private void insertAll(String uri, JSONArray rows) throws Exception {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            ContentValues values = new ContentValues();
            for (Iterator<String> keys = keys(row); keys.hasNext();) {
                String key = keys.next();
                Object value = row.get(key);
                // Strings starting with @ become times in milliseconds and those starting with #
                // become colours. Numbers are stored as long, booleans as 1 or 0, and anything
                // else as text.
                if (value instanceof String && ((String) value).startsWith("@"))
                    values.put(key, time((String) value));
                else if (value instanceof String && ((String) value).startsWith("#"))
                    values.put(key, color(value));
                else if (value instanceof Number)
                    values.put(key, ((Number) value).longValue());
                else if (value instanceof Boolean)
                    values.put(key, (Boolean) value ? 1 : 0);
                else
                    values.put(key, value.toString());
            }
            mApp.getContentResolver().insert(Uri.parse(uri), values);
        }
    }

    private static int color(Object value) {
        if (value instanceof Number)
            return ((Number) value).intValue();
        // Parses the hex after the # as a long, then narrows it to int, so eight hex digits with
        // alpha keep their bits: "#FF336699" becomes a negative int. Null gives 0.
        return value == null ? 0 : (int) Long.parseLong(value.toString().substring(1), 16);
    }

    /**
     * "@+Nd HH:MM" is N days from today at that local time; "@YYYY-MM-DD HH:MM" a date; without a
     * time, the day starts at UTC midnight, as all-day events are stored.
     */
    static long time(String value) {
        Matcher m = TIME.matcher(value);
        if (!m.matches())
            throw new IllegalArgumentException("not a time: " + value);
        // With no time part the value is an all-day date.
        boolean allDay = m.group(5) == null;
        Calendar c = Calendar.getInstance();
        if (m.group(1) != null) {
            c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(1)));
        } else {
            // The month in the text is 1-based, while Calendar wants it 0-based.
            c.set(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)) - 1, Integer.parseInt(m.group(4)));
        }
        // Only year, month and day are kept from the local calendar, and the rest is rebuilt from
        // them.
        int year = c.get(Calendar.YEAR), month = c.get(Calendar.MONTH), day = c.get(Calendar.DAY_OF_MONTH);
        if (allDay)
            c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes seconds and milliseconds, which set() would otherwise leave at their
        // current values.
        c.clear();
        c.set(year, month, day, allDay ? 0 : Integer.parseInt(m.group(5)), allDay ? 0 : Integer.parseInt(m.group(6)));
        return c.getTimeInMillis();
    }
}
