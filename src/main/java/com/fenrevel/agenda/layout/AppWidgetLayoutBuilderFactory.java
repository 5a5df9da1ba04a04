/*
 * Returns the layout builder a widget draws with. If AbstractAgendaWidget gives none for the
 * widget's stored display type, a static row-view builder is made over the widget's preferences.
 */
package com.fenrevel.agenda.layout;

import android.content.Context;

import com.fenrevel.agenda.layout.impl.StaticRowViewAppWidgetLayoutBuilder;
import com.fenrevel.agenda.util.AWPreferenceUtils;
import com.fenrevel.agenda.widget.AbstractAgendaWidget;

/**
 * The layout builder of a widget: the one its display type chooses, or the row view when the
 * stored display type names none.
 */
public class AppWidgetLayoutBuilderFactory {

	public static AppWidgetLayoutBuilder getAppWidgetLayoutBuilder(Context context, int appWidgetId) {
		// Null means the stored display type names no builder.
		AppWidgetLayoutBuilder builder = AbstractAgendaWidget.getBuilder(context, appWidgetId);
		// The fallback is given the preferences fetched for this widget id.
		return builder != null ? builder : new StaticRowViewAppWidgetLayoutBuilder(context, appWidgetId,
				AWPreferenceUtils.fetchPreferences(context, appWidgetId));
	}
}
