/*
 * Keeps the agenda home-screen widgets refreshed: each start of the service can queue widget ids,
 * and one background worker drains that queue, building each widget's views through its
 * size-specific class and pushing them to AppWidgetManager. State shared across starts lives in
 * static fields guarded by sLock: a de-duplicated FIFO of ids, and a flag saying whether a worker
 * is alive, so repeated starts add work instead of spawning extra threads. Before draining, the
 * worker re-arms or cancels the periodic and backup refresh alarms from preferences. After
 * draining, it clears the one-shot force and double refresh flags and stops the service. Content
 * observers on calendar and task providers broadcast a new update, at most once per ten seconds
 * and only while no worker runs.
 */
package com.fenrevel.agenda;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.evvefen.android.preference.PreferenceHelper;
import com.evvefen.android.provider.calendar.CalendarProvider;
import com.evvefen.android.provider.task.TaskProvider;
import com.evvefen.android.provider.task.TaskProviderUtils;
import com.fenrevel.agenda.preference.SharedPreferencesManager;
import com.fenrevel.agenda.scrolling.AbstractWidgetListViewService;
import com.fenrevel.agenda.scrolling.impl.IconWidgetListViewService;
import com.fenrevel.agenda.scrolling.impl.InlineWidgetListViewService;
import com.fenrevel.agenda.util.HoneycombAPIWrapper;
import com.fenrevel.agenda.util.WidgetHelper;
import com.fenrevel.agenda.widget.AbstractAgendaWidget;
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

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Runs only as a started service, and is its own Runnable, so the worker thread uses this
 * service's Context, resources and preferences directly.
 */
public class UpdateService extends Service implements Runnable {

        private static final String TAG = "AWUpdateService";

        /**
         * Preference key under which onStart stores the wall-clock time of its latest start in
         * milliseconds, written on every start, whether or not any widget was queued.
         */
        private static final String LAST_UPDATE_PREF = "lastUpdate";

        /**
         * Used when the refresh_time preference is missing or empty.
         */
        private static final int DEFAULT_UPDATE_INTERVAL = 15; // default to 15 minute refresh interval

        /**
         * Guards sAppWidgetIds, sThreadRunning and the observers' lastUpdateTime; every read and
         * write of them happens inside a block on this lock.
         */
        private static Object sLock = new Object();

        /**
         * Becomes true when onStart launches a worker and false only when hasMoreUpdates finds the
         * queue empty, so at most one worker drains the queue at a time.
         */
        private static boolean sThreadRunning = false;

        /**
         * Widget ids still waiting for an update, in arrival order and without duplicates; being
         * static, it is shared by every service instance and by callers of requestUpdate.
         */
        private static Queue<Integer> sAppWidgetIds = new LinkedList<Integer>();

