/*
 * Keeps home and lock screen agenda widgets refreshed as a started Android service. Callers go
 * through startUpdating, which takes a shared partial wake lock and starts the service.
 * onStartCommand resolves the widget ids from the intent and posts them to a main-thread Handler.
 * The Handler filters bursts, adds the ids to a static de-duplicating queue and starts an
 * UpdateThread. That thread drains the queue, either setting up native scrolling lists or
 * rebuilding each widget's RemoteViews by provider class, then stamps the update time in global
 * preferences. A calendar ContentObserver, registered when a global preference asks for it, feeds
 * changes back into startUpdating.
 */
package com.fenrevel.agenda.service;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.evvefen.android.agenda.ContentObserverMap;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.alarm.AlarmHelper;
import com.fenrevel.agenda.preference.AgendaWidgetPreferenceHelper;
import com.fenrevel.agenda.scrolling.AbstractWidgetListViewService;
import com.fenrevel.agenda.scrolling.impl.IconWidgetListViewService;
import com.fenrevel.agenda.scrolling.impl.InlineWidgetListViewService;
import com.fenrevel.agenda.util.AWPreferenceUtils;
import com.fenrevel.agenda.util.HoneycombAPIWrapper;
import com.fenrevel.agenda.util.WidgetHelper;
import com.fenrevel.agenda.widget.AgendaWidgetLockScreen;
import com.fenrevel.agenda.widget.AgendaWidget_2_2;
import com.fenrevel.agenda.widget.AgendaWidget_2_3;
import com.fenrevel.agenda.widget.AgendaWidget_2_4;
import com.fenrevel.agenda.widget.AgendaWidget_2_5;
import com.fenrevel.agenda.widget.AgendaWidget_3_1;
import com.fenrevel.agenda.widget.AgendaWidget_3_2;
import com.fenrevel.agenda.widget.AgendaWidget_3_3;
import com.fenrevel.agenda.widget.AgendaWidget_3_4;
import com.fenrevel.agenda.widget.AgendaWidget_3_5;
import com.fenrevel.agenda.widget.AgendaWidget_4_1;
import com.fenrevel.agenda.widget.AgendaWidget_4_2;
import com.fenrevel.agenda.widget.AgendaWidget_4_3;
import com.fenrevel.agenda.widget.AgendaWidget_4_4;
import com.fenrevel.agenda.widget.AgendaWidget_4_5;
import com.fenrevel.agenda.widget.AgendaWidget_5_3;
import com.fenrevel.agenda.widget.AgendaWidget_5_4;
import com.fenrevel.agenda.widget.AgendaWidget_5_5;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Service receiving intents to update widget
 * 
 */
public class UpdateService extends Service implements Handler.Callback {

    private static final String TAG = UpdateService.class.getName();
    /**
     * Gates the d() helper and the log line in updateWidget; lastUpdateWasToday logs whatever its
     * value.
     */
    private static final boolean DEBUG = true;
    private static final String LOCK_NAME_STATIC = "AgendaWidgetLock";
    /**
     * Window in milliseconds within which a message flagged as might-spam is dropped: with the
     * last accepted update at 10000 ms, a flagged request at 11500 ms is ignored because 11500 <
     * 10000 + 2000, while one at 12000 ms is queued.
     */
    private static final long SPAM_TIMER = 2000;
    /**
     * One partial wake lock for the whole process, created lazily by getLock and shared by
     * startUpdating and the update thread; volatile so a thread sees an instance written by
     * another.
     */
    private static volatile PowerManager.WakeLock lockStatic = null;

    /**
     * Message codes dispatched in handleMessage: the two ADD codes queue widget ids,
     * START_UPDATING launches the worker thread.
     */
    private static final int MESSAGE_ADD_WIDGET = 0;
    private static final int MESSAGE_ADD_WIDGETS = 1;
    private static final int MESSAGE_START_UPDATING = 2;

    /**
     * Created in onCreate, which runs on the main thread, so handleMessage runs there and the
     * messages are handled one at a time.
     */
    private Handler mHandler;
    /**
     * Time of the last accepted request in milliseconds, static so it outlives one service
     * instance; read by the spam check in handleMessage and by the 10-second throttle in
     * CalendarObserver.
     */
    private static long lastUpdateTime = 0;

