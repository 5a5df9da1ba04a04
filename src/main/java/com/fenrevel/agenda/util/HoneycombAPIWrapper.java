/*
 * Wires a widget's list to its collection service and refreshes it, using RemoteViews and
 * AppWidgetManager calls added in API 11. setupScrolling works on views that are later pushed to
 * the widget: it binds the rows to HoneycombWidgetService and installs a click template aimed at
 * the provider. updateScrollingView only tells the manager that the bound list's data changed, so
 * the rows are built again without setting the views up again.
 */
package com.fenrevel.agenda.util;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.fenrevel.agenda.R;
import com.fenrevel.agenda.service.HoneycombWidgetService;

/**
 * Collection widget calls from API 11 on, kept here so that older platforms never load them.
 */
public class HoneycombAPIWrapper {

	/**
	 * Binds the widget's list view to HoneycombWidgetService and sends row clicks to the widget's
	 * provider, named by its class name.
	 */
	public static void setupScrolling(Context context, RemoteViews views, int appWidgetId, String providerName) {
		Intent intent = new Intent(context, HoneycombWidgetService.class);
		// The widget id travels in the intent that the service receives.
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The extras alone don't tell two intents apart, so the service would hand every widget
		// the same factory; the data URI makes each widget's intent its own.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

		views.setRemoteAdapter(appWidgetId, R.id.listview, intent);
		views.setEmptyView(R.id.listview, R.id.empty_view);

		// Each row fills in the action, data and extras of this template.
		Intent clickIntent = new Intent();
		clickIntent.setClassName(context, providerName);
		// Using the widget id as the request code keeps one PendingIntent per widget. With
		// FLAG_UPDATE_CURRENT, a later setup for the same widget updates that PendingIntent rather
		// than making another.
		PendingIntent clickPending = PendingIntent.getBroadcast(context, appWidgetId, clickIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		views.setPendingIntentTemplate(R.id.listview, clickPending);
	}

	/**
	 * Makes the widget's list query its rows again.
	 */
	public static void updateScrollingView(Context context, int appWidgetId, AppWidgetManager appWidgetManager) {
		appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listview);
	}
}
