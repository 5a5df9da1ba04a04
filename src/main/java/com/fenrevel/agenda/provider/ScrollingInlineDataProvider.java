/*
 * Serves agenda rows to other apps as read-only cursors. query matches the Uri against data/<id>
 * or liveview/<id> and parses the last path segment as the widget id. It then loads that widget's
 * preferences and rows and hands them to a cursor map. For data Uris the map is picked by the
 * stored date display setting. onCreate stores the Context in a static field that query reads, so
 * query depends on onCreate having run first. Insert, update, delete and getType change nothing
 * and return 0 or null.
 */
package com.fenrevel.agenda.provider;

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

/**
 * A ContentProvider for other apps/devices that want access to Agenda Widget data
 * 
 *
 */
public class ScrollingInlineDataProvider extends ContentProvider {
	
	/**
	 * Our content authority
	 */
	public static final String AUTHORITY = "com.fenrevel.agenda.provider";
	
	/**
	 * Base URI of this provider
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	/**
	 * Content Uri for our main data
	 */
	public static final Uri CONTENT_URI_MESSAGES = 
		CONTENT_URI.buildUpon().appendEncodedPath("data").build();
	
	/**
	 * A compile-time true, so every query logs its Uri under TAG.
	 */
	private static final boolean LOGD = true;
	private static final String TAG = "DataProvider";
	
	/**
	 * Code for our Uri Matcher
	 */
	private static final int URI_DATA = 0;
	private static final int URI_LIVE_VIEW = 1;
	/**
	 * Filled in the static block below: data Uris map to URI_DATA (0), liveview Uris map to
	 * URI_LIVE_VIEW (1), and anything else gives NO_MATCH.
	 */
	private static final UriMatcher URI_MATCHER;
	
	/**
	 * The columns we use for live view layout
	 */
	public static enum LiveViewColumns {
		_ID,
		DESCRIPTION,
		DATE,
		TIME,
		COLOR,
		INTENT
	}
	
	/**
	 * The live view branch always builds its cursor with this projection, whatever projection the
	 * caller passes.
	 */
	public static final String[] PROJECTION_LIVE_VIEW = 
		new String[] {
			LiveViewColumns._ID.toString(),
			LiveViewColumns.DESCRIPTION.toString(),
			LiveViewColumns.DATE.toString(),
			LiveViewColumns.TIME.toString(),
			LiveViewColumns.COLOR.toString(),
			LiveViewColumns.INTENT.toString(),
	};
	
	
    /**
     * Columns for events data 
     */
    public enum DataProviderColumns {
    	_id,
    	text,
    	img_color,
    	date,
    	icon,
    	icon_text,
    	row_background,
    	row_background_header,
    	row_divider,
    	inline_padding
    }
    
    /**
     * A list of projected columns returned from the provider, matching the
     * DataProviderColumns column list.
     */
	public static final String[] PROJECTION_APPWIDGETS =
		new String[] {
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
	 * Static context variable for ctx.getResources()
	 */
	private static Context ctx = null;
	
	/**
	 * Setup our URI matcher
	 */
	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI(AUTHORITY, "data/*", URI_DATA);
		URI_MATCHER.addURI(AUTHORITY, "liveview/*", URI_LIVE_VIEW);
	}

	/**
	 * Get our Context
	 * @return true
	 */
	@Override
	public boolean onCreate() {
		// The field is static, so the first instance's Context is kept and shared by every later
		// query.
		if(ctx == null)
			ctx = getContext();
		
		return true;
	}