    /**
     * The setter and getter are synchronized on the service instance, so handleMessage reads and
     * writes the static field under one monitor.
     */
    synchronized void setLastUpdateTime(long lastUpdateTime) {
        UpdateService.lastUpdateTime = lastUpdateTime;
    }

    synchronized long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * Convenience for a single widget; forwards to startUpdating with a one-element array.
     */
    public static void startUpdateService(Context context, Intent intent, int appWidgetId) {
        startUpdating(context, intent, new int[]{appWidgetId});
    }

    /**
     * Entry point for other components. The wake lock is acquired only when not already held, so
     * repeated calls add at most one hold to its reference count. The ids extra is read by
     * initWidgets only when the intent carries ACTION_UPDATE_WIDGETS; with a null or empty array
     * the action becomes update-all.
     */
    public static void startUpdating(Context context, Intent intent, int[] appWidgetIds) throws InvalidParameterException {
        PowerManager.WakeLock lock = getLock(context);
        if (!lock.isHeld()) {
            lock.acquire();
        }
        // A null intent is replaced by an empty one; otherwise the caller's own intent is filled
        // in and changed in place.
        Intent updateIntent = intent;
        if (intent == null) {
            updateIntent = new Intent();
        }

        //set appwidgetids
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        }
        else {
            //just assume add all widgets
            updateIntent.setAction("com.fenrevel.agenda.ACTION_UPDATE_ALL_WIDGETS");
        }

