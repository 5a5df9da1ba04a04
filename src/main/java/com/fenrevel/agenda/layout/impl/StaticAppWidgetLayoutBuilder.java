/*
 * Base for layouts that draw their rows into the widget's own RemoteViews. The constructor fixes
 * the current time and the row height choice. prepare, or prepareSample, then loads the rows and
 * draws the frame. build adds an optional top padding row and calls buildView. Only call build
 * when prepare returned true, since buildView expects at least one row. The shared helpers make a
 * row's colour bullet and its clickable text view for subclasses.
 */
package com.fenrevel.agenda.layout.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.format.Time;
import android.view.View;
import android.widget.RemoteViews;

import com.evvefen.android.domain.DateRow;
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.layout.AppWidgetLayoutBuilder;
import com.fenrevel.agenda.layout.format.AgendaEventFormatter;
import com.fenrevel.agenda.util.WidgetHelper;

import java.util.List;

/**
 * Base of the layouts that draw their rows into the widget itself: it loads the rows that fit the
 * widget, draws the toolbars and skin, says so when there is nothing to show, and leaves the
 * rows to buildView.
 */
public abstract class StaticAppWidgetLayoutBuilder extends AppWidgetLayoutBuilder {

	/**
	 * The row layouts of the compact, cozy and comfortable row heights, and their text layouts.
	 */
	private static final int[] ROW_TEXT_LAYOUTS = { R.layout.row_text_compact, R.layout.row_text_cozy,
			R.layout.row_text_comfortable };

	/**
	 * Taken once in the constructor, so every row of one build is compared against the same
	 * instant. mTime holds that same instant, which subclasses use for Julian days.
	 */
	protected long mNow;
	protected Time mTime;
	/**
	 * 0 for standard rows, 1 for medium and 2 for tall.
	 */
	protected int rowHeightPreference;
	protected List<DateRow> dateRows;

	public StaticAppWidgetLayoutBuilder(Context context, int appWidgetId, SharedPreferences prefs) {
		super(context, appWidgetId, prefs);
		mNow = System.currentTimeMillis();
		mTime = new Time();
		mTime.set(mNow);
		// The stored string is matched against the resource values for tall and medium. Anything
		// else, including an unknown value, counts as standard (0).
		String rowHeight = mPrefs.getString(mContext.getString(R.string.row_height_uri),
				mContext.getString(R.string.array_row_height_standard));
		if (rowHeight.equals(mContext.getString(R.string.array_row_height_tall))) {
			rowHeightPreference = 2;
		} else if (rowHeight.equals(mContext.getString(R.string.array_row_height_medium))) {
			rowHeightPreference = 1;
		} else {
			rowHeightPreference = 0;
		}
		views = new RemoteViews(mContext.getPackageName(), R.layout.widget_list_container);
	}

	/**
	 * Adds the rows of dateRows, which holds at least one row, to R.id.actual_row_container.
	 */
	protected abstract void buildView();

	/**
	 * The height in dp of a row of the given height preference.
	 */
	protected int getRowHeight(int rowHeightPreference) {
		// Medium and standard both use row_height here. Dividing by density turns pixels into dp.
		// Example: 96 px at density 2 gives 48.
		int dimension = rowHeightPreference == 2 ? R.dimen.tall_row_height : R.dimen.row_height;
		return (int) (mContext.getResources().getDimension(dimension) / mContext.getResources().getDisplayMetrics().density);
	}

	/**
	 * Draws the frame and loads as many rows as the widget's height holds. With no rows it shows
	 * the no-events text and returns false.
	 */
	@Override
	public boolean prepare() {
		// Example: a height of 250 with rows of 48 asks for 5 rows. A height of 30 gives 0, which
		// Math.max raises to 1.
		int height = WidgetHelper.getWidgetDimensions(providerName)[WidgetHelper.HEIGHT];
		dateRows = WidgetHelper.getRows(mContext, mPrefs, mAppWidgetId, Math.max(1, height / getRowHeight(rowHeightPreference)));
		return prepareFrame();
	}

	@Override
	public boolean prepareSample() {
		dateRows = WidgetHelper.getSampleRows();
		return prepareFrame();
	}

	private boolean prepareFrame() {
		generateHeaderAndFooter();
		setSkin();
		toggleSkinElements();
		generateButtons();
		// Clears earlier rows, so a second prepare on the same views does not stack rows.
		views.removeAllViews(R.id.actual_row_container);
		if (dateRows.isEmpty()) {
			// The message is the user's no-events text, or the resource default.
			views.setTextViewText(R.id.no_calendar, mPrefs.getString(mContext.getString(R.string.no_events_text_uri),
					mContext.getString(R.string.no_events_text_default)));
			views.setViewVisibility(R.id.no_calendar, View.VISIBLE);
			return false;
		}
		views.setViewVisibility(R.id.no_calendar, View.GONE);
		return true;
	}

	@Override
	public RemoteViews build() {
		// Added before buildView, so the padding row sits above the first row.
		if (mPrefs.getBoolean(mContext.getString(R.string.is_top_row_padding_uri), false)) {
			boolean tall = mPrefs.getBoolean(mContext.getString(R.string.top_row_padding_is_tall_uri), false);
			views.addView(R.id.actual_row_container, new RemoteViews(mContext.getPackageName(),
					tall ? R.layout.tall_padding : R.layout.padding_row));
		}
		buildView();
		return views;
	}

	/**
	 * The symbol beside a row, in the row's colour, when the formatter shows calendar colours.
	 */
	protected RemoteViews getCalendarColorRemoteViews(AgendaEventFormatter formatter, int color, int iconRes) {
		// The bullet view is always returned. When colours are off, only its visibility changes.
		RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.row_color_bullet);
		if (formatter.showCalendarColor()) {
			rv.setImageViewResource(R.id.row_color, iconRes);
			// setInt calls the ImageView's setColorFilter by name to tint the icon with the row
			// colour.
			rv.setInt(R.id.row_color, "setColorFilter", color);
		} else {
			// INVISIBLE keeps the bullet's width, so text lines up as if a bullet were there. GONE
			// removes the space.
			rv.setViewVisibility(R.id.row_color, formatter.calendarColorPadding ? View.INVISIBLE : View.GONE);
		}
		return rv;
	}

	/**
	 * The text of a row, opening the row when touched.
	 */
	protected RemoteViews getTimeDescriptionRemoteViews(Spannable text, DateRow row) {
		// rowHeightPreference is 0 to 2, which matches the three entries of ROW_TEXT_LAYOUTS.
		RemoteViews rv = new RemoteViews(mContext.getPackageName(), ROW_TEXT_LAYOUTS[rowHeightPreference]);
		rv.setTextViewText(R.id.time_description, text);
		// row.hashCode is the request code, so rows with different codes keep separate
		// PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
		rv.setOnClickPendingIntent(R.id.time_description, PendingIntent.getActivity(mContext, row.hashCode(),
				agendaWidgetClickHelper.getRowClickIntent(row), PendingIntent.FLAG_UPDATE_CURRENT));
		return rv;
	}
}
