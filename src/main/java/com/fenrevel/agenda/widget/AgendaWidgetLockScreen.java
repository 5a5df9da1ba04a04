/*
 * Lock-screen variant of the agenda widget provider: it reuses the base class's broadcast handling
 * and deletion, fills in its own widget ids when onUpdate gets none, and always builds the
 * scrolling lock-screen layout.
 */
package com.fenrevel.agenda.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.RemoteViews;

import com.evvefen.android.preference.SharedPreferencesManager;
import com.fenrevel.agenda.layout.AppWidgetLayoutBuilder;
import com.fenrevel.agenda.layout.impl.LockScreenScrollingAppWidgetLayoutBuilder;

public class AgendaWidgetLockScreen extends AbstractAgendaWidget {
  static final String URI_SCHEME = "agenda_widget_lockscreen";

  @Override
  public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    Log.d(TAG, "AgendaWidgetLockScreen onUpdate");
    if (appWidgetIds == null) {
      // When the caller passes null, every placed instance of this provider is looked up.
      appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, AgendaWidgetLockScreen.class));
    }
    super.onUpdate(context, appWidgetManager, appWidgetIds);
  }

  /**
   * This static method hides rather than overrides the base buildUpdate, so callers must name this
   * class to get the lock-screen layout. Its preferences come from SharedPreferencesManager
   * instead of AWPreferenceUtils.
   */
  public static RemoteViews buildUpdate(Context context, int appWidgetId) {

    Log.d(TAG, "AgendaWidgetLockScreen buildUpdate");

    SharedPreferences settings = SharedPreferencesManager.preferences(context, appWidgetId);
    AppWidgetLayoutBuilder builder = new LockScreenScrollingAppWidgetLayoutBuilder(context, appWidgetId, settings);

    RemoteViews views;
    if (builder.prepare()) {
      views = builder.build();
    } else {
      views = builder.getViews();
    }
    return views;
  }
}