        /**
         * Called for each start command; a null intent, or one without an action, is handled as a
         * full update of all widgets.
         */
        @Override
        public void onStart(Intent intent, int startId) {
                super.onStart(intent, startId);

                Context context = getApplicationContext();
                // Id 0 selects the app-wide preferences, while run() passes each widget's id to
                // read that widget's own settings.
                SharedPreferences prefs = SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(context, 0);
                String action = "com.fenrevel.UPDATE_ALL";
                if(intent != null && intent.getAction() != null) action = intent.getAction();


                long now = System.currentTimeMillis();

                // Held until run() has updated every widget, when it releases it.
                if (prefs.getBoolean(getString(R.string.refresh_with_wakelock_uri), false)) {
                        AlarmAlertWakeLock.acquireCpuWakeLock(context);
                }

                // The observer helpers check ContentObserverMap before registering, so starting
                // the service again does not add a second observer for the same URI.
                if(prefs.getBoolean(getResources().getString(R.string.refresh_on_calendar_change_uri), false)) {
                		addCalendarObservers(prefs);
                		addTaskObservers(prefs);
                }
                
                // Only the two full-update actions fill the queue; any other action just makes
                // sure a worker drains what is already queued, such as ids added through
                // requestUpdate.
                if("com.fenrevel.UPDATE_ALL".equals(action) || "com.fenrevel.BACKUP_UPDATE_ALL".equals(action)) {
                        AppWidgetManager gm = AppWidgetManager.getInstance(getApplicationContext());

                        // Each size class is asked for its bound ids; a class with no widgets on
                        // the home screen returns an empty array and adds nothing.
                        requestUpdate(gm.getAppWidgetIds(new ComponentName(getApplicationContext(), AgendaWidget_2_2.class)));
                        requestUpdate(gm.getAppWidgetIds(new ComponentName(getApplicationContext(), AgendaWidget_2_3.class)));
                        requestUpdate(gm.getAppWidgetIds(new ComponentName(getApplicationContext(), AgendaWidget_2_4.class)));
                        requestUpdate(gm.getAppWidgetIds(new ComponentName(getApplicationContext(), AgendaWidget_2_5.class)));
                        requestUpdate(gm.getAppWidgetIds(new ComponentName(getApplicationContext(), AgendaWidget_3_1.class)));
                        requestUpdate(gm.getAppWidgetIds(new ComponentName(getApplicationContext(), AgendaWidget_3_2.class)));
                        requestUpdate(gm.getAppWidgetIds(new ComponentName(getApplicationContext(), AgendaWidget_3_3.class)));
                        requestUpdate(gm.getAppWidgetIds(new ComponentName(getApplicationContext(), AgendaWidget_3_4.class)));
                        requestUpdate(gm.getAppWidgetIds(new ComponentName(getApplicationContext(), AgendaWidget_3_5.class)));
                        requestUpdate(gm.getAppWidgetIds(new ComponentName(getApplicationContext(), AgendaWidget_4_1.class)));
                        requestUpdate(gm.getAppWidgetIds(new ComponentName(getApplicationContext(), AgendaWidget_4_2.class)));
                        requestUpdate(gm.getAppWidgetIds(new ComponentName(getApplicationContext(), AgendaWidget_4_3.class)));
                        requestUpdate(gm.getAppWidgetIds(new ComponentName(getApplicationContext(), AgendaWidget_4_4.class)));
                        requestUpdate(gm.getAppWidgetIds(new ComponentName(getApplicationContext(), AgendaWidget_4_5.class)));
                        requestUpdate(gm.getAppWidgetIds(new ComponentName(getApplicationContext(), AgendaWidget_5_3.class)));
                }

                SharedPreferences.Editor prefsEdit = prefs.edit();
                prefsEdit.putLong(LAST_UPDATE_PREF, now);
                // commit writes synchronously, so the timestamp is stored before the worker is
                // started.
                prefsEdit.commit();


                // Testing and setting the flag under the same lock that hasMoreUpdates uses to
                // clear it means two starts never launch two workers. An id queued just after a
                // worker found the queue empty is picked up by a new worker started here.
                synchronized(sLock) {
                        if(!sThreadRunning) {
                                sThreadRunning = true;
                                new Thread(this).start();
                        }
                }
         
        }

        /**
         * Only enqueues and never starts a worker; the ids are drawn by the running worker or by
         * the one the next onStart launches. The contains check skips ids already waiting, so
         * queue [5, 7] plus request [7, 9] becomes [5, 7, 9] and widget 7 is built once.
         */
        public static void requestUpdate(int[] appWidgetIds) {
                synchronized(sLock) {
                        for(int appWidgetId : appWidgetIds) {
                                if(!sAppWidgetIds.contains(appWidgetId)) {
                                        sAppWidgetIds.add(appWidgetId);
                                }
                        }
                }
        }

        /**
         * Clearing the flag in the same critical section as the empty check is the hand-off: once
         * this returns false the calling worker leaves its loop, and any later onStart sees the
         * flag false and starts a fresh worker.
         */
        private static boolean hasMoreUpdates() {
                synchronized(sLock) {
                        boolean hasMore = !sAppWidgetIds.isEmpty();
                        if(!hasMore) {
                                sThreadRunning = false;
                        }
                        return hasMore;
                }
        }

