/*
 * Feeds rows to scrolling widgets and live view clients through two routes, data/<widgetId> and
 * liveview/<widgetId>. Each route parses the widget id from the last path segment, loads that
 * widget's preferences and fetches its event rows through WidgetHelper. The data route picks a
 * cursor map by the date display preference, or returns a one-row placeholder when there are no
 * events. The live view route uses a fixed projection and at most six rows. All methods share the
 * static context that onCreate stores, and writes are no-ops.
 */
package com.fenrevel.agenda.gold.provider;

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
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.scrolling.LiveViewCursorMap;
import com.fenrevel.agenda.scrolling.NativeIconScrollingCursorMap;
import com.fenrevel.agenda.scrolling.NativeInlineScrollingCursorMap;
import com.fenrevel.agenda.scrolling.NativeRowScrollingCursorMap;
import com.fenrevel.agenda.scrolling.ScrollingWidgetMatrixCursor;
import com.fenrevel.agenda.util.AWPreferenceUtils;
import com.fenrevel.agenda.util.WidgetHelper;

import java.util.List;

public class ScrollingInlineDataProvider extends ContentProvider {

    /**
     * Class Constants
     */

    public static enum DataProviderColumns {
        /**
         * Each constant's name is used as a column name through toString, so renaming a constant
         * renames the column.
         */
        _id, text, img_color, date, icon, icon_text, row_background, row_background_header, row_divider, inline_padding
    }

    public static enum LiveViewColumns {
        _ID, DESCRIPTION, DATE, TIME, COLOR, INTENT
    }

    private static final String TAG = "DataProvider";
    public static final String AUTHORITY = "com.fenrevel.agenda.gold.provider";

