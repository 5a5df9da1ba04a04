/*
 * Stand-in for the content providers of the phone and of other apps that the agenda reads: the
 * calendar provider (calendars, events, instances/when/<begin>/<end>, colors), the contacts
 * provider and the task apps' providers. It is no part of the app: the start command and the
 * tests register it under each authority with Robolectric.setupContentProvider and fill it.
 *
 * Rows are kept in an in-memory SQLite database, one table for the first path segment of a URI,
 * with the columns that the rows bring. Every answer is computed from the rows held, with the
 * caller's projection, selection, arguments and sort order. An instances query answers with the
 * events that overlap its window, each with its begin, end, start day and end day. A query without
 * a projection answers with every column in the table's order: _id, then the columns in the order
 * they were declared (call "columns") or first brought.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceProvider extends ContentProvider {
    private static final Pattern NO_SUCH_COLUMN = Pattern.compile("no such column: (\\w+)");
    private static final long DAY = 86400000L;
    private static final int EPOCH_JULIAN_DAY = 2440588;

    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        mDatabase = SQLiteDatabase.create(null);
        return true;
    }

    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.isEmpty() ? "root" : segments.get(0).replaceAll("\\W", "_");
    }

    private static boolean isInstances(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() >= 4 && segments.get(0).equals("instances") && segments.get(1).equals("when");
    }

    /**
     * A URI that ends in a number past the table names one row.
     */
    private static String rowId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String last = segments.isEmpty() ? "" : segments.get(segments.size() - 1);
        return segments.size() >= 2 && TextUtils.isDigitsOnly(last) ? last : null;
    }

    private void ensureTable(String table) {
        mDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
    }

    private void ensureColumn(String table, String column, Object value) {
        Cursor c = mDatabase.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (c.moveToNext()) {
                if (c.getString(1).equalsIgnoreCase(column))
                    return;
            }
        } finally {
            c.close();
        }
        String type = value instanceof String ? " TEXT" : value instanceof Double || value instanceof Float ? " REAL"
                : value == null ? " NUMERIC" : " INTEGER"; // a column that a query names first: numbers as numbers
        mDatabase.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + type);
    }

    private void ensureColumns(String table, ContentValues values) {
        ensureTable(table);
        for (String key : values.keySet()) {
            ensureColumn(table, key, values.get(key));
        }
    }

    private static String withId(String selection, String id) {
        if (id == null)
            return selection;
        return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] withId(String[] selectionArgs, String id) {
        List<String> args = new ArrayList<String>();
        if (id != null)
            args.add(id);
        if (selectionArgs != null)
            args.addAll(Arrays.asList(selectionArgs));
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = isInstances(uri) ? "events" : table(uri);
        ensureTable(table);
        List<String> args = new ArrayList<String>();
        String from = table;
        String where = selection;
        if (isInstances(uri)) {
            List<String> segments = uri.getPathSegments();
            long begin = Long.parseLong(segments.get(2));
            long end = Long.parseLong(segments.get(3));
            ensureColumn(table, "dtstart", 0L);
            ensureColumn(table, "dtend", 0L);
            ensureColumn(table, "allDay", 0L);
            long offset = TimeZone.getDefault().getOffset(begin);
            // The window selects each event once, by its own dtstart and dtend, so a recurring
            // event gives a single row here, unlike the platform calendar provider, which expands
            // its rule into one instance for each occurrence. Each row's _id is also the event's
            // own id, whereas the platform's instances have ids of their own.
            from = "(SELECT *, dtstart AS begin, dtend AS end, _id AS event_id,"
                    + " (CASE WHEN allDay = 1 THEN dtstart ELSE dtstart + ? END) / " + DAY + " + " + EPOCH_JULIAN_DAY + " AS startDay,"
                    + " (CASE WHEN allDay = 1 THEN MAX(dtstart, dtend - 1) ELSE dtend + ? END) / " + DAY + " + " + EPOCH_JULIAN_DAY + " AS endDay"
                    + " FROM events WHERE dtstart <= ? AND dtend >= ?)";
            args.addAll(Arrays.asList(String.valueOf(offset), String.valueOf(offset), String.valueOf(end),
                    String.valueOf(begin)));
            if (selectionArgs != null)
                args.addAll(Arrays.asList(selectionArgs));
        } else {
            where = withId(selection, rowId(uri));
            args.addAll(Arrays.asList(withId(selectionArgs, rowId(uri))));
        }
        String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection)) + " FROM " + from
                + (TextUtils.isEmpty(where) ? "" : " WHERE " + where)
                + (TextUtils.isEmpty(sortOrder) ? "" : " ORDER BY " + sortOrder);
        while (true) {
            try {
                Cursor c = mDatabase.rawQuery(sql, args.toArray(new String[0]));
                c.getCount();
                c.setNotificationUri(getContext().getContentResolver(), uri);
                return c;
            } catch (SQLiteException e) {
                // A column that no row has brought yet reads as empty.
                Matcher m = NO_SUCH_COLUMN.matcher(String.valueOf(e.getMessage()));
                if (!m.find())
                    throw e;
                ensureColumn(table, m.group(1), null);
            }
        }
    }

    /**
     * "columns": the table of the URI in arg gets the columns named in extras' "columns", in that
     * order, as an app's provider that is read without a projection has them. They take integer
     * affinity: numbers, also those given as text as selection arguments are, compare as numbers,
     * and other text stays text.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"columns".equals(method))
            return null;
        String table = table(Uri.parse(arg));
        ensureTable(table);
        for (String column : extras.getStringArray("columns"))
            ensureColumn(table, column, 0L);
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return (rowId(uri) == null ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/") + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        ensureColumns(table, values);
        // Any columns are accepted and added to the table, whereas the platform calendar provider
        // refuses an event without dtstart or eventTimezone, and the contacts provider refuses a
        // data row that lacks raw_contact_id.
        long id = mDatabase.insertOrThrow(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        ensureColumns(table, values);
        int count = mDatabase.update(table, values, withId(selection, rowId(uri)), withId(selectionArgs, rowId(uri)));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        ensureTable(table);
        int count = mDatabase.delete(table, withId(selection, rowId(uri)), withId(selectionArgs, rowId(uri)));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