        private static int getNextUpdate() {
                synchronized(sLock) {
                        // Returns 0 for an empty queue instead of unboxing a null; run() treats 0
                        // as no id and goes back to hasMoreUpdates.
                        return sAppWidgetIds.peek() == null ? 0 : sAppWidgetIds.poll();
                }
        }

        /**
         * Worker body: re-arms alarms once per pass, then builds and pushes views for each queued
         * id until the queue is empty, then cleans up.
         */
        public void run() {

                Context context = getApplicationContext();
                SharedPreferences prefs = SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(context, 0);
                //Get preferences for update reoccurance
                String refreshTime = prefs.getString((String)getResources().getText(R.string.refresh_time_uri), null);
                int refreshFreq = DEFAULT_UPDATE_INTERVAL;
                if (refreshTime != null && !TextUtils.isEmpty(refreshTime) ) {
                	// The stored string is parsed as a whole number, so "30" gives 30 and an empty
                	// or missing value keeps the default of 15.
                	refreshFreq = Integer.parseInt(refreshTime);
                }
               
                //Create alarm for backup updating
                if(prefs.getBoolean("backup_refresh_action", true)) {
                  // The backup alarm is on by default: it is added unless the preference has been
                  // set to false.
                  WidgetHelper.addBackupUpdateAlarm(context);
                }
                
                //Create alarm for updating
                if(refreshFreq != 0) {
                  boolean debug = prefs.getBoolean(context.getString(R.string.debug_refreshing_uri), false);
                  WidgetHelper.addUpdateAlarm(context, refreshFreq, debug);
                } else {
                  // A frequency of 0 turns periodic refreshing off entirely, but the widgets
                  // already queued are still updated below.
                  WidgetHelper.cancelUpdateAlarms(context);
                }

                AppWidgetManager gm = AppWidgetManager.getInstance(this);
                while(hasMoreUpdates()) {
                        int widgetId = getNextUpdate();
                        // 0 comes from getNextUpdate on an empty queue; skipping it lets
                        // hasMoreUpdates end the loop cleanly.
                        if(widgetId == 0) {
                                continue;
                        }
                        // Scrolling mode is a per-widget setting; force refresh, double refresh
                        // and the date display mode are read from the app-wide prefs.
                        SharedPreferences pref = SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(context, widgetId);
                        boolean scrollingMode = pref.getBoolean(getString(R.string.use_scrolling_uri), false);
                        // Appends the widget id to the agenda content URI, giving for widget 42
                        // that URI with "/42" at the end, which tells the builder which widget's
                        // data to use.
                        Uri data = ContentUris.withAppendedId(Agenda.getContentUri(context), widgetId);

                        // Null when the id is no longer bound to a provider; such an id gets no
                        // update and no refresh broadcast.
                        AppWidgetProviderInfo widgetInfo = gm.getAppWidgetInfo(widgetId);

                        RemoteViews views = null;

                        prefs.getBoolean(context.getString(R.string.sony_arc_launcher_scrolling_uri), false);

                        if(widgetInfo != null) {
                                Log.d(TAG, "updating: " + widgetId + " - " + widgetInfo.provider.getClassName());
                        
                           // Dispatch is by the provider's class name; a name matching none of the
                           // classes leaves views null, so nothing is pushed, though the double
                           // refresh broadcast below still runs.
                           String className = widgetInfo.provider.getClassName();
                           if (className.equals(AgendaWidget_2_2.class.getName())) {
                                   views = AgendaWidget_2_2.buildUpdate(context, data);
                           } else if (className.equals(AgendaWidget_2_3.class.getName())) {
                                   views = AgendaWidget_2_3.buildUpdate(context, data);
                           } else if (className.equals(AgendaWidget_2_4.class.getName())) {
                                   views = AgendaWidget_2_4.buildUpdate(context, data);
                           } else if (className.equals(AgendaWidget_2_5.class.getName())) {
                                   views = AgendaWidget_2_5.buildUpdate(context, data);
                           //3.X Widgets
                           } else if (className.equals(AgendaWidget_3_1.class.getName())) {
                               views = AgendaWidget_3_1.buildUpdate(context, data);
                           } else if (className.equals(AgendaWidget_3_2.class.getName())) {
                               views = AgendaWidget_3_2.buildUpdate(context, data);
                           } else if (className.equals(AgendaWidget_3_3.class.getName())) {
                               views = AgendaWidget_3_3.buildUpdate(context, data);
                           } else if (className.equals(AgendaWidget_3_4.class.getName())) {
                               views = AgendaWidget_3_4.buildUpdate(context, data);
                           } else if (className.equals(AgendaWidget_3_5.class.getName())) {
                               views = AgendaWidget_3_5.buildUpdate(context, data);
                           //4.X Widgets
                           } else if (className.equals(AgendaWidget_4_1.class.getName())) {
                               views = AgendaWidget_4_1.buildUpdate(context, data);
                           } else if (className.equals(AgendaWidget_4_2.class.getName())) {
                               views = AgendaWidget_4_2.buildUpdate(context, data);
                           } else if (className.equals(AgendaWidget_4_3.class.getName())) {
                               views = AgendaWidget_4_3.buildUpdate(context, data);
                           } else if (className.equals(AgendaWidget_4_4.class.getName())) {
                               views = AgendaWidget_4_4.buildUpdate(context, data);
                           } else if (className.equals(AgendaWidget_4_5.class.getName())) {
                               views = AgendaWidget_4_5.buildUpdate(context, data);
                           //5.X Widgets
                           } else if (className.equals(AgendaWidget_5_3.class.getName())) {
                               views = AgendaWidget_5_3.buildUpdate(context, data);
                           }
                           
                           if(views != null) {
                             // Update the widgets via the service
                             boolean forceRefresh = prefs.getBoolean(this.getString(R.string.force_refresh_uri), false);
                             // While force refresh is on, every widget in this pass first shows
                             // the loading layout; in scrolling mode the list service for this
                             // widget is closed first, at the message URI of whichever authority
                             // the app runs under.
                             if(forceRefresh) {
                                     if(scrollingMode) {
                                    	 AbstractWidgetListViewService.onClose(context, widgetId, Agenda.getAuthority(context).equals("com.fenrevel.agenda")
                                    			 ? ScrollingInlineDataProvider.CONTENT_URI_MESSAGES.buildUpon().appendEncodedPath(
                                    			         Integer.toString(widgetId)).toString()
                                    			 : com.fenrevel.agenda.plus.provider.ScrollingInlineDataProvider.CONTENT_URI_MESSAGES.buildUpon().appendEncodedPath(
                                    	                 Integer.toString(widgetId)).toString() );
                                     }
                                     RemoteViews loadingViews = new RemoteViews(context.getPackageName(), R.layout.loading_widget );
                                     Intent clickIntent = new Intent( context, UpdateService.class );
                 		   
                                     clickIntent.setAction("com.fenrevel.UPDATE_ALL");
               		   
                                     // Request code 0 with FLAG_UPDATE_CURRENT gives every widget
                                     // the same PendingIntent, which is enough because each
                                     // carries the identical UPDATE_ALL intent back to this
                                     // service.
                                     PendingIntent clickPending = PendingIntent.getService(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                     loadingViews.setOnClickPendingIntent(R.id.loading_text, clickPending);
                                     gm.updateAppWidget(widgetId, loadingViews);
                             }

                             // Using the RemoteViewsService to populate the ListView
                              if (scrollingMode && Integer.parseInt(Build.VERSION.SDK) >= 11) {	//Scrolling Mode
                                 // Builds the list adapter into views before they are pushed,
                                 // since RemoteViews are sent as they stand at updateAppWidget
                                 // time; Build.VERSION.SDK is a string, hence the parse, and 11 is
                                 // the first level with scrolling widget lists.
                                 HoneycombAPIWrapper.setupScrolling(context, views, widgetId, className);
                              } 
                              
                              //Actually do the update of the widget
                              gm.updateAppWidget(widgetId, views);
                              
                              // The list is told its data changed only after the push, so it
                              // reloads against the adapter that was just installed.
                              Log.d(TAG, "updated via manager!");
                              
                              //Notify list that data has changed
                              if (scrollingMode && Integer.parseInt(Build.VERSION.SDK) >= 11)
                                HoneycombAPIWrapper.updateScrollingView(context, widgetId, gm);
    
                              //Update for 2.X
                              if (scrollingMode && widgetInfo != null && Integer.parseInt(Build.VERSION.SDK) < 11) {
                                  // Below API level 11 there are no collection RemoteViews, so a
                                  // list service object is built in-process with an intent
                                  // carrying the widget id. The app-wide date display preference
                                  // picks the icon or inline variant; when unset it defaults to
                                  // the day-date-row value, which gives the inline one.
                                  final Intent i = new Intent();
                                  i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                                  AbstractWidgetListViewService service = null;
                                  final String dateModeString = prefs.getString(
                                          context.getString(R.string.date_display_uri), context.getResources().getString(R.string.array_day_date_row));
                                  if (dateModeString.equals(context.getString(R.string.array_day_date_icon))) {
                                      service = new IconWidgetListViewService(context, i);
                                  } else {
                                      service = new InlineWidgetListViewService(context, i);
                                  }
                                  service.sendAPI1Mapping();
                              }
                           }
                          
                          //Handle Double Refresh for API 11+, performed if "double_refresh" is true in sharedprefs
                          if(Integer.parseInt(Build.VERSION.SDK) >=11 && prefs.getBoolean("double_refresh", false)) {
                              // Sends an explicit broadcast to this widget's own provider class
                              // with its id; because the flag is cleared only after the loop,
                              // every widget of this pass gets the broadcast.
                              Intent intent = new Intent();
                              intent.setClassName(context, widgetInfo.provider.getClassName());
                              intent.setAction("com.fenrevel.agenda.AgendaWidget.ACTION_WIDGET_REFRESH");
                              intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                              context.sendBroadcast(intent);
                          }
                       }
                } 
				
				//Reset the one-shot force and double refresh flags
				SharedPreferences.Editor editPrefs = prefs.edit();
				// Cleared only after the queue is empty, so a force or double refresh applies to
				// every widget of one pass and then stops; later passes run without them until
				// something sets them again.
				editPrefs.putBoolean(this.getString(R.string.force_refresh_uri), false);
				editPrefs.putBoolean("double_refresh", false);
				editPrefs.commit();


                // Alarms were re-armed at the top of the pass, so the next refresh is already
                // scheduled when the service stops below.
                Log.d(TAG, "Got to end of update block, should be complete!");

                //Cleanup
                if (prefs.getBoolean(context.getString(R.string.refresh_with_wakelock_uri), false)) {
                    // Release the wakelock
                    AlarmAlertWakeLock.releaseCpuLock();
                }
                // The service stops after every pass, unless a start since the queue ran empty has
                // begun a new worker, which stops it in turn; the next onStart creates it again.
                synchronized(sLock) {
                        if(!sThreadRunning) {
                                stopSelf();
                        }
                }
        }

        @Override
        public void onDestroy() {
                super.onDestroy();
        }

        @Override
        public IBinder onBind(Intent intent) {
                // Returns null, so the service can only be started, never bound.
                return null;
        }

        /**
         * Time of the latest observer-triggered broadcast, shared by every observer of this
         * service instance and read or written only under sLock; starting at 0 lets the first
         * change fire at once.
         */
        long lastUpdateTime = 0;
        /**
         * Used for both calendar and task provider URIs; as an inner class it reaches the
         * service's lastUpdateTime and application context.
         */
        public class CalendarObserver extends ContentObserver { 
                public CalendarObserver(Handler handle) { 
                        super(handle); 
                }

                @Override 
                public void onChange(boolean selfChange) {
                        // Changes flagged as self changes are ignored.
                        if(!selfChange) {
                                synchronized(sLock) {
                                        // Throttle example: a change at 100000 ms broadcasts and
                                        // stores 100000; one at 105000 is dropped since 110000 is
                                        // not below 105000; one at 111000 broadcasts again.
                                        // Changes are also dropped while a worker is running.
                                        if(!sThreadRunning 
                                                        && (lastUpdateTime + 10000) < System.currentTimeMillis()) {
                                                lastUpdateTime = System.currentTimeMillis();
                                                Log.d(TAG, "Observer performing update");
                                                AbstractAgendaWidget.broadcastUpdate(getApplicationContext());
                                        }
                                }
                        }
                }
        }
        
        /**
         * Registers one observer per event URI of the calendar providers saved in preferences;
         * several providers sharing a URI get a single observer thanks to the isRegistered check.
         * Each Handler is created on the calling thread, which for onStart is the main thread, so
         * onChange is delivered there.
         */
        private void addCalendarObservers(SharedPreferences prefs) {
        	    //Be smart and try to register each unique calendar to avoid duplication
        	    List<CalendarProvider> providers = PreferenceHelper.getCalendarProvidersFromPreferences(getApplicationContext());
        	    for(CalendarProvider provider : providers) {
        	      final String uri = provider.getEventUri();
        	      if(!ContentObserverMap.isRegistered(uri)) {
                	ContentObserverMap.addObserver(getContentResolver(),
                			new CalendarObserver(new Handler()), uri);
        	      }
        	    } 
        }
        
        /**
         * Each enabled task source adds an observer for its own URI, with the same duplicate check
         * as the calendar observers. Several sources can be enabled at once; the uri variable is
         * just reused for each.
         */
        private void addTaskObservers(SharedPreferences prefs) {
                String uri = null;
                if (prefs.getBoolean(TaskProviderUtils.use_astrid_uri, false)) {
                        uri = "content://com.timsu.astrid.tasksprovider/tasks";
                        if(!ContentObserverMap.isRegistered(uri)) {
                        	ContentObserverMap.addObserver(getContentResolver(),
                        			new CalendarObserver(new Handler()), uri);
                        }
                }
                if (prefs.getBoolean(TaskProviderUtils.use_got_to_do_uri, false)) {
                        uri = TaskProvider.GOT_TO_DO.getProviderUri();
                        if(!ContentObserverMap.isRegistered(uri)) {
                        	ContentObserverMap.addObserver(getContentResolver(),
                		                new CalendarObserver(new Handler()), uri);
                        }
                }
                if (prefs.getBoolean(TaskProviderUtils.use_gto_uri, false)) {
                        uri = TaskProvider.GTO.getProviderUri();
                        if(!ContentObserverMap.isRegistered(uri)) {
                        	ContentObserverMap.addObserver(getContentResolver(),
                			        new CalendarObserver(new Handler()), uri);
                        }
                }
                if (prefs.getBoolean(TaskProviderUtils.use_dato_gtasks_uri, false)) {
                        uri = TaskProvider.DATO_GTASK.getProviderUri();
                        if(!ContentObserverMap.isRegistered(uri)) {
                        	ContentObserverMap.addObserver(getContentResolver(),
                		                new CalendarObserver(new Handler()), uri);
                        }
                }
                if (prefs.getBoolean(TaskProviderUtils.use_ssi_gtask_uri, false)) {
                        uri = TaskProvider.SSI_GTASK.getProviderUri();
                        if(!ContentObserverMap.isRegistered(uri)) {
                        	ContentObserverMap.addObserver(getContentResolver(),
                		        new CalendarObserver(new Handler()), uri);
                        }
                }
                if (prefs.getBoolean(TaskProviderUtils.use_touchdown_tasks_uri, false)) {
                        uri = TaskProvider.TOUCHDOWN.getProviderUri();
                        if(!ContentObserverMap.isRegistered(uri)) {
                        	ContentObserverMap.addObserver(getContentResolver(),
                		        new CalendarObserver(new Handler()), uri);
                        }
                }
        }

        
}