        // setClass sends the intent to this service whatever action it carries.
        updateIntent.setClass(context, UpdateService.class);
        context.startService(updateIntent);
    }

    /**
     * sLock guards the pending-id queue and the running flag; the queue is static, so ids added
     * through one service instance are drained by whichever update thread runs next.
     */
    private static Object sLock = new Object();
    private static boolean sThreadRunning = false;
    private static Queue<Integer> sAppWidgetIds = new LinkedList<Integer>();

    /**
     * Appends each id not already pending and keeps first-seen order: with the queue holding [7]
     * and input {5,7}, the queue becomes [7,5].
     */
    private static void requestWidgetUpdate(int[] appWidgetIds) {
        synchronized (sLock) {
            for (int i : appWidgetIds) {
                if (!sAppWidgetIds.contains(i)) {
                    sAppWidgetIds.add(i);
                }
            }
        }
    }

    /**
     * Reports whether ids remain and, when the queue is empty, clears sThreadRunning under the
     * same lock, so the empty check and the flag change happen together.
     */
    private static boolean hasMoreUpdates() {
        synchronized (sLock) {
            boolean hasMoreUpdates = !sAppWidgetIds.isEmpty();
            if (!hasMoreUpdates) {
                sThreadRunning = false;
            }
            return hasMoreUpdates;
        }
    }

    /**
     * Returns the head id, or 0 when the queue is already empty, as when another update thread
     * took the last id between hasMoreUpdates and this call; processWidgetUpdate skips 0.
     */
    private static int getNextUpdate() {
        synchronized (sLock) {
            return sAppWidgetIds.peek() == null ? 0 : sAppWidgetIds.poll();
        }
    }

    /**
     * Initial-update path: drains the whole queue and sets up the native list layout for each id.
     */
    private void initNativeScrollableWidgets() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

        while (hasMoreUpdates()) {
            int appWidgetId = getNextUpdate();
            initNativeScrollableWidget(appWidgetManager, appWidgetId);
        }
    }

    /**
     * Does nothing when the id has no provider info. Otherwise it builds the widget's full view
     * for its provider, empties list_container and puts in the list layout and the empty-state
     * view, then lets HoneycombAPIWrapper wire up scrolling. The finished views are pushed 250 ms
     * later from a one-off Timer thread, not directly.
     */
    private void initNativeScrollableWidget(AppWidgetManager appWidgetManager, int appWidgetId) {
        AppWidgetProviderInfo appWidgetInfo=appWidgetManager.getAppWidgetInfo(appWidgetId);

        if (appWidgetInfo!=null) {
            String appWidgetProviderName = appWidgetInfo.provider.getClassName();
            RemoteViews updateViews = buildRemoteView(appWidgetProviderName, appWidgetId);
            RemoteViews scrollableViewLayout = new RemoteViews(this.getPackageName(), R.layout.listview);
            updateViews.removeAllViews(R.id.list_container);
            // the list says when there are no rows, in place of the frame's no-events line
            updateViews.setViewVisibility(R.id.no_calendar, View.GONE);
            updateViews.addView(R.id.list_container, scrollableViewLayout);
            updateViews.addView(R.id.list_container, getEmptyView(appWidgetId));
            HoneycombAPIWrapper.setupScrolling(this, updateViews, appWidgetId, appWidgetProviderName);
            // Each call creates its own Timer and so its own thread; the task cancels its timer
            // after its single run so the thread does not linger.
            final Timer t = new Timer();
            final RemoteViews updateViewsFinal = updateViews;
            final AppWidgetManager appWidgetManagerFinal = appWidgetManager;
            final int appWidgetIdFinal  = appWidgetId;
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    appWidgetManagerFinal.updateAppWidget(appWidgetIdFinal, updateViewsFinal);
                    t.cancel(); // its one task done, the timer's thread ends
                }
            }, 250);

        }
    }

    /**
     * Text comes from the widget's own preferences and falls back to the default no-events string
     * resource when none is stored.
     */
    private RemoteViews getEmptyView(final int appWidgetId) {
        SharedPreferences preferences = AWPreferenceUtils.fetchPreferences(this, appWidgetId);
        String noEvents = preferences.getString(getString(R.string.no_events_text_uri),
                getString(R.string.no_events_text_default));
        RemoteViews emptyView = new RemoteViews(this.getPackageName(), R.layout.empty_view);
        emptyView.setTextViewText(R.id.empty_view, noEvents);
        return emptyView;
    }

    /**
     * Non-native scrolling path, used below Honeycomb. It closes any cursor the previous list
     * service kept for this widget's scrolling uri, pushes the freshly built view, then creates a
     * list service and calls sendAPI1Mapping on it. The icon service is chosen only when the date
     * display preference equals the icon option; any other value, including the default
     * day-date-row option, gets the inline one.
     */
    private void updateScrollingWidget8(AppWidgetManager appWidgetManager, int appWidgetId, SharedPreferences widgetPreferences) {
        String dateDisplayMode = widgetPreferences.getString(
                getString(R.string.date_display_uri),
                getResources().getString(R.string.array_day_date_row));

        AppWidgetProviderInfo appWidgetInfo=appWidgetManager.getAppWidgetInfo(appWidgetId);

        if (appWidgetInfo!=null) {
            Uri scrollingUri = WidgetHelper.getScrollingUri(this.getPackageName(), appWidgetId);

            AbstractWidgetListViewService.onClose(this, appWidgetId, scrollingUri.toString());
            String appWidgetProviderName = appWidgetInfo.provider.getClassName();
            RemoteViews updateViews = buildRemoteView(appWidgetProviderName, appWidgetId);

            // Update the widget
            appWidgetManager.updateAppWidget(appWidgetId, updateViews);
            // The list service is constructed directly with this intent, which carries the widget
            // id under the plain appWidgetId key.
            Intent intent = new Intent();
            intent.putExtra("appWidgetId", appWidgetId);

            AbstractWidgetListViewService abstractWidgetListViewService;
            if (dateDisplayMode.equals(getString(R.string.array_day_date_icon))) {
                abstractWidgetListViewService = new IconWidgetListViewService(getApplicationContext(), intent);
            }
            else {
                abstractWidgetListViewService = new InlineWidgetListViewService(getApplicationContext(), intent);
            }

            abstractWidgetListViewService.sendAPI1Mapping();
        }
    }

    /**
     * Path for widgets that are not scrolling, are in grid mode or are unconfigured. It rebuilds
     * the view and pushes it, and leaves the widget unchanged when buildRemoteView returns null
     * for a provider class it does not know.
     */
    private void updateWidget(AppWidgetManager appWidgetManager, int appWidgetId) {
        AppWidgetProviderInfo appWidgetInfo=appWidgetManager.getAppWidgetInfo(appWidgetId);
        if (appWidgetInfo!=null) {
            String appWidgetProviderName = appWidgetInfo.provider.getClassName();
            RemoteViews updateViews = buildRemoteView(appWidgetProviderName, appWidgetId);
            if (DEBUG) {
                Log.d(TAG, "static updateWidget");
            }
            // Update the widget
            if (updateViews != null) {
                appWidgetManager.updateAppWidget(appWidgetId, updateViews);
            }
        }
    }

    /**
     * Replaces whatever the host shows with the loading layout, discarding the previous views
     * before a rebuild.
     */
    private void clearWidgetCache(AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews loadingView = new RemoteViews(this.getPackageName(), R.layout.loading_widget);
        appWidgetManager.updateAppWidget(appWidgetId, loadingView);
    }

    /**
     * Order matters per case. With native scrolling on 3.x, the scrolling view is refreshed first,
     * then the loading layout is shown and the list layout rebuilt. With non-native scrolling, the
     * old list cursor is closed before the loading layout. Other widgets get only the loading
     * layout, and their content arrives later in processWidgetUpdate.
     */
    private void reloadLayout(AppWidgetManager appWidgetManager, int appWidgetId, boolean useScrolling) {
        boolean nativeScrolling = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? true : false;
        if (useScrolling) {
            if (nativeScrolling) {
                //need to stop scrolling
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    HoneycombAPIWrapper.updateScrollingView(this, appWidgetId, AppWidgetManager.getInstance(this));
                }
                //now clear the cache
                clearWidgetCache(appWidgetManager, appWidgetId);
                //now reload layout
                initNativeScrollableWidget(appWidgetManager, appWidgetId);
            }
            else {
                Uri oldUri = WidgetHelper.getScrollingUri(this.getPackageName(), appWidgetId);

                //on close needs to be run in case of old scrollingview cursor
                AbstractWidgetListViewService.onClose(this, appWidgetId, oldUri.toString());
                clearWidgetCache(appWidgetManager, appWidgetId);
            }
        }
        else {
            clearWidgetCache(appWidgetManager, appWidgetId);
        }
    }

    /**
     * Main update pass. It decides once whether layouts must be reloaded, then drains the queue
     * and routes each widget to the native-scrolling timer, the pre-Honeycomb list service or the
     * plain rebuild. On 3.x with the double_refresh toggle on, natively scrolling ids are
     * collected and re-posted as MESSAGE_ADD_WIDGETS at the end; handleMessage queues them again
     * and starts another update thread.
     */
    private void processWidgetUpdate() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(UpdateService.this);
        boolean doubleRefresh = AgendaWidgetPreferenceHelper.isToggleOn(this, "double_refresh");
        List<Integer> doubleUps = new ArrayList<Integer>();
        boolean nativeScrolling = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? true : false;
        // True only for API levels from Honeycomb up to but not including Ice Cream Sandwich.
        boolean oneFourScroll = nativeScrolling && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? true : false;
        boolean shouldReloadLayout = false;

        //reload layout to not use scrollview if new day so that widgets show up in new day instantly

        if (AgendaWidgetPreferenceHelper.isToggleOn(this, "should_refresh_layout") || !lastUpdateWasToday()) {
            shouldReloadLayout = true;
        }

        while (hasMoreUpdates()) {
            int appWidgetId = getNextUpdate();
            // 0 is the empty-queue value from getNextUpdate and is skipped.
            if (appWidgetId != 0) {
                SharedPreferences widgetPreferences = AWPreferenceUtils.fetchPreferences(this, appWidgetId);
                boolean useScrolling = widgetPreferences.getBoolean(
                        getString(R.string.use_scrolling_uri), false);



                // Lock screen widgets never get the loading-layout reload.
                if (shouldReloadLayout && !isOnLockscreen(appWidgetManager, appWidgetId)) {
                    reloadLayout(appWidgetManager, appWidgetId, useScrolling);
                }

                boolean isInGridMode = AgendaWidgetPreferenceHelper.isGridMode(this, AWPreferenceUtils.fetchPreferences(this, appWidgetId),
                        SharedPreferencesManager.preferences(this, appWidgetId));

                d(appWidgetId + " shouldReloadLayout:" + shouldReloadLayout + " grid:"+isInGridMode);
                // Scrolling is used only when the preference is on, grid mode is off, and the
                // widget is configured or sits on the lock screen, so a lock screen widget scrolls
                // even when it is not configured.
                if (useScrolling && !isInGridMode && (AgendaWidgetPreferenceHelper.isWidgetConfigured(this, appWidgetId) || isOnLockscreen(appWidgetManager, appWidgetId))) {
                    if (nativeScrolling) {
                        // The scrolling view is refreshed from a one-off Timer thread 500 ms
                        // later, the same delay whether or not the layout was reloaded.
                        int timerInterval = 500;
                        if (shouldReloadLayout) {
                            timerInterval = 500;
                        }
                        final Timer t = new Timer();
                        final int appWidgetIdFinal = appWidgetId;
                        final AppWidgetManager appWidgetManagerFinal = appWidgetManager;
                        t.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                HoneycombAPIWrapper.updateScrollingView(UpdateService.this, appWidgetIdFinal, appWidgetManagerFinal);
                                t.cancel(); // its one task done, the timer's thread ends
                            }
                        }, timerInterval);
                        if (oneFourScroll && doubleRefresh) {
                            doubleUps.add(appWidgetId);
                        }
                    }
                    else {
                        updateScrollingWidget8(appWidgetManager, appWidgetId, widgetPreferences);
                    }
                }
                else {
                    updateWidget(appWidgetManager, appWidgetId);
                }
            }
        }
        // The list is copied into an int array for the bundle; a still-pending ADD_WIDGETS message
        // is removed first, so this post takes its place.
        if (doubleUps.size() > 0) {
            int[] appWidgetIds = new int[doubleUps.size()];
            for (int i = 0; i < doubleUps.size(); i++) {
                appWidgetIds[i] = doubleUps.get(i);
            }
            Bundle data = new Bundle();
            data.putIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            mHandler.removeMessages(MESSAGE_ADD_WIDGETS);
            Message updateMsg = mHandler.obtainMessage(MESSAGE_ADD_WIDGETS);
            updateMsg.setData(data);
            mHandler.sendMessage(updateMsg);
        }
    }

    /**
     * A missing lastUpdate defaults to now, so a first run counts as today and forces no reload;
     * isToday compares against the current day in the device's time zone.
     */
    private boolean lastUpdateWasToday() {
        long lastUpdateTime = SharedPreferencesManager.globalPreferences(this).getLong("lastUpdate", System.currentTimeMillis());
        Log.d(TAG, "lastUpdateTime:"+lastUpdateTime+" "+DateUtils.isToday(lastUpdateTime));
        return DateUtils.isToday(lastUpdateTime);
    }

    /**
     * Matches the provider class name against each widget class and calls that class's
     * buildUpdate; returns null for any other name, which updateWidget checks for.
     */
    private RemoteViews buildRemoteView(String appWidgetProviderName, int appWidgetId) {
        RemoteViews updateViews = null;
        if (appWidgetProviderName.equals(AgendaWidget_2_2.class.getName())) {
            updateViews = AgendaWidget_2_2.buildUpdate(this, appWidgetId);
        }
        else if (appWidgetProviderName.equals(AgendaWidget_2_3.class.getName())) {
            updateViews = AgendaWidget_2_3.buildUpdate(this, appWidgetId);
        }
        else if (appWidgetProviderName.equals(AgendaWidget_2_4.class.getName())) {
            updateViews = AgendaWidget_2_4.buildUpdate(this, appWidgetId);
        }
        else if (appWidgetProviderName.equals(AgendaWidget_2_5.class.getName())) {
            updateViews = AgendaWidget_2_5.buildUpdate(this, appWidgetId);
        }
        else if (appWidgetProviderName.equals(AgendaWidget_3_1.class.getName())) {
            updateViews = AgendaWidget_3_1.buildUpdate(this, appWidgetId);
        }
        else if (appWidgetProviderName.equals(AgendaWidget_3_2.class.getName())) {
            updateViews = AgendaWidget_3_2.buildUpdate(this, appWidgetId);
        }
        else if (appWidgetProviderName.equals(AgendaWidget_3_3.class.getName())) {
            updateViews = AgendaWidget_3_3.buildUpdate(this, appWidgetId);
        }
        else if (appWidgetProviderName.equals(AgendaWidget_3_4.class.getName())) {
            updateViews = AgendaWidget_3_4.buildUpdate(this, appWidgetId);
        }
        else if (appWidgetProviderName.equals(AgendaWidget_3_5.class.getName())) {
            updateViews = AgendaWidget_3_5.buildUpdate(this, appWidgetId);
        }
        else if (appWidgetProviderName.equals(AgendaWidget_4_1.class.getName())) {
            updateViews = AgendaWidget_4_1.buildUpdate(this, appWidgetId);
        }
        else if (appWidgetProviderName.equals(AgendaWidget_4_2.class.getName())) { 
            updateViews = AgendaWidget_4_2.buildUpdate(this, appWidgetId);
        }
        else if (appWidgetProviderName.equals(AgendaWidget_4_3.class.getName())) {
            updateViews = AgendaWidget_4_3.buildUpdate(this, appWidgetId);
        }
        else if (appWidgetProviderName.equals(AgendaWidget_4_4.class.getName())) {
            updateViews = AgendaWidget_4_4.buildUpdate(this, appWidgetId);
        }
        else if (appWidgetProviderName.equals(AgendaWidget_4_5.class.getName())) {
            updateViews = AgendaWidget_4_5.buildUpdate(this, appWidgetId);
        }
        else if (appWidgetProviderName.equals(AgendaWidget_5_3.class.getName())) {
            updateViews = AgendaWidget_5_3.buildUpdate(this, appWidgetId);
        }
        else if (appWidgetProviderName.equals(AgendaWidget_5_4.class.getName())) {
            updateViews = AgendaWidget_5_4.buildUpdate(this, appWidgetId);
        }
        else if (appWidgetProviderName.equals(AgendaWidget_5_5.class.getName())) {
            updateViews = AgendaWidget_5_5.buildUpdate(this, appWidgetId);
        }
        else if (appWidgetProviderName.equals(AgendaWidgetLockScreen.class.getName())) {
            updateViews = AgendaWidgetLockScreen.buildUpdate(this, appWidgetId);
        }

        return updateViews;
    }

    /**
     * Returning null makes the service start-only; clients cannot bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * False below API 17. Otherwise it compares the host category option, read as -1 when absent,
     * with the keyguard category.
     */
    private boolean isOnLockscreen(AppWidgetManager appWidgetManager, int widgetId) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && appWidgetManager.getAppWidgetOptions(widgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
    }

    /**
     * Runs for each start request. It stamps last_update_time, resolves the ids and copies the
     * spam and initial-update flags into a bundle for one MESSAGE_ADD_WIDGETS post. A pending
     * unhandled one is removed first, so if several starts arrive before the handler runs, only
     * the latest start's ids get queued. A new pair of calendar and task observers is added on
     * each start while the refresh-on-calendar-change preference is on.
     */
    private void performStartActions(Intent intent) {
        SharedPreferences globalPreferences = AWPreferenceUtils.fetchPreferences(this, SharedPreferencesManager.GLOBAL_ID);
        
        globalPreferences.edit().putLong("last_update_time", System.currentTimeMillis()).commit();
        final int[] appWidgetIds = initWidgets(intent);

        boolean mightSpam = false;
        boolean initialUpdate = false;
        if (intent.hasExtra("com.fenrevel.agenda.EXTRA_UPDATE_MIGHT_SPAM")) {
            mightSpam = intent.getBooleanExtra("com.fenrevel.agenda.EXTRA_UPDATE_MIGHT_SPAM", false);

        }
        if (intent.hasExtra("com.fenrevel.agenda.EXTRA_INITIAL_UPDATE")) {
            initialUpdate = intent.getBooleanExtra("com.fenrevel.agenda.EXTRA_INITIAL_UPDATE", false);
        }


        if (appWidgetIds.length > 0) {
            Bundle data = new Bundle();
            data.putIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            if (mightSpam) {
                data.putBoolean("com.fenrevel.agenda.EXTRA_UPDATE_MIGHT_SPAM", mightSpam);
            }
            data.putBoolean("com.fenrevel.agenda.EXTRA_INITIAL_UPDATE", initialUpdate);

            mHandler.removeMessages(MESSAGE_ADD_WIDGETS);
            Message updateMsg = mHandler.obtainMessage(MESSAGE_ADD_WIDGETS);
            updateMsg.setData(data);
            mHandler.sendMessage(updateMsg);
        }

        //add change listeners on calendar if needed
        if (globalPreferences.getBoolean(getString(R.string.refresh_on_calendar_change_uri), false)) {
            ContentResolver contentResolver = this.getContentResolver();
            // Each observer gets a Handler created on the calling thread, so its onChange is
            // delivered on the main thread.
            ContentObserverMap.addCalendarObservers(this.getApplicationContext(), contentResolver, new CalendarObserver(new Handler()));
            ContentObserverMap.addTaskObservers(contentResolver, new CalendarObserver(new Handler()), globalPreferences);
        }
    }

    /**
     * Resolves ids by action and treats a missing intent or action as update-all. An explicit ids
     * array, or a single id other than INVALID_APPWIDGET_ID, is used as given. A null or empty
     * result, including from an unknown action, falls back to all current widgets.
     * ACTION_UPDATE_WIDGET without an id extra therefore refreshes every widget.
     */
    private int[] initWidgets(Intent intent) {
        String action = "com.fenrevel.agenda.ACTION_UPDATE_ALL_WIDGETS";
        if (intent != null && intent.getAction() != null) {
            action = intent.getAction();
        }
        int[] appWidgetIds = null;
        if (action.equals("com.fenrevel.agenda.ACTION_UPDATE_WIDGETS")) {
            appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        }
        else if (action.equals("com.fenrevel.agenda.ACTION_UPDATE_ALL_WIDGETS")) {
            appWidgetIds = WidgetHelper.getCurrentWidgetIds(this);
        }
        else if (action.equals("com.fenrevel.agenda.ACTION_UPDATE_WIDGET")) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                appWidgetIds = new int[] {appWidgetId};
            }
        }

        if (appWidgetIds == null) {
            appWidgetIds = WidgetHelper.getCurrentWidgetIds(this);
        }
        if (appWidgetIds != null && appWidgetIds.length < 1) {
            appWidgetIds = WidgetHelper.getCurrentWidgetIds(this);
        }
        return appWidgetIds;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler(this);
    }

    /**
     * Synchronized on the class so two threads cannot create two locks. With reference counting,
     * every acquire needs its own release before the CPU may sleep.
     */
    private synchronized static PowerManager.WakeLock getLock(Context context) {
        if (lockStatic == null) {
            PowerManager mgr = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_STATIC);
            lockStatic.setReferenceCounted(true);
        }
        return lockStatic;
    }

    /**
     * START_REDELIVER_INTENT asks the system to restart the service and deliver the last intent
     * again if the process is killed before the service stops itself.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        performStartActions(intent);
        return START_REDELIVER_INTENT;

    }

    /**
     * Runs on the main thread. Both ADD cases queue ids only when not throttled and always go on
     * to startPoller, so a throttled request still lets already pending ids be processed.
     * Returning false passes the message on to Handler's own handleMessage, which does nothing for
     * a plain Handler.
     */
    @Override
    public boolean handleMessage(Message message) {
        Bundle data = message.getData();
        boolean mightSpam = false;

        if (data.containsKey("com.fenrevel.agenda.EXTRA_UPDATE_MIGHT_SPAM")) {
            mightSpam = data.getBoolean("com.fenrevel.agenda.EXTRA_UPDATE_MIGHT_SPAM", false);
        }

        boolean initialUpdate = false;

        if (data.containsKey("com.fenrevel.agenda.EXTRA_INITIAL_UPDATE")) {
            initialUpdate = data.getBoolean("com.fenrevel.agenda.EXTRA_INITIAL_UPDATE", false);
        }

        boolean spamming = false;

        long now = System.currentTimeMillis();
        // Without the might-spam flag a request is never throttled.
        if (mightSpam && now < getLastUpdateTime() + SPAM_TIMER) {
            spamming = true;
        }

        switch (message.what) {

            case MESSAGE_ADD_WIDGET:
                // getInt yields 0 when the extra is missing.
                int appWidgetId = data.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
                if (!spamming) {
                    requestWidgetUpdate(new int[] {appWidgetId});
                    setLastUpdateTime(now);
                }
                else {
                    d("MESSAGE_ADD_WIDGET did not update, timer hasn't elapsed "+1);
                }
                startPoller(initialUpdate);

                break;
            case MESSAGE_ADD_WIDGETS:
                int[] appWidgetIds = data.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                if (!spamming) {
                    requestWidgetUpdate(appWidgetIds);
                    setLastUpdateTime(now);
                }
                else {
                    d("MESSAGE_ADD_WIDGETS did not update, timer hasn't elapsed");
                }
                startPoller(initialUpdate);

                break;
            case MESSAGE_START_UPDATING:
                // Each START_UPDATING message registers the alarm and starts a fresh UpdateThread,
                // handing it the shared wake lock.
                PowerManager.WakeLock lock = getLock(this.getApplicationContext());
                AlarmHelper.registerAlarm(this.getApplicationContext());
                UpdateThread pollerThread = new UpdateThread(lock, initialUpdate);
                pollerThread.start();
                break;
        }

        return false;
    }

    /**
     * Worker that runs one update pass under the wake lock, which keeps queue draining and
     * RemoteViews building off the main thread.
     */
    private class UpdateThread extends WakefulThread {
        boolean mInitialUpdate = false;

        UpdateThread(PowerManager.WakeLock lock, boolean initialUpdate) {
            super(lock, "AgendaWidget-UpdateThread");
            mInitialUpdate = initialUpdate;
        }

        @Override
        public void run() {
            try {
                d("mInitialUpdate:"+mInitialUpdate);
                if (mInitialUpdate) {
                    initNativeScrollableWidgets();
                }
                else {
                    processWidgetUpdate();
                    boolean doubleUp = AgendaWidgetPreferenceHelper.isToggleOn(UpdateService.this, "double_refresh");
                    boolean oneFourScroll = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? true : false;
                    if (oneFourScroll && doubleUp) {
                        AgendaWidgetPreferenceHelper.setToggle(UpdateService.this, "double_refresh", false);
                        sendBroadcast(new Intent("com.fenrevel.agenda.ACTION_UPDATE_ALL_WIDGETS"));
                    }
                }
                SharedPreferencesManager.globalPreferences(UpdateService.this).edit().putLong("lastUpdate", System.currentTimeMillis ()).commit();
                AgendaWidgetPreferenceHelper.setToggle(UpdateService.this, "should_refresh_layout", false);
            }
            finally {
                onPostExecute();
            }
        }

        @Override
        protected void onUnlocked() {
            UpdateService.this.stopSelf();
        }
    }

    /**
     * Removing a pending START_UPDATING first merges requests that arrive before the handler runs
     * into one thread start, which carries the newest initialUpdate flag.
     */
    private void startPoller(boolean initialUpdate) {
        Bundle pollerdata = new Bundle();
        pollerdata.putBoolean("com.fenrevel.agenda.EXTRA_INITIAL_UPDATE", initialUpdate);

        mHandler.removeMessages(MESSAGE_START_UPDATING);
        Message updateMsg = mHandler.obtainMessage(MESSAGE_START_UPDATING);
        updateMsg.setData(pollerdata);
        mHandler.sendMessage(updateMsg);
    }
    
    /**
     * Throttles calendar and task change notifications. A change starts an update-all only when it
     * is not self-caused, the running flag is clear and more than 10 seconds have passed since
     * lastUpdateTime. With the last update at 50000 ms, a change at 58000 ms is ignored and one at
     * 60001 ms starts an update.
     */
    public class CalendarObserver extends ContentObserver {

        public CalendarObserver(Handler handle) {
            super(handle);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (!selfChange) {
                synchronized (sLock) {
                    if (!sThreadRunning && ((lastUpdateTime + 10000) < System.currentTimeMillis())) {
                        // lastUpdateTime is set before starting, so further changes within the
                        // next 10 seconds are dropped.
                        lastUpdateTime = System.currentTimeMillis();
                        Intent intent = new Intent("com.fenrevel.agenda.ACTION_UPDATE_ALL_WIDGETS");
                        UpdateService.startUpdating(UpdateService.this.getApplicationContext(), intent, null);
                    }
                }
            }
        }
    }

    /**
     * Debug log helper; writes only when DEBUG is true.
     */
    private static void d(String string)
    {
        if (DEBUG)
            Log.d(TAG, string);
    }
}
