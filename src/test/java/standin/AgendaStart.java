/*
 * The start command (see README): runs the app under Robolectric as a phone would. It reads a
 * device-data file (-Ddevice.data, by default stubs/sample-device-data.json), puts its rows into
 * the stand-in providers, places the widgets it names through the launcher stand-in, lets the
 * app build them, prints what each shows and draws each to target/widget_<id>_<size>.png. It does
 * the host's part only.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.evvefen.android.provider.calendar.CalendarProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AgendaStart {
    private static final Pattern TIME = Pattern.compile("@(?:\\+(-?\\d+)d|(\\d{4})-(\\d{2})-(\\d{2}))(?: (\\d{1,2}):(\\d{2}))?");

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        String path = System.getProperty("device.data", "stubs/sample-device-data.json");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));

        JSONObject providers = data.optJSONObject("providers");
        for (Iterator<String> authorities = keys(providers); authorities.hasNext();) {
            String authority = authorities.next();
            Robolectric.setupContentProvider(DeviceProvider.class, authority);
            JSONObject tables = providers.getJSONObject(authority);
            for (Iterator<String> names = keys(tables); names.hasNext();) {
                String table = names.next();
                insertAll("content://" + authority + "/" + table, tables.getJSONArray(table));
            }
        }
        JSONArray selected = data.optJSONArray("selected_calendars");
        for (int i = 0; selected != null && i < selected.length(); i++) {
            JSONObject choice = selected.getJSONObject(i);
            ContentValues values = new ContentValues();
            values.put("calendar_id", choice.getString("calendar_id"));
            values.put("title", choice.optString("title"));
            values.put("selected", 1);
            values.put("provider_id", CalendarProvider.valueOf(choice.optString("provider", "GOOGLE_14")).ordinal());
            values.put("widget_id", choice.optInt("widget", 0));
            values.put("color", color(choice.opt("color")));
            mApp.getContentResolver().insert(Uri.parse("content://" + mApp.getPackageName() + "/calendars"), values);
        }

        Launcher launcher = new Launcher();
        JSONArray widgets = data.getJSONArray("widgets");
        for (int i = 0; i < widgets.length(); i++) {
            JSONObject widget = widgets.getJSONObject(i);
            String size = widget.getString("size");
            @SuppressWarnings("unchecked")
            Class<? extends AppWidgetProvider> provider = (Class<? extends AppWidgetProvider>)
                    Class.forName("com.fenrevel.agenda.widget.AgendaWidget_" + size);
            int id = launcher.place(provider);
            JSONObject settings = widget.optJSONObject("settings");
            if (settings != null) {
                // What the widget's settings screen stores, then the update it asks for.
                SharedPreferences.Editor editor = mApp.getSharedPreferences(String.valueOf(id), 0).edit();
                editor.putBoolean("global_preferences", false);
                for (Iterator<String> keys = keys(settings); keys.hasNext();) {
                    String key = keys.next();
                    Object value = settings.get(key);
                    if (value instanceof Boolean)
                        editor.putBoolean(key, (Boolean) value);
                    else if (value instanceof Integer)
                        editor.putInt(key, (Integer) value);
                    else
                        editor.putString(key, value.toString());
                }
                editor.commit();
                Intent update = new Intent("com.fenrevel.agenda.ACTION_UPDATE_WIDGET");
                update.setPackage(mApp.getPackageName());
                update.putExtra("appWidgetId", id);
                update.putExtra("com.fenrevel.agenda.EXTRA_RELOAD_LAYOUT", true);
                mApp.sendBroadcast(update);
                shadowOf(Looper.getMainLooper()).idle(); // the broadcast is delivered, then the services it starts run
                launcher.runServices();
            }
            int columns = Integer.parseInt(size.substring(0, 1));
            int rows = Integer.parseInt(size.substring(2));
            View view = launcher.show(id, columns * 80, rows * 100);
            System.out.println("== widget " + id + ", " + columns + " x " + rows + " ==");
            for (String line : Launcher.lines(view))
                System.out.println(line);
            String png = "target/widget_" + id + "_" + size + ".png";
            Launcher.writePng(view, png);
            System.out.println("(drawn to " + png + ")");
        }
    }

    @SuppressWarnings("unchecked")
    private static Iterator<String> keys(JSONObject object) {
        return object == null ? new JSONObject().keys() : object.keys();
    }

    private void insertAll(String uri, JSONArray rows) throws Exception {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            ContentValues values = new ContentValues();
            for (Iterator<String> keys = keys(row); keys.hasNext();) {
                String key = keys.next();
                Object value = row.get(key);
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
        boolean allDay = m.group(5) == null;
        Calendar c = Calendar.getInstance();
        if (m.group(1) != null) {
            c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(1)));
        } else {
            c.set(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)) - 1, Integer.parseInt(m.group(4)));
        }
        int year = c.get(Calendar.YEAR), month = c.get(Calendar.MONTH), day = c.get(Calendar.DAY_OF_MONTH);
        if (allDay)
            c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month, day, allDay ? 0 : Integer.parseInt(m.group(5)), allDay ? 0 : Integer.parseInt(m.group(6)));
        return c.getTimeInMillis();
    }
}
