package com.fenrevel.agenda.layout;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.fenrevel.agenda.R;
import com.fenrevel.agenda.layout.impl.ScrollingAppWidgetLayoutBuilder;
import com.fenrevel.agenda.layout.impl.StaticGridAppWidgetLayoutBuilder;
import com.fenrevel.agenda.layout.impl.StaticIconAppWidgetLayoutBuilder;
import com.fenrevel.agenda.layout.impl.StaticInlineAppWidgetLayoutBuilder;
import com.fenrevel.agenda.layout.impl.StaticRowViewAppWidgetLayoutBuilder;
import com.fenrevel.agenda.util.AWPreferenceUtils;

/**
 * Chooses the layout builder of a widget from its display type: scrolling where it scrolls, else
 * the static builder of its layout (the switched-to layout first, then the chosen display type).
 */
public class AppWidgetLayoutBuilderFactory {

	public static AppWidgetLayoutBuilder getAppWidgetLayoutBuilder(Context context, int appWidgetId) {
		SharedPreferences settings = AWPreferenceUtils.fetchPreferences(context, appWidgetId);
		String currentView = settings.getString(context.getString(R.string.date_display_uri),
				context.getString(R.string.array_day_date_row));
		String storedView = settings.getString("current_layout", currentView);
		boolean useScrolling = settings.getBoolean(context.getString(R.string.use_scrolling_uri), false);

		if (Build.VERSION.SDK_INT >= 11 && useScrolling && !TextUtils.equals(storedView, context.getString(R.string.array_grid))) {
			return new ScrollingAppWidgetLayoutBuilder(context, appWidgetId, settings);
		} else if (storedView.equals(context.getString(R.string.array_day_date_icon))) {
			return new StaticIconAppWidgetLayoutBuilder(context, appWidgetId, settings);
		} else if (storedView.equals(context.getString(R.string.array_day_date_inline))) {
			return new StaticInlineAppWidgetLayoutBuilder(context, appWidgetId, settings);
		} else if (storedView.equals(context.getString(R.string.array_grid))) {
			return new StaticGridAppWidgetLayoutBuilder(context, appWidgetId, settings);
		}
		return new StaticRowViewAppWidgetLayoutBuilder(context, appWidgetId, settings);
	}
}
