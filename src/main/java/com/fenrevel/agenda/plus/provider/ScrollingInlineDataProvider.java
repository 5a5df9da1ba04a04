/*
 * Answers widget queries with cursors of agenda rows built from each widget's own preferences. A
 * "data/<widgetId>" URI loads up to the configured row count through WidgetHelper. It passes the
 * rows to the cursor map that matches the stored date display type, or returns a single message
 * row when none came back. A "liveview/<widgetId>" URI loads at most six rows into a
 * LiveViewCursorMap with the fixed live-view columns. query depends on the context captured in
 * onCreate. insert, delete, update and getType change nothing.
 */
package com.fenrevel.agenda.plus.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.evvefen.android.domain.DateRow;
import com.fenrevel.agenda.plus.R;
import com.fenrevel.agenda.scrolling.LiveViewCursorMap;
import com.fenrevel.agenda.scrolling.NativeIconScrollingCursorMap;
import com.fenrevel.agenda.scrolling.NativeInlineScrollingCursorMap;
import com.fenrevel.agenda.scrolling.NativeRowScrollingCursorMap;
import com.fenrevel.agenda.scrolling.ScrollingWidgetMatrixCursor;
import com.fenrevel.agenda.util.AWPreferenceUtils;
import com.fenrevel.agenda.util.WidgetHelper;

import java.util.List;

public class ScrollingInlineDataProvider extends ContentProvider {
    public static final String AUTHORITY = "com.fenrevel.agenda.plus.provider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static final Uri CONTENT_URI_MESSAGES = CONTENT_URI.buildUpon()
            .appendEncodedPath("data")
            .build();

    /**
     * A URI-type for data.
     */
    private static final int URI_DATA = 0;
    /**
     * Match code for "liveview/<widgetId>"; unknown paths match UriMatcher.NO_MATCH and reach the
     * default case.
     */
    private static final int URI_LIVE_VIEW = 1;

    private static final String TAG = "DataProvider";
    /**
     * While true, every query logs its URI at debug level.
     */
    private static final boolean LOGD = true;

    private static final UriMatcher URI_MATCHER;

    /**
     * Column names come from the constant names through toString, so renaming a constant renames
     * the column callers ask for.
     */
    public static enum DataProviderColumns {
        _id, text, img_color, date, icon, icon_text, row_background, row_background_header, row_divider, inline_padding
    }

