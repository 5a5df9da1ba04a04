/*
 * Builds the frame of a scrolling widget. The constructor loads the list container layout. prepare
 * draws header, footer, skin, skin elements and buttons into it and hides the no-calendar text.
 * build hands back the same RemoteViews with no rows added. prepareSample does exactly what
 * prepare does, and both always report success.
 */
package com.fenrevel.agenda.layout.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import com.fenrevel.agenda.R;
import com.fenrevel.agenda.layout.AppWidgetLayoutBuilder;

/**
 * The widget around a scrolling list: toolbars, skin and buttons. The list itself is put into
 * list_container, and its rows come from the RemoteViewsService.
 */
public class ScrollingAppWidgetLayoutBuilder extends AppWidgetLayoutBuilder {

	public ScrollingAppWidgetLayoutBuilder(Context context, int appWidgetId, SharedPreferences prefs) {
		super(context, appWidgetId, prefs);
		// Created here, so prepare and build both work on this one RemoteViews.
		views = new RemoteViews(mContext.getPackageName(), R.layout.widget_list_container);
	}

	@Override
	public boolean prepare() {
		generateHeaderAndFooter();
		setSkin();
		toggleSkinElements();
		// an empty list shows its own empty view
		views.setViewVisibility(R.id.no_calendar, View.GONE);
		generateButtons();
		// Always true, since there are no rows here to be missing.
		return true;
	}

	@Override
	public boolean prepareSample() {
		return prepare();
	}

	@Override
	public RemoteViews build() {
		return views;
	}
}
