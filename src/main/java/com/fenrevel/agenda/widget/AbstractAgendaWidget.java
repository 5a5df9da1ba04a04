/*
 * Acts as the shared home-screen widget provider: it routes system and scrolling-host broadcasts
 * to update, delete and click handling, and builds the RemoteViews each widget shows. The layout
 * comes from per-widget preferences read through AWPreferenceUtils, which getBuilder turns into
 * one of several layout builders. initSampleUpdate uses that builder for a placeholder look, or
 * shows a loading view and requests an update when no builder matches. Real refreshes go through
 * UpdateService, started from onUpdate and from update broadcasts. Click broadcasts carry an
 * intent packed as a URI string, which is parsed and passed through isLaunchable before an
 * activity is started.
 */
package com.fenrevel.agenda.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.evvefen.android.agenda.compat.APIHelper;
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.data.Agenda;
import com.fenrevel.agenda.layout.AppWidgetLayoutBuilder;
import com.fenrevel.agenda.layout.AppWidgetLayoutBuilderFactory;
import com.fenrevel.agenda.layout.impl.ScrollingAppWidgetLayoutBuilder;
import com.fenrevel.agenda.layout.impl.StaticGridAppWidgetLayoutBuilder;
import com.fenrevel.agenda.layout.impl.StaticIconAppWidgetLayoutBuilder;
import com.fenrevel.agenda.layout.impl.StaticInlineAppWidgetLayoutBuilder;
import com.fenrevel.agenda.layout.impl.StaticRowViewAppWidgetLayoutBuilder;
import com.fenrevel.agenda.preference.AgendaWidgetPreferenceHelper;
import com.fenrevel.agenda.preference.util.PreferencesFileHelper;
import com.fenrevel.agenda.service.UpdateService;
import com.fenrevel.agenda.util.AWPreferenceUtils;
import com.fenrevel.agenda.util.HoneycombAPIWrapper;

import java.net.URISyntaxException;
import java.util.Set;

/**
 * Subclasses such as the lock-screen provider override onUpdate and add their own static
 * buildUpdate, while onReceive, the click handlers and onDeleted stay shared here.
 */
public abstract class AbstractAgendaWidget extends AppWidgetProvider {

  /**
   * Action of click broadcasts whose EXTRA_INTENT extra carries the target activity's intent as a
   * URI string, which onReceive unpacks.
   */
  public static String ACTION_AGENDA_CLICK = "com.fenrevel.agenda.widget.CLICK";
  protected static final String TAG = AbstractAgendaWidget.class.getName();
  private static final boolean TRACE = false;

