/*
 * Read-only content provider that serves scrolling widget rows as cursors, one widget per URI. A
 * query on data/<widgetId> loads that widget's preferences, fetches rows through WidgetHelper with
 * the configured row count, and hands them to the cursor builder for the widget's date display
 * setting. When there are no rows it returns a one-row placeholder instead.
 * notifyDatabaseModification signals a change on the same per-widget URI and uses the static
 * context stored by onCreate.
 */
package com.fenrevel.agenda;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.evvefen.android.domain.DateRow;
import com.fenrevel.agenda.preference.SharedPreferencesManager;
import com.fenrevel.agenda.scrolling.NativeIconScrollingCursorMap;
import com.fenrevel.agenda.scrolling.NativeInlineScrollingCursorMap;
import com.fenrevel.agenda.scrolling.NativeRowScrollingCursorMap;
import com.fenrevel.agenda.scrolling.ScrollingWidgetMatrixCursor;
import com.fenrevel.agenda.util.WidgetHelper;

import java.util.List;

public class ScrollingInlineDataProvider extends ContentProvider {
	
	private final static boolean LOGD = true;
    public static final String AUTHORITY = "com.fenrevel.agenda.provider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * Base for per-widget URIs: appending a widget id gives the path data/<id> that URI_MATCHER
     * accepts.
     */
    public static final Uri CONTENT_URI_MESSAGES = CONTENT_URI.buildUpon().appendEncodedPath("data").build();
    private static final String TAG = "DataProvider";

    /** URI match code for widget data. */
    private static final int URI_DATA = 0;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The * wildcard accepts any last segment, but query parses it with Integer.parseInt, so a
        // non-numeric segment throws NumberFormatException.
        URI_MATCHER.addURI(AUTHORITY, "data/*", URI_DATA);
    }
    
    public enum DataProviderColumns {
        _id,
        text,
        img_color,
        date,
        icon,
        icon_text,
        row_background,
        row_background_header
    }
    
    /**
     * Column names in enum declaration order, built from the enum so they equal the strings the
     * query code compares projection entries against.
     */
    public static final String[] PROJECTION_APPWIDGETS = new String[] { DataProviderColumns._id.toString(),
												    			DataProviderColumns.text.toString(),
												    			DataProviderColumns.img_color.toString(),
												    			DataProviderColumns.date.toString(),
												    			DataProviderColumns.icon.toString(),
												    			DataProviderColumns.icon_text.toString(),
												    			DataProviderColumns.row_background.toString(),
                                                                DataProviderColumns.row_background_header.toString()                            
    														  };

	/**
	 * Static so notifyDatabaseModification and ContObserver can reach a context without an
	 * instance; only the first onCreate sets it.
	 */
	private static Context ctx = null;
    
    /**
     * With a null handler, onChange is called without being posted to a Handler; each change sends
     * a notify for every current widget id.
     */
    private class ContObserver extends ContentObserver{

		public ContObserver() {
			super(null);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			for(int id : WidgetHelper.getCurrentWidgetIds(ctx)){
				ScrollingInlineDataProvider.notifyDatabaseModification(id);
			}
		}
		
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		//readOnly
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		//readOnly
		return null;
	}

	@Override
	public boolean onCreate() {
		// The null check keeps the first stored context if onCreate runs more than once in the
		// process.
		if(ctx == null) 
			ctx = getContext();
		return true;
	}
    
	@Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if(LOGD)Log.d(TAG, "query");
        Cursor cursor = null;
        switch (URI_MATCHER.match(uri)) {
	        case URI_DATA:
            // For data/7 the last segment gives widget id 7, which picks that widget's
            // SharedPreferences through SharedPreferencesManager.
            final int appWidgetId = Integer.parseInt(uri.getLastPathSegment());
            SharedPreferences prefs = SharedPreferencesManager.getSharedPreferencesManager().
            		getSharedPreferences(getContext().getApplicationContext(), appWidgetId);
            // The row count falls back to 40 when the widget has no stored value.
            int rowCount = prefs.getInt(getContext().getString(R.string.scrolling_row_count_uri), 40);
            List<DateRow> rows = WidgetHelper.getRows(ctx, prefs, appWidgetId, rowCount);
            if(!rows.isEmpty()){ //data available
            	// The display mode defaults to the icon layout; the row layout also checks the
            	// multiday preference and uses buildMultiDay instead of loadCursor when it is
            	// true.
            	String display = prefs.getString(getContext().getString(R.string.date_display_uri), getContext().getResources().getString(R.string.array_day_date_icon));
            	if(display.equals(getContext().getString(R.string.array_day_date_icon))){
            		cursor = new NativeIconScrollingCursorMap(ctx, prefs, appWidgetId, projection).loadCursor(rows);
            	}else if(display.equals(getContext().getString(R.string.array_day_date_row))){
            		if(prefs.getBoolean(ctx.getString(R.string.show_multiday_for_each_day_uri), false))
            			cursor = new NativeRowScrollingCursorMap(ctx, prefs, appWidgetId, projection).buildMultiDay(rows);
            		else
            			cursor = new NativeRowScrollingCursorMap(ctx, prefs, appWidgetId, projection).loadCursor(rows);
            	}else if(display.equals(getContext().getString(R.string.array_day_date_inline))){
            		cursor = new NativeInlineScrollingCursorMap(ctx, prefs, appWidgetId, projection).loadCursor(rows);
            	}else{
            		// A stored display value that matches none of the three options ends the query
            		// with an exception rather than an empty cursor.
            		throw new IllegalStateException("Unrecognized URI:" + uri);
            	}
            }else{ //no data available
		    	 // Cursor for the empty case: one row, whose columns other than date, text and _id
		    	 // stay null.
		    	 ScrollingWidgetMatrixCursor emptyCursor = new ScrollingWidgetMatrixCursor(projection);
		        try{
		        	// The loop runs exactly once, so the placeholder cursor holds a single row.
		        	for(int j = 0; j < 1; j++){        		
		                Object[] values = new Object[projection.length];
		                for (int i = 0; i < projection.length; i++) {                    
		                    final String column = projection[i];
		                    if(DataProviderColumns.date.toString().equals(column)){
		                    	values[i] = "No events or no calendars selected";
		                    }else if(DataProviderColumns.text.toString().equals(column)){
		                    	values[i] = "No events or no calendars selected";
		                    }else if(DataProviderColumns._id.toString().equals(column)){
		                    	values[i] = new Intent().toURI(); // the blank click: a tap opens nothing
		                    }
		                }
		                emptyCursor.addRow(values); 
	               }
		         } catch (Exception e) {
		                e.printStackTrace();
		         }
		        return emptyCursor;
            }
            break;
        default:
            throw new IllegalStateException("Unrecognized URI:" + uri);
        }
        return cursor;
    }

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		//our databases are readOnly
		return 0;
	}

	public static void notifyDatabaseModification(int appwidgetId) {
        // Widget id 7 yields the data/7 path under CONTENT_URI_MESSAGES, the same URI that query
        // serves, so observers of that widget's data are notified; ctx must already be set by
        // onCreate.
        Uri appwidgetUri = CONTENT_URI_MESSAGES.buildUpon().appendEncodedPath(Integer.toString(appwidgetId)).build();
        Log.d(TAG,"notifyDatabaseModification -> UPDATE widgetUri : " + appwidgetUri);
        ctx.getContentResolver().notifyChange(appwidgetUri, null);
    }

}