	/**
	 * Not supported: NOOP
	 * @return 0
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 * Not supported: NOOP
	 * @return null
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Not supported: NOOP
	 * @return null
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}
	
	/**
	 * Implement the ContentProvider query() method.
	 * 
	 * @param uri
	 *            The URI the request was sent to
	 * @param projection
	 *            A projection defining the results in the cursor. Should match
	 *            {@link DataProviderColumns} or a subset thereof
	 * @param selection
	 *            Not used. Should be NULL.
	 * @param selectionArgs
	 *            Not used. Should be NULL.
	 * @return a Cursor populated with the widget's rows
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder){
		
		if (LOGD) {
			Log.d(TAG, "query");
			Log.d(TAG, "uri:" + uri);
		}
		int appWidgetId;
		int days;
		Cursor cursor = null;
		SharedPreferences preferences;
		List<DateRow> rows; 
		switch (URI_MATCHER.match(uri)) {
			// If this is the data 
			case URI_DATA: {
				
				
				// parseInt throws NumberFormatException when the last segment is not a number, so
				// a Uri like data/abc fails here.
				appWidgetId = Integer.parseInt(uri.getLastPathSegment());
			
				preferences = AWPreferenceUtils.fetchPreferences(ctx, appWidgetId);
				
				// When the preference is unset, 40 is passed to WidgetHelper.getRows as the day
				// count.
				days = preferences.getInt(ctx.getString(R.string.scrolling_row_count_uri), 40);
				
				rows = WidgetHelper.getRows(ctx, preferences, appWidgetId, days);
				
				if (!rows.isEmpty()) {
					
					String currentDateDisplay = preferences.getString(
							ctx.getString(R.string.date_display_uri), 
							ctx.getResources().getString(R.string.array_day_date_row));
					
				
					// The stored value is compared with both the resource string and the literal
					// "Date Icon", so either form selects the icon layout.
					if (currentDateDisplay.equals(ctx.getString(R.string.array_day_date_icon)) ||
							currentDateDisplay.equals("Date Icon"))
						return new NativeIconScrollingCursorMap(
								ctx,
								preferences, 
								appWidgetId,
								projection).loadCursor(rows);
					
					// For the row layout, the multiday preference (default false) decides between
					// buildMultiDay and plain loadCursor. Both calls use a fresh
					// NativeRowScrollingCursorMap.
					if (currentDateDisplay.equals(ctx.getString(R.string.array_day_date_row)))
						return (preferences.getBoolean(
								ctx.getString(R.string.show_multiday_for_each_day_uri), false)) ?
										new NativeRowScrollingCursorMap(
												ctx, 
												preferences, 
												appWidgetId,
												projection).buildMultiDay(rows) : 
													new NativeRowScrollingCursorMap(
															ctx, 
															preferences, 
															appWidgetId,
															projection).loadCursor(rows);
						
					if (currentDateDisplay.equals(ctx.getString(R.string.array_day_date_inline)))
						return new NativeInlineScrollingCursorMap(
								ctx,
								preferences, 
								appWidgetId,
								projection).loadCursor(rows);
				} else {
					
					// With no rows, the cursor gets a single placeholder row. Requested columns
					// other than date, text and _id stay null in that row.
					cursor = new ScrollingWidgetMatrixCursor(projection);
					
					Object[] row;
					
					try {
							row = new Object[projection.length];
							
							for (int j=0; j<projection.length; j++) {
								String column = projection[j];
								if (DataProviderColumns.date.toString().equals(column))
									row[j] = "No events or no calendars selected";
								else if (DataProviderColumns.text.toString().equals(column))
									row[j] = "No events or no calendars selected";
								else if (DataProviderColumns._id.toString().equals(column))
									row[j] = new Intent().toURI(); // the blank click: a tap opens nothing
							}
						
							((ScrollingWidgetMatrixCursor) cursor).addRow(row);
						
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					
					return cursor;
				}
				
				// an unknown date display falls through to the live view data
			}
			// If this is asking for our live view data
			case URI_LIVE_VIEW: {
				
				// The live view uses a fixed count of 6 in place of the stored row count.
				appWidgetId = Integer.parseInt(uri.getLastPathSegment());
				preferences = AWPreferenceUtils.fetchPreferences(ctx, appWidgetId);
				rows = WidgetHelper.getRows(ctx, preferences, appWidgetId, 6);
			
				cursor = new LiveViewCursorMap(ctx, preferences, appWidgetId, PROJECTION_LIVE_VIEW).loadCursor(rows);
				
				break;
			}
			default: {
				// Unknown Uris throw instead of returning a null cursor.
				throw new IllegalStateException("Unrecognized URI:" + uri);
			}
		}
		
		// Only the live view branch reaches this return with a cursor. Every data branch that
		// builds a cursor returns from inside the switch.
		return cursor;
	}
	
	/**
	 * Nothing supported for update at this point: NOOP
	 * @return 0
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}


}
