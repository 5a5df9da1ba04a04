/*
 * Draws each loaded row as a date icon, a colour bullet and the styled row text, all inside a row
 * layout sized by the height preference. lastDay holds the Julian day of the row before. When a
 * row falls on that same day, its icon and icon text are made INVISIBLE rather than removed. The
 * space stays, so texts of one day line up under the first row's icon. Row text comes from the
 * shared formatter with start and end times shown.
 */
package com.fenrevel.agenda.layout.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import com.evvefen.android.domain.DateRow;
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.layout.format.SimpleEventFormatter;
import com.fenrevel.agenda.preference.AgendaWidgetPreferenceHelper;
import com.fenrevel.agenda.skin.util.SkinHelper;
import com.fenrevel.agenda.widget.WidgetConstants;

/**
 * The icon display: the first row of each day carries a date icon; later rows of that day keep
 * its place empty.
 */
public class StaticIconAppWidgetLayoutBuilder extends StaticAppWidgetLayoutBuilder {
	private final SimpleEventFormatter formatter;

	public StaticIconAppWidgetLayoutBuilder(Context context, int appWidgetId, SharedPreferences prefs) {
		super(context, appWidgetId, prefs);
		formatter = new SimpleEventFormatter(mContext, appWidgetId);
	}

	@Override
	protected void buildView() {
		// Integer.MIN_VALUE never equals a Julian day, so the first row always shows its icon.
		int lastDay = Integer.MIN_VALUE;
		for (DateRow row : dateRows) {
			RemoteViews rowView = new RemoteViews(mContext.getPackageName(), WidgetConstants.ROW_LAYOUT_RESOURCES[rowHeightPreference]);
			setRowBackgroundResource(rowView, formatter.useRowBackground);
			RemoteViews icon = new RemoteViews(mContext.getPackageName(), R.layout.left_date_container);
			icon.setImageViewResource(R.id.date_icon, SkinHelper.BACKGROUND_RESOURCES[7][0]);
			// The text is set even on rows where it is hidden next, so the view keeps its normal
			// size.
			icon.setTextViewText(R.id.icon_text, formatter.getDate(row));
			if (row.getJulianDay(mTime) == lastDay) {
				icon.setViewVisibility(R.id.date_icon, View.INVISIBLE);
				icon.setViewVisibility(R.id.icon_text, View.INVISIBLE);
			}
			// Updated after the test, so each row is compared only with the row directly before
			// it.
			lastDay = row.getJulianDay(mTime);
			rowView.addView(R.id.row_text_container, icon);
			rowView.addView(R.id.row_text_container, getCalendarColorRemoteViews(formatter, row.color,
					AgendaWidgetPreferenceHelper.getRowColorIcon(mContext, mPrefs, row)));
			rowView.addView(R.id.row_text_container,
					getTimeDescriptionRemoteViews(formatter.createRowTimeDescription(row, mNow, true, true), row));
			views.addView(R.id.actual_row_container, rowView);
		}
	}
}
