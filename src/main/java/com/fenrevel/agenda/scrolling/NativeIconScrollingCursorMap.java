/*
 * Builds the cursor for the date icon display, one row per date row, filling only the requested
 * projection columns. It tracks the previous row's Julian day so the date icon appears once per
 * day when one date per day is on. A row without an icon can carry the date in the padding column
 * instead, so the text stays indented. An exception stops the fill and returns the rows added so
 * far.
 */
package com.fenrevel.agenda.scrolling;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.SpannableStringBuilder;
import android.util.Log;

import com.evvefen.android.agenda.util.MoreDateUtils;
import com.evvefen.android.domain.DateRow;
import com.evvefen.android.domain.RowType;
import com.fenrevel.agenda.layout.format.SimpleEventFormatter;
import com.fenrevel.agenda.preference.AgendaWidgetPreferenceHelper;
import com.fenrevel.agenda.provider.ScrollingInlineDataProvider.DataProviderColumns;
import com.fenrevel.agenda.skin.util.SkinHelper;

import java.util.List;

/**
 * Maps rows to the columns of the date icon layout: the date sits in an icon at the left of each
 * row, and the text beside it.
 */
public class NativeIconScrollingCursorMap extends AbstractScrollingCursorMap {
	SimpleEventFormatter mFormatter;

	public NativeIconScrollingCursorMap(Context context, SharedPreferences preferences,
			int appWidgetId,
			String[] projection) {
		super(context, preferences, appWidgetId, projection);
		mFormatter = new SimpleEventFormatter(mContext, mAppWidgetId);
	}

	@Override
	public Cursor loadCursor(List<DateRow> dateRows) {
		long startTime = System.currentTimeMillis();

		ScrollingWidgetMatrixCursor ret = new ScrollingWidgetMatrixCursor(mProjection);

		// This holds the previous row's Julian day; the j == 0 check covers the first row, so the
		// starting 0 is never compared.
		int currentDay = 0;

		try {
			for (int j = 0; j < dateRows.size(); ++j) {
				Object[] values = new Object[mProjection.length];
				DateRow row = dateRows.get(j);

				// The Julian day is worked out with mTime, kept by the superclass, so rows on the
				// same calendar day compare equal.
				int rowDay = row.getJulianDay(mTime);
				// A task whose date is near the epoch counts as undated.
				boolean noDateTask = row.type == RowType.TASK && MoreDateUtils.isNearEpoch(row.date);

				/*
				 * the icon shows on the first row of each day, or on every row when one date
				 * per day is off; undated tasks never get one
				 */
				boolean showIcon = !noDateTask
						&& (j == 0 || currentDay != rowDay || !mFormatter.oneDatePerDay);

				// The icon text is built for every row, because the padding column may need it
				// when the icon is hidden.
				String iconDate = getIconDate(row);

				for (int i = 0, count = mProjection.length; i < count; ++i) {
					String column = mProjection[i];

					if (DataProviderColumns._id.toString().equals(column)) {
						// The _id column carries the row's click intent, not a numeric id.
						values[i] = getRowClick(row);
					} else if (DataProviderColumns.date.toString().equals(column)) {
						values[i] = getDateRowDescription(row, mFormatter, mNow, true, true);
					} else if (DataProviderColumns.img_color.toString().equals(column)) {
						values[i] = getRowColor(row, mFormatter, mBitmapHelper, mSkin,
								AgendaWidgetPreferenceHelper.getRowColorIcon(mContext, mPreferences, row));
					} else if (DataProviderColumns.text.toString().equals(column)) {
						values[i] = row.description;
					} else if (DataProviderColumns.icon.toString().equals(column)) {
						// A null value lets the list show the mapping's default resource in place
						// of the date icon background.
						values[i] = showIcon ? Integer.valueOf(SkinHelper.BACKGROUND_RESOURCES[7][0]) : null;
					} else if (DataProviderColumns.icon_text.toString().equals(column)) {
						values[i] = showIcon ? iconDate : null;
					} else if (DataProviderColumns.inline_padding.toString().equals(column)) {
						// Rows without an icon keep its width when indenting is on: the date
						// goes here and the list shows it invisible.
						values[i] = !showIcon && mFormatter.indentNoDateRows ? iconDate : null;
					} else if (DataProviderColumns.row_background.toString().equals(column)) {
						values[i] = getRowBackgroundColor(mFormatter);
					} else if (DataProviderColumns.row_divider.toString().equals(column)) {
						Object divider = getDivider();
						// When there is no divider, the row background takes its place, so the
						// divider blends into the row.
						if (divider == null) divider = getRowBackgroundColor(mFormatter);
						values[i] = divider;
					}
				}

				// This is updated after the columns are filled, so the next row compares against
				// this one. Example: with one date per day on, days 100, 100, 101 show icons on
				// rows 0 and 2.
				currentDay = rowDay;

				ret.addRow(values);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.d(TAG, "query data refreshed in " + (System.currentTimeMillis() - startTime) + "ms");

		return ret;
	}

	/**
	 * The row's date as icon text, in the icon date text appearance.
	 */
	private String getIconDate(DateRow row) {
		// The formatter's text appearance is applied first, then applyFontSize sets the size for
		// the same "icon_date_text" style.
		SpannableStringBuilder b = new SpannableStringBuilder(mFormatter.getDate(row));

		mFormatter.applyTextAppearanceAndSize(b, "icon_date_text", true);

		return applyFontSize(b, "icon_date_text");
	}
}
