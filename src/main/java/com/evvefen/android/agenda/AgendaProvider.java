/*
 * Stores the widget calendar rows in a single SQLite table and serves them through the
 * content-provider calls. Each call maps its URI to a selection with where and args: a one-widget
 * URI adds a widget_id filter whose id comes from the URI's last segment. Every write then
 * notifies observers of the URI, and query registers its cursor for that URI, so open lists reload
 * after changes. sUriMatcher is empty until a subclass registers its authority, and any URI it
 * does not match is rejected.
 */
package com.evvefen.android.agenda;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves the calendars table. Subclasses add their authority's routes to sUriMatcher: 1 for the
 * whole table, 2 for the rows of one widget id.
 */
public class AgendaProvider extends ContentProvider {
    /**
     * Static, so every instance and subclass shares one matcher. Routes must be added before the
     * first call that goes through where.
     */
    protected static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final String TABLE = "calendars";
    private static final int CALENDARS = 1;
    private static final int WIDGET_CALENDARS = 2;

    /**
     * Created in onCreate; every call opens the database through it.
     */
    private SQLiteOpenHelper mOpenHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "agenda.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The column names and order match Agenda.DEFAULT_LOCAL_CALENDAR_PROJECTION.
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, calendar_id TEXT, "
                    + "selected INTEGER, created INTEGER, provider_id INTEGER, widget_id INTEGER, color INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * The selection that a URI names, joined with the caller's.
     */
    private String where(Uri uri, String selection) {
        // The widget filter comes first, so its placeholder is the first argument, as args
        // arranges. Example: a one-widget URI with "selected = ?" gives "widget_id = ? AND
        // (selected = ?)".
        switch (sUriMatcher.match(uri)) {
        case CALENDARS:
            return selection;
        case WIDGET_CALENDARS:
            return selection == null ? "widget_id = ?" : "widget_id = ? AND (" + selection + ")";
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * The caller's arguments, after the widget id that a URI of one widget names.
     */
    private String[] args(Uri uri, String[] selectionArgs) {
        // Example: for .../calendars/5 with arguments {"1"}, parseId reads 5 from the last path
        // segment and the result is {"5", "1"}.
        if (sUriMatcher.match(uri) != WIDGET_CALENDARS)
            return selectionArgs;
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (count > 0)
            System.arraycopy(selectionArgs, 0, args, 1, count);
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Rows are ordered by title when the caller gives no order.
        Cursor c = mOpenHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection), args(uri, selectionArgs),
                null, null, sortOrder == null ? "title ASC" : sortOrder);
        // Lets the cursor be refreshed by the notifyChange calls in insert, update and delete on
        // the same URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/calendar";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        where(uri, null);
        // Fills created on a copy, so the caller's ContentValues stay unchanged. created defaults
        // to the current time in milliseconds.
        ContentValues row = new ContentValues(values);
        if (!row.containsKey("created"))
            row.put("created", System.currentTimeMillis());
        long id = mOpenHelper.getWritableDatabase().insert(TABLE, null, row);
        getContext().getContentResolver().notifyChange(uri, null);
        // The new row id is appended to the URI the caller passed in.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().delete(TABLE, where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().update(TABLE, values, where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