  @Override
  public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
    Log.d(TAG, "AbstractAgendaWidget onUpdate");
    // Every update request is sent as the all-widgets action, and the given ids travel to
    // UpdateService alongside it. On API 11 and above the intent is also marked as an initial
    // update; UpdateService decides what that changes.
    Intent intent = new Intent("com.fenrevel.agenda.ACTION_UPDATE_ALL_WIDGETS");
    if (Build.VERSION.SDK_INT >= 11) {
      intent.putExtra("com.fenrevel.agenda.EXTRA_INITIAL_UPDATE", true);
    }
    UpdateService.startUpdating(context, intent, appWidgetIds);
  }

  public static RemoteViews buildUpdate(Context context, int appWidgetId) {

    Log.d(TAG, "AbstractAgendaWidget buildUpdate");
    // The factory picks the builder for this id. When prepare() succeeds the full layout is built;
    // otherwise the builder's current views are returned unbuilt.
    final AppWidgetLayoutBuilder builder = AppWidgetLayoutBuilderFactory.getAppWidgetLayoutBuilder(context, appWidgetId);
    RemoteViews views;
    if (builder.prepare()) {
      views = builder.build();
    } else {
      views = builder.getViews();
    }
    return views;
  }

  /**
   * The same, for the widget that a calendars URI ends in (the older update service's form).
   */
  public static RemoteViews buildUpdate(Context context, Uri appWidgetUri) {
    // parseId reads the numeric last path segment, so .../5 gives widget 5. It throws on a
    // non-numeric segment and returns -1 for an empty path.
    return buildUpdate(context, (int) ContentUris.parseId(appWidgetUri));
  }

  @Override
  public void onEnabled(final Context context) {
    super.onEnabled(context);
  }

  /**
   * Asks for an update of every placed widget.
   */
  public static void broadcastUpdate(Context context) {
    // The broadcast names no widget ids, so whichever receiver handles this action decides which
    // widgets to refresh.
    context.sendBroadcast(new Intent("com.fenrevel.agenda.ACTION_UPDATE_ALL_WIDGETS"));
  }

  // pre-honeycomb update
  private static RemoteViews initSampleUpdate8(AppWidgetLayoutBuilder builder, String authority) {
    // The builder gets the provider authority first, then sample content instead of prepared data,
    // and only then builds. The API 11 step below only adds to this result.
    builder.setProviderName(authority);
    builder.prepareSample();
    return builder.build();
  }

  /**
   * Adds scrolling to basic layouts on API 11 and above, except for the grid layout.
   */
  private static void initSampleUpdate11(Context context, RemoteViews views, String authority, int widgetId) {
    if (Build.VERSION.SDK_INT >= 11) {
      SharedPreferences settings = AWPreferenceUtils.fetchPreferences(context, widgetId);
      // When no date display setting is stored, the day-date-row layout is assumed.
      String currentView = settings.getString(context.getString(R.string.date_display_uri), context.getResources().getString(R.string.array_day_date_row));
      boolean useScrolling = settings.getBoolean(context.getString(R.string.use_scrolling_uri), false);

      if (useScrolling && !currentView.equals(context.getResources().getString(R.string.array_grid))) {
        // The list layout takes over list_container. removeAllViews runs first so that the sample
        // content built into it does not stay beside the list.
        RemoteViews listViews = new RemoteViews(context.getPackageName(), R.layout.listview);
        views.removeAllViews(R.id.list_container);
        views.addView(R.id.list_container, listViews);
        HoneycombAPIWrapper.setupScrolling(context, views, widgetId, authority);
      }
    }
  }

  /**
   * The stored current_layout wins, the date display setting is its fallback, and day-date-row is
   * the last default. On API 11+ with scrolling on, every layout except grid gets the scrolling
   * builder. Example: scrolling on, stored value icon, API 14 gives the scrolling builder;
   * scrolling on, stored value grid gives the grid builder. A stored value matching none of the
   * four names leaves the result null, which callers must check.
   */
  public static AppWidgetLayoutBuilder getBuilder(Context context, int widgetId) {
    SharedPreferences settings = AWPreferenceUtils.fetchPreferences(context, widgetId);
    AppWidgetLayoutBuilder builder = null;

    // The stored layout falls back to the configured date display setting.
    String currentView = settings.getString(context.getString(R.string.date_display_uri), context.getResources().getString(R.string.array_day_date_row));
    String storedView = settings.getString("current_layout", currentView);

    boolean useScrolling = settings.getBoolean(context.getString(R.string.use_scrolling_uri), false);

    if (Build.VERSION.SDK_INT >= 11 && useScrolling && !TextUtils.equals(storedView, context.getString(R.string.array_grid))) {
      builder = new ScrollingAppWidgetLayoutBuilder(context, widgetId, settings);
    } else if (storedView.equals(context.getString(R.string.array_day_date_icon))) {
      builder = new StaticIconAppWidgetLayoutBuilder(context, widgetId, settings);
    } else if (storedView.equals(context.getString(R.string.array_day_date_row))) {
      builder = new StaticRowViewAppWidgetLayoutBuilder(context, widgetId, settings);
    } else if (storedView.equals(context.getString(R.string.array_day_date_inline))) {
      builder = new StaticInlineAppWidgetLayoutBuilder(context, widgetId, settings);
    } else if (storedView.equals(context.getString(R.string.array_grid))) {
      builder = new StaticGridAppWidgetLayoutBuilder(context, widgetId, settings);
    }

    return builder;
  }

  /**
   * Initialize a look so that we don't have a blank screen
   */
  public static RemoteViews initSampleUpdate(Context context, Uri appWidgetUri, String authority) {
    int widgetId = (int) ContentUris.parseId(appWidgetUri);

    AppWidgetLayoutBuilder builder = getBuilder(context, widgetId);

    // Both branches assign views, so the method never returns null.
    RemoteViews views = null;
    if (builder != null) {
      // The sample build comes first so that initSampleUpdate11 can swap the scrolling list into
      // the container it produced.
      views = initSampleUpdate8(builder, authority);

      initSampleUpdate11(context, views, authority, widgetId);
    } else {
      // No layout could be chosen yet, so show the loading view and request an update
      Intent i = new Intent("com.fenrevel.agenda.ACTION_UPDATE_ALL_WIDGETS");
      // Request code 0 with FLAG_UPDATE_CURRENT gives every loading view one shared PendingIntent,
      // so a tap on any loading text re-sends the same all-widgets broadcast.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
      views = new RemoteViews(context.getPackageName(), R.layout.loading_widget);
      views.setOnClickPendingIntent(R.id.loading_text, pendingIntent);
      // No ids are passed here, unlike onUpdate, so UpdateService gets only the all-widgets
      // action.
      UpdateService.startUpdating(context, new Intent("com.fenrevel.agenda.ACTION_UPDATE_ALL_WIDGETS"), null);
    }
    return views;
  }

  /**
   * The sample views each size class gives the appearance screen's preview (its own layout
   * chosen by the widget's settings): the same as initSampleUpdate.
   */
  public static RemoteViews buildSampleUpdate(Context context, Uri appWidgetUri, String authority) {
    return initSampleUpdate(context, appWidgetUri, authority);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Dispatch is by action string. super.onReceive runs at the end for every action, so the
    // framework's own handling of the system actions follows whatever ran here.
    final String action = intent.getAction();
    Log.d(TAG, "onReceive ---" + action + " " + intent);
    if (intent != null && intent.getExtras() != null) {
      Set<String> keys = intent.getExtras().keySet();
      for (String key : keys) {
        Log.d(TAG, "extras -----" + key + ": " + intent.getExtras());
      }
    }

    if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
      // A delete broadcast without a valid id is ignored.
      final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
      if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
        this.onDeleted(context, new int[] { appWidgetId });
      }
    } else if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ACTION_READY")) {
      // A missing id falls back to 0, and that id's preferences are read. Only widgets with
      // scrolling enabled get the update service started; the rest are left as they are.
      int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

      SharedPreferences preferences = AWPreferenceUtils.fetchPreferences(context, appWidgetId);
      boolean scrolled = preferences.getBoolean(context.getString(R.string.use_scrolling_uri), false);

      if (scrolled) {
        UpdateService.startUpdateService(context, null, appWidgetId);
      }
    } else if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ACTION_FINISH")) {
      // Nothing to do when scrolling finishes
    } else if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ACTION_ITEM_CLICK")) {
      onItemClick(context, intent);
    } else if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ACTION_VIEW_CLICK")) {
      onClick(context, intent);
    } else if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ERROR_SCROLL_CURSOR")) {
      Log.d(TAG, "" + intent.getStringExtra("mobi.intuitit.android.hpp.EXTRA_ERROR_MESSAGE"));
    } else
    if (action.equals(ACTION_AGENDA_CLICK)) {
      Intent fillInIntent = null;
      try {
        fillInIntent = APIHelper.parseIntent(intent.getStringExtra(Intent.EXTRA_INTENT), 0);
        fillInIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      } catch (URISyntaxException e) {
        e.printStackTrace();
      }

      if (fillInIntent != null && isLaunchable(context, fillInIntent)) {
        try {
          // The activity starts from the application context, which is why FLAG_ACTIVITY_NEW_TASK
          // is added. A missing handler shows a toast instead of throwing.
          context.getApplicationContext().startActivity(fillInIntent);
        } catch (ActivityNotFoundException e) {
          Toast.makeText(context, context.getText(R.string.error_calendar_application_missing), Toast.LENGTH_SHORT).show();
        }
      }
    } else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
      Log.d(TAG, "intent:" + intent.toUri(Intent.URI_INTENT_SCHEME));
      // The toggle is set for every update broadcast, even one that carries no ids and so starts
      // no update here.
      AgendaWidgetPreferenceHelper.setToggle(context, "should_refresh_layout", true);
      int[] appWidgetIds = null;
      if (intent.getExtras() != null) {
        Log.d(TAG, "intent.getExtras():" + intent.getExtras());
        // A single id takes precedence over the id array when both extras are present.
        if (intent.getExtras().containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
          final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
          appWidgetIds = new int[] { appWidgetId };
        } else if (intent.getExtras().containsKey(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
          appWidgetIds = intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        }
        if (appWidgetIds != null) {
          Log.d(TAG, "widgetIds:" + appWidgetIds);
          // This loop only logs each id's provider info and changes nothing.
          for (int i = 0; i < appWidgetIds.length; i++) {
            AppWidgetProviderInfo widgetInfo = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetIds[i]);
            Log.d(TAG, "widgetIds:" + appWidgetIds[i] + " info:" + widgetInfo);
          }
        }
      } else {
        Log.d(TAG, "no extras");
      }
      if (appWidgetIds != null) {
        // Only broadcasts that name ids start UpdateService here.
        UpdateService.startUpdating(context, null, appWidgetIds);
      }
    }
    super.onReceive(context, intent);
  }

  private void onItemClick(Context context, Intent intent) {
    // The EXTRA_ITEM_POS string holds a packed intent URI, not a numeric position.
    String packedPosition = intent.getStringExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS");
    int viewId = intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", -1);
    int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

    // The intent starts out empty, so a failed parse still leaves a non-null intent to check and
    // start.
    Intent fillInIntent = new Intent();
    try {
      fillInIntent = APIHelper.parseIntent(packedPosition, Intent.FLAG_ACTIVITY_NEW_TASK);
    } catch (URISyntaxException e) {
      e.printStackTrace();
    }
    // setFlags replaces every flag parsed from the URI with NEW_TASK alone, which also clears the
    // URI grant flags before isLaunchable runs.
    fillInIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Launch in a new task
    if (!isLaunchable(context, fillInIntent)) {
      return;
    }

    // Start activity as an intent
    try {
      context.getApplicationContext().startActivity(fillInIntent);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(context, context.getText(R.string.error_calendar_application_missing), Toast.LENGTH_SHORT).show();
    }
  }

  private void onClick(Context context, Intent intent) {
    String packedPosition = intent.getStringExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS");

    // The empty intent exists only so that its URI string can serve as the marker of a click that
    // carries no target.
    Intent blankIntent = new Intent();
    Intent fillInIntent = new Intent();

    try {
      // The packed intent is parsed with URI_INTENT_SCHEME here, unlike in onItemClick.
      fillInIntent = APIHelper.parseIntent(packedPosition, Intent.URI_INTENT_SCHEME);
    } catch (URISyntaxException e) {
      e.printStackTrace();
    }

    Rect sourceBounds = null;
    try {
      // Bounds come first from the host's extra. Any failure, such as a value that is not a Rect,
      // leaves them null so that the intent's own source bounds are tried next.
      sourceBounds = (Rect) intent.getExtras().get("mobi.intuitit.android.hpp.EXTRA_ITEM_SOURCE_BOUNDS");
    } catch (Exception e) {
      // Source bounds could not be read from the extras
    }

    if (sourceBounds == null) {
      if (intent.getSourceBounds() != null) {
        sourceBounds = intent.getSourceBounds();
      }
    }

    if (sourceBounds != null && fillInIntent != null) {
      // The tap's on-screen bounds go onto the launched intent as the "rect" extra.
      fillInIntent.putExtra("rect", sourceBounds);
    }

    // A packed intent equal to a blank Intent's URI means nothing to launch, and the click is
    // ignored.
    if (!packedPosition.equals(blankIntent.toURI())) {
      fillInIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      if (!isLaunchable(context, fillInIntent)) {
        return;
      }

      try {
        // An intent whose data carries this one authority is replaced by a bare ACTION_VIEW on the
        // same data URI. The parsed action, component and extras, including rect, are dropped.
        if (fillInIntent.getData() != null && fillInIntent.getData().getAuthority() != null && fillInIntent.getData().getAuthority().equals("com.lakeridge.DueToday")) {
          // Due Today integration: relaunch with only the view action and data URI
          Intent fixIntent = new Intent(Intent.ACTION_VIEW);
          fixIntent.setData(fillInIntent.getData());
          fixIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          // This path starts from the widget's own context rather than the application context
          // used by the other click handlers; NEW_TASK is set on both intents.
          context.startActivity(fixIntent);
        } else {
          context.startActivity(fillInIntent);

        }
      } catch (ActivityNotFoundException e) {
        Toast.makeText(context, context.getText(R.string.error_calendar_application_missing), Toast.LENGTH_SHORT).show();
      } catch (SecurityException e) {
        Toast.makeText(context, context.getText(R.string.error_calendar_application_missing), Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Drops selector and URI grant flags from a parsed intent and reports whether it may be
   * started, refusing activities of this package that are not exported.
   */
  private static boolean isLaunchable(Context context, Intent intent) {
    if (Build.VERSION.SDK_INT >= 15) {
      intent.setSelector(null);
    }
    intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    // Resolution considers only default-category activities. The intent was changed above, and
    // callers start that changed intent.
    ActivityInfo info = intent.resolveActivityInfo(context.getPackageManager(), PackageManager.MATCH_DEFAULT_ONLY);
    // The result is true when nothing resolves, leaving startActivity to report the failure. It is
    // also true for another package's activity, or for this package's exported one. It is false
    // only for this package's unexported activities.
    return info == null || !context.getPackageName().equals(info.packageName) || info.exported;
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    final ContentResolver resolver = context.getContentResolver();
    for (int appWidgetId : appWidgetIds) {
      // Each widget's stored row sits at the agenda content URI with the widget id appended.
      Uri appWidgetUri = ContentUris.withAppendedId(Agenda.getContentUri(context.getPackageName()), appWidgetId);
      resolver.delete(appWidgetUri, null, null);

      Intent intent = new Intent();
      intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
      // The intent carries no widget id, data or component, so this PendingIntent is the same on
      // every loop pass. It cancels any alarm registered with an equal broadcast and request code
      // 0.
      PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      alarms.cancel(pending);

      // Blow away the settings
      PreferencesFileHelper.deleteSettings(context, appWidgetId);
    }
    // The framework's own onDeleted runs after every id's row, alarm and settings are cleared.
    super.onDeleted(context, appWidgetIds);
  }
}