    public static enum LiveViewColumns {
        _ID, DESCRIPTION, DATE, TIME, COLOR, INTENT
    }

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY, "data/*", URI_DATA);
        URI_MATCHER.addURI(AUTHORITY, "liveview/*", URI_LIVE_VIEW);
    }

    public static final String[] PROJECTION_LIVE_VIEW = {
        LiveViewColumns._ID.toString(),
        LiveViewColumns.DESCRIPTION.toString(),
        LiveViewColumns.DATE.toString(),
        LiveViewColumns.TIME.toString(),
        LiveViewColumns.COLOR.toString(),
        LiveViewColumns.INTENT.toString()
    };

    /**
     * Lists every data column in declaration order; query itself uses the caller's projection for
     * data URIs.
     */
    public static final String[] PROJECTION_APPWIDGETS = {
        DataProviderColumns._id.toString(),
        DataProviderColumns.text.toString(),
        DataProviderColumns.img_color.toString(),
        DataProviderColumns.date.toString(),
        DataProviderColumns.icon.toString(),
        DataProviderColumns.icon_text.toString(),
        DataProviderColumns.row_background.toString(),
        DataProviderColumns.row_background_header.toString(),
        DataProviderColumns.row_divider.toString(),
        DataProviderColumns.inline_padding.toString()
    };

    /**
     * Static, so all instances share whichever context the first onCreate stored.
     */
    private static Context ctx = null;

    public ScrollingInlineDataProvider() {
    }

    @Override
    public boolean onCreate() {
        // Only the first onCreate sets it; later instances keep the earlier context.
        if (ctx==null) {
            ctx = getContext();
        }

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        if (LOGD) Log.d(TAG, "query");
        if (LOGD) Log.d(TAG, "uri:" + uri);

        Cursor cursor;
        /* Return cursor for appropriate URI type */
        switch (URI_MATCHER.match(uri)) {

            case URI_DATA: {
                ScrollingWidgetMatrixCursor emptyCursor = null;
                int widgetId = Integer.parseInt(uri.getLastPathSegment());
                SharedPreferences prefs = AWPreferenceUtils.fetchPreferences(ctx, widgetId);
                // Row limit comes from the widget's preferences, 40 when unset.
                int rowLimit = prefs.getInt(ctx.getString(R.string.scrolling_row_count_uri), 40);
                List<DateRow> rows = WidgetHelper.getRows(ctx, prefs, widgetId, rowLimit);
                if (!rows.isEmpty()) {
                    String dateDisplayType = prefs.getString(ctx.getString(R.string.date_display_uri), ctx.getResources().getString(R.string.array_day_date_icon));
                    // The icon layout is also the default when nothing is stored, and the literal
                    // "Date Icon" is accepted alongside the resource string.
                    if (dateDisplayType.equals(ctx.getString(R.string.array_day_date_icon)) || dateDisplayType.equals("Date Icon")) {
                        return new NativeIconScrollingCursorMap(ctx, prefs, widgetId, projection).loadCursor(rows);
                    } else if (dateDisplayType.equals(ctx.getString(R.string.array_day_date_row))) {
                        // With the multi-day option on, the row map builds through buildMultiDay
                        // instead of loadCursor.
                        boolean multiDay = prefs.getBoolean(ctx.getString(R.string.show_multiday_for_each_day_uri), false);
                        if (multiDay) {
                            return new NativeRowScrollingCursorMap(ctx, prefs, widgetId, projection).buildMultiDay(rows);
                        } else {
                            return new NativeRowScrollingCursorMap(ctx, prefs, widgetId, projection).loadCursor(rows);
                        }
                    } else if (dateDisplayType.equals(ctx.getString(R.string.array_day_date_inline))) {
                        return new NativeInlineScrollingCursorMap(ctx, prefs, widgetId, projection).loadCursor(rows);
                    }
                    // Any other display type falls through to the live view cursor
                } else {
                    // Reached only for an empty row list: one message row. The cursor's columns are
                    // the caller's projection.
                    emptyCursor = new ScrollingWidgetMatrixCursor(projection);
                    try {
                        // Runs exactly once, giving one message row.
                        for (int i = 0; i < 1; i++) {
                            // Columns of the projection not named below stay null in the row.
                            String[] row = new String[projection.length];
                            int index = 0;
                            for (String projectionValue : projection) {

                                if (DataProviderColumns.date.toString().equals(projectionValue)) {
                                    row[index] = "No events or no calendars selected";
                                } else if (DataProviderColumns.text.toString().equals(projectionValue)) {
                                    row[index] = "No events or no calendars selected";
                                } else if (DataProviderColumns._id.toString().equals(projectionValue)) {
                                    row[index] = new Intent().toURI(); // the blank click: a tap opens nothing
                                }

                                index++;
                            }
                            emptyCursor.addRow(row);
                        }
                    } catch (Exception e) {
                        // On failure the trace is printed and the cursor is returned as it is,
                        // possibly without its row.
                        e.printStackTrace();
                    }
                    return emptyCursor;
                }
            }

            case URI_LIVE_VIEW: {
                int widgetId = Integer.parseInt(uri.getLastPathSegment());
                SharedPreferences prefs = AWPreferenceUtils.fetchPreferences(ctx, widgetId);
                // Fixed at six rows, ignoring the row count preference.
                int rowLimit = 6;
                List<DateRow> rows = WidgetHelper.getRows(ctx, prefs, widgetId, rowLimit);
                // Uses PROJECTION_LIVE_VIEW whatever projection the caller passed.
                cursor = new LiveViewCursorMap(ctx, prefs, widgetId, PROJECTION_LIVE_VIEW).loadCursor(rows);
                break;
            }

            default: {
                // Unmatched URIs fail here instead of returning a null cursor.
                throw new IllegalStateException("Unrecognized URI:" + uri);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        //NOP
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        //NOP
        return 0;
    }

}
