/*
 * Builds a cursor for the live view columns from the given date rows. For each row it fills every
 * requested projection column it knows and leaves any other column null. An exception stops the
 * fill, but the rows added so far are kept and the cursor is still returned.
 */
package com.fenrevel.agenda.scrolling;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.evvefen.android.domain.DateRow;
import com.fenrevel.agenda.layout.format.SimpleEventFormatter;
import com.fenrevel.agenda.provider.ScrollingInlineDataProvider.LiveViewColumns;

import java.util.List;

/**
 * Maps rows to the plain-text live view columns: one cursor row per DateRow, with the row's
 * position as its _ID and its click intent as an intent-scheme URI.
 */
public class LiveViewCursorMap extends AbstractScrollingCursorMap {
	SimpleEventFormatter mFormatter;

	public LiveViewCursorMap(Context context, SharedPreferences preferences,
			int appWidgetId,
			String[] projection) {
		super(context, preferences, appWidgetId, projection);
		mFormatter = new SimpleEventFormatter(mContext, mAppWidgetId);
	}

	@Override
	public Cursor loadCursor(List<DateRow> dateRows) {
		long startTime = System.currentTimeMillis();

		ScrollingWidgetMatrixCursor ret = new ScrollingWidgetMatrixCursor(mProjection);

		try {
			for (int j = 0; j < dateRows.size(); ++j) {
				Object[] values = new Object[mProjection.length];
				DateRow row = dateRows.get(j);

				for (int i = 0, count = mProjection.length; i < count; ++i) {
					String column = mProjection[i];

					// _ID is the row's position, so ids run from 0 to n-1 and change whenever rows
					// are added or removed.
					if (LiveViewColumns._ID.toString().equals(column)) {
						values[i] = j;
					} else if (LiveViewColumns.DESCRIPTION.toString().equals(column)) {
						values[i] = row.description;
					} else if (LiveViewColumns.DATE.toString().equals(column)) {
						values[i] = mFormatter.getDate(row);
					} else if (LiveViewColumns.TIME.toString().equals(column)) {
						// toString drops any styling spans, because this column is plain text.
						values[i] = mFormatter.getRowTime(row, true, true).toString();
					} else if (LiveViewColumns.COLOR.toString().equals(column)) {
						values[i] = row.color;
					} else if (LiveViewColumns.INTENT.toString().equals(column)) {
						values[i] = getRowClick(row);
					}
				}

				ret.addRow(values);
			}
		} catch (Exception e) {
			// Rows before the failing one stay in the cursor, and the failing row is not added.
			e.printStackTrace();
		}

		Log.d(TAG, "live view data refreshed in " + (System.currentTimeMillis() - startTime) + "ms");

		return ret;
	}
}