    public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY);
    public static final Uri CONTENT_URI_MESSAGES = CONTENT_URI.buildUpon().appendEncodedPath("data").build();
    private static final boolean LOGD = true;

    /**
     * URI ID for route: /data/*
     */
    private static final int URI_DATA = 0;
    /**
     * URI ID for route: /liveview/*
     */
    private static final int URI_LIVE_VIEW = 1;
    /**
     * UriMatcher, used to decode incoming URIs.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The asterisk matches any single segment, so data/abc also matches and then fails in
        // parseInt with NumberFormatException.
        URI_MATCHER.addURI(AUTHORITY, "data/*", URI_DATA);
        URI_MATCHER.addURI(AUTHORITY, "liveview/*", URI_LIVE_VIEW);
    }

    /**
     * Column projections.
     */
    public static final String[] PROJECTION_LIVE_VIEW = new String[] {
            LiveViewColumns._ID.toString(),
            LiveViewColumns.DESCRIPTION.toString(),
            LiveViewColumns.DATE.toString(),
            LiveViewColumns.TIME.toString(),
            LiveViewColumns.COLOR.toString(),
            LiveViewColumns.INTENT.toString(),
    };



    public static final String[] PROJECTION_APPWIDGETS = new String[] {
            DataProviderColumns._id.toString(),
            DataProviderColumns.text.toString(),
            DataProviderColumns.img_color.toString(),
            DataProviderColumns.date.toString(),
            DataProviderColumns.icon.toString(),
            DataProviderColumns.icon_text.toString(),
            DataProviderColumns.row_background.toString(),
            DataProviderColumns.row_background_header.toString(),
            DataProviderColumns.row_divider.toString(),
            DataProviderColumns.inline_padding.toString(),

    };




    /**
     * Static, so it is shared by every instance. query relies on onCreate having set it first.
     */
    private static Context ctx = null;


    /**
     * Initializes the content provider when it is created.
     */
    @Override
    public boolean onCreate() {
        // Only the first instance's context is kept; later onCreate calls leave it unchanged.
        if(ctx == null) {
            ctx = this.getContext();
        }
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // getType and insert return null, and update and delete return 0, so this provider is
        // effectively read-only.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }
    /**
     *
     * Query a URI

     data/appWidgetId      scrolling appwidget rows
     liveview/appWidgetId  Liveview clients

     */


    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        Log.d(TAG, "query");
        Cursor ret = null;
        Log.d(TAG, "uri:" + uri);



        switch (URI_MATCHER.match(uri)) {
            case URI_DATA: {

                    // For data/17 the id is 17. A non-numeric segment throws
                    // NumberFormatException.
                    int appWidgetId = Integer.parseInt(uri.getLastPathSegment());
                    SharedPreferences prefs = AWPreferenceUtils.fetchPreferences(ctx, appWidgetId);
                    // If the widget has no stored row count, it falls back to 40 rows.
                    int maxEvents = prefs.getInt(ctx.getString(R.string.scrolling_row_count_uri), 40);

                    List<DateRow> rows = WidgetHelper.getRows(ctx, prefs, appWidgetId, maxEvents);
                    // When there are events, the layout depends on the date display preference.
                    if(!rows.isEmpty()){

                    String dateDisplay = prefs.getString(ctx.getString(R.string.date_display_uri), ctx.getResources().getString(R.string.array_day_date_icon));
                    // The icon layout is chosen by either the localized resource string or the
                    // literal "Date Icon".
                    if (dateDisplay.equals(ctx.getString(R.string.array_day_date_icon)) || dateDisplay.equals("Date Icon")) {
                        return new NativeIconScrollingCursorMap(ctx, prefs, appWidgetId, projection).loadCursor(rows);
                    } else if (dateDisplay.equals(ctx.getString(R.string.array_day_date_row))) {
                        // In row layout, the multi-day flag, which defaults to false, decides
                        // between buildMultiDay and the plain loadCursor.
                        if(prefs.getBoolean(ctx.getString(R.string.show_multiday_for_each_day_uri), false)) {
                            return new NativeRowScrollingCursorMap(ctx, prefs, appWidgetId, projection).buildMultiDay(rows);
                        } else {
                            return new NativeRowScrollingCursorMap(ctx, prefs, appWidgetId, projection).loadCursor(rows);
                        }
                    } else if(dateDisplay.equals(ctx.getString(R.string.array_day_date_inline))) {
                        return new NativeInlineScrollingCursorMap(ctx, prefs, appWidgetId, projection).loadCursor(rows);
                    }
                    // An unknown date display falls through to the live view query

                } else {
                    // Builds one placeholder row from the caller's projection. The date and text
                    // columns get the message, _id gets the URI of an empty Intent, and every
                    // other column stays null.
                    ScrollingWidgetMatrixCursor cursor = new ScrollingWidgetMatrixCursor(projection);
                    try {
                        // The loop runs exactly once, producing the single placeholder row.
                        for(int x = 0; x < 1; x++) {
                            Object[] row = new Object[projection.length];
                            for(int y=0, z=row.length ; y< z; y++){
                                String column = projection[y];
                                if(DataProviderColumns.date.toString().equals(column)) {
                                    row[y] = "No events or no calendars selected";
                                } else if(DataProviderColumns.text.toString().equals(column)) {
                                    row[y] = "No events or no calendars selected";
                                } else if(DataProviderColumns._id.toString().equals(column)) {
                                    row[y] = new Intent().toURI(); // the blank click: a tap opens nothing
                                }
                            }

                            cursor.addRow(row);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    ret = cursor;
                    break;
                }
            }
            // This case is also reached from the data route. It parses the widget id again from
            // the same segment, refetches the preferences, caps the list at 6 rows and ignores the
            // caller's projection in favour of PROJECTION_LIVE_VIEW.
            case URI_LIVE_VIEW: {

                int appWidgetId = Integer.parseInt(uri.getLastPathSegment());
                SharedPreferences prefs = AWPreferenceUtils.fetchPreferences(ctx, appWidgetId);
                List<DateRow> rows = WidgetHelper.getRows(ctx, prefs, appWidgetId, 6);
                ret = new LiveViewCursorMap(ctx, prefs, appWidgetId, PROJECTION_LIVE_VIEW).loadCursor(rows);

                break;
            }
            default:
                // Any other path throws instead of returning a null cursor.
                throw new IllegalStateException("Unrecognized URI:" + uri);
        }

        return ret;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        return 0;
    }

}
