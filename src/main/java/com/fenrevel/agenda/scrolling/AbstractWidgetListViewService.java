/*
 * Starts and stops a launcher-drawn scrolling list for one widget through broadcasts. The
 * constructor takes the widget id from the intent that created the service. sendAPI1Mapping turns
 * the subclass's mapping rows into parallel arrays and broadcasts them with the list layout, the
 * item layout, this widget's data URI and the cursor projection. The static onClose broadcasts the
 * matching close for a widget id and URI.
 */
package com.fenrevel.agenda.scrolling;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenrevel.agenda.R;
import com.fenrevel.agenda.provider.ScrollingInlineDataProvider;
import com.fenrevel.agenda.util.WidgetHelper;

/**
 * Scrolling for launchers before Honeycomb, through their scrollable widget API (API 1): the
 * launcher puts a list in place of the widget's row container and fills its items from our
 * provider's cursor, binding each mapped view to a cursor column. The subclasses give the item
 * layout and the mapping of one date display.
 */
public abstract class AbstractWidgetListViewService {

	protected static final String TAG = "AbstractWidgetListViewService";

	/**
	 * Every action and extra name starts with this prefix, which must match the names the launcher
	 * listens for.
	 */
	private static final String PNAME = "mobi.intuitit.android.hpp.";

	private static final String ACTION_SCROLL_WIDGET_START = PNAME + "ACTION_SCROLL_WIDGET_START";
	private static final String ACTION_SCROLL_WIDGET_CLOSE = PNAME + "ACTION_SCROLL_WIDGET_CLOSE";

	private static final String EXTRA_VIEW_ID = PNAME + "EXTRA_VIEW_ID";
	private static final String EXTRA_LISTVIEW_LAYOUT_ID = PNAME + "EXTRA_LISTVIEW_LAYOUT_ID";
	private static final String EXTRA_ITEM_LAYOUT_ID = PNAME + "EXTRA_ITEM_LAYOUT_ID";
	private static final String EXTRA_DATA_URI = PNAME + "EXTRA_DATA_URI";
	private static final String EXTRA_PROJECTION = PNAME + "EXTRA_PROJECTION";
	private static final String EXTRA_ITEM_CHILDREN_CLICKABLE = PNAME + "EXTRA_ITEM_CHILDREN_CLICKABLE";

	private static final String EXTRA_VIEW_IDS = PNAME + "EXTRA_VIEW_IDS";
	private static final String EXTRA_VIEW_TYPES = PNAME + "EXTRA_VIEW_TYPES";
	private static final String EXTRA_CURSOR_INDICES = PNAME + "EXTRA_CURSOR_INDICES";
	private static final String EXTRA_DEFAULT_RESOURCES = PNAME + "EXTRA_DEFAULT_RESOURCES";
	private static final String EXTRA_VIEW_CLICKABLE = PNAME + "EXTRA_VIEW_CLICKABLE";

	/*
	 * how the launcher binds a column to a view
	 */
	protected static final int TYPE_TEXTVIEW = 100;
	/**
	 * An image blob column holds image bytes, which the scrolling cursor stores as PNG; an image
	 * resource column holds a drawable resource id.
	 */
	protected static final int TYPE_IMAGEBLOB = 101;
	protected static final int TYPE_IMAGERESOURCE = 103;

	/*
	 * the fields of one row of getMapping()
	 */
	protected static final int VIEW_ID = 0;
	protected static final int VIEW_TYPE = 1;
	protected static final int CURSOR_INDEX = 2;
	protected static final int DEFAULT_RESOURCE = 3;

	protected Context mContext;
	protected int mAppWidgetId;

	public AbstractWidgetListViewService(Context context, Intent intent) {
		mContext = context;
		// The id is INVALID_APPWIDGET_ID when the intent carries none.
		mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	/**
	 * The layout of one list item.
	 */
	protected abstract int getItemLayout();

	/**
	 * One row per bound view: view id, view type, cursor column of
	 * {@link ScrollingInlineDataProvider#PROJECTION_APPWIDGETS} and the resource shown when the
	 * column is null (0 for none).
	 */
	protected abstract int[][] getMapping();

	/**
	 * Asks the launcher to show this widget's rows as a list.
	 */
	public void sendAPI1Mapping() {
		final int[][] mapping = getMapping();

		int[] viewIds = new int[mapping.length];
		int[] viewTypes = new int[mapping.length];
		int[] cursorIndices = new int[mapping.length];
		int[] defaultResources = new int[mapping.length];
		// a click anywhere on an item opens the row
		boolean[] viewClickable = new boolean[mapping.length];

		// Rows are transposed into four parallel arrays, and index i in each array describes the
		// same view. Example: mapping row 1 gives viewIds[1], viewTypes[1], cursorIndices[1] and
		// defaultResources[1].
		for (int i = 0; i < mapping.length; i++) {
			viewIds[i] = mapping[i][VIEW_ID];
			viewTypes[i] = mapping[i][VIEW_TYPE];
			cursorIndices[i] = mapping[i][CURSOR_INDEX];
			defaultResources[i] = mapping[i][DEFAULT_RESOURCE];
		}

		Intent intent = new Intent(ACTION_SCROLL_WIDGET_START);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		// The launcher puts the list in place of this container view inside the widget layout.
		intent.putExtra(EXTRA_VIEW_ID, R.id.actual_row_container);
		intent.putExtra(EXTRA_LISTVIEW_LAYOUT_ID, R.layout.listview);
		intent.putExtra(EXTRA_ITEM_LAYOUT_ID, getItemLayout());
		// The URI carries the widget id, so each widget's list queries only its own rows.
		intent.putExtra(EXTRA_DATA_URI,
				WidgetHelper.getScrollingUri(mContext.getPackageName(), mAppWidgetId).toString());
		intent.putExtra(EXTRA_PROJECTION, ScrollingInlineDataProvider.PROJECTION_APPWIDGETS);
		// Item children get no clicks of their own, and viewClickable is all false by default, so
		// only whole items are clickable.
		intent.putExtra(EXTRA_ITEM_CHILDREN_CLICKABLE, false);

		intent.putExtra(EXTRA_VIEW_IDS, viewIds);
		intent.putExtra(EXTRA_VIEW_TYPES, viewTypes);
		intent.putExtra(EXTRA_CURSOR_INDICES, cursorIndices);
		intent.putExtra(EXTRA_DEFAULT_RESOURCES, defaultResources);
		intent.putExtra(EXTRA_VIEW_CLICKABLE, viewClickable);

		Log.d(TAG, "sending scroll widget start for " + mAppWidgetId);
		// The broadcast is fire and forget; nothing here learns whether a launcher handled it.
		mContext.sendBroadcast(intent);
	}

	/**
	 * Tells the launcher to release the list, and its cursor on uri, of a widget.
	 */
	public static void onClose(Context context, int appWidgetId, String uri) {
		// The URI sent here must be the same string as the EXTRA_DATA_URI sent at start for the
		// launcher to match the cursor to release.
		Intent intent = new Intent(ACTION_SCROLL_WIDGET_CLOSE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra(EXTRA_DATA_URI, uri);
		context.sendBroadcast(intent);
	}
}
