/*
 * Draws each loaded row as a colour bullet followed by one text, made of the formatted date, the
 * date-time divider and the row's time and description. The date and divider are styled by
 * applyDateSpan. The time description is appended afterwards with its own spans, so the date
 * styling does not spread over it.
 */
package com.fenrevel.agenda.layout.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.SpannableStringBuilder;
import android.widget.RemoteViews;

import com.evvefen.android.domain.DateRow;
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.layout.format.SimpleEventFormatter;
import com.fenrevel.agenda.preference.AgendaWidgetPreferenceHelper;
import com.fenrevel.agenda.widget.WidgetConstants;

/**
 * The inline display: one row per event with its date before its time and title.
 */
public class StaticInlineAppWidgetLayoutBuilder extends StaticAppWidgetLayoutBuilder {
	private final SimpleEventFormatter formatter;

	public StaticInlineAppWidgetLayoutBuilder(Context context, int appWidgetId, SharedPreferences prefs) {
		super(context, appWidgetId, prefs);
		formatter = new SimpleEventFormatter(mContext, appWidgetId);
	}

	@Override
	protected void buildView() {
		for (DateRow row : dateRows) {
			RemoteViews rowView = new RemoteViews(mContext.getPackageName(), WidgetConstants.ROW_LAYOUT_RESOURCES[rowHeightPreference]);
			setRowBackgroundResource(rowView, formatter.useRowBackground);
			rowView.addView(R.id.row_text_container, getCalendarColorRemoteViews(formatter, row.color,
					AgendaWidgetPreferenceHelper.getRowColorIcon(mContext, mPrefs, row)));
			// The divider is appended before applyDateSpan, so it takes the date's styling.
			SpannableStringBuilder text = new SpannableStringBuilder(formatter.getDate(row));
			text.append(formatter.dateTimeDivider);
			formatter.applyDateSpan(text, row, mNow);
			// Appended after the date is styled: the date span only covers the text present at
			// that moment.
			text.append(formatter.createRowTimeDescription(row, mNow, true, true));
			rowView.addView(R.id.row_text_container, getTimeDescriptionRemoteViews(text, row));
			views.addView(R.id.actual_row_container, rowView);
		}
	}
}
