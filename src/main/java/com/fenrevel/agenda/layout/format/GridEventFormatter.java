/*
 * Adds nothing to AgendaEventFormatter: it is built per widget id and uses the inherited
 * formatting unchanged.
 */
package com.fenrevel.agenda.layout.format;

import android.content.Context;

/**
 * Formatter for the month grid layout, with the widget's common row formatting.
 */
public class GridEventFormatter extends AgendaEventFormatter {

	public GridEventFormatter(Context context, int appWidgetId) {
		super(context, appWidgetId);
	}
}
