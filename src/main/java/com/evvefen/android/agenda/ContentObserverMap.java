/*
 * Keeps track of every ContentObserver this app has registered, keyed by the content URI string,
 * so the same URI is not registered twice and all observers can be unregistered in one call.
 * Callers hand in one observer, and it is attached either to the event URI of each calendar
 * provider enabled in preferences or to the URI of each task app whose preference flag is on. The
 * static map is created on the first add and set back to null by removeAll, so the next add starts
 * again with an empty map.
 */
package com.evvefen.android.agenda;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;

import com.evvefen.android.agenda.util.PreferenceUtils;
import com.evvefen.android.provider.calendar.CalendarProvider;
import com.evvefen.android.provider.task.TaskProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContentObserverMap {

    private static final String TAG = "ContentObserverMap";

    /**
     * Maps a URI string to the single observer registered for it; null until the first add.
     */
    private static HashMap<String, ContentObserver> observers;

    static synchronized void addObserver(ContentResolver contentResolver, ContentObserver contentObserver, String uri) {
        if(observers == null) {
            observers = new HashMap<String, ContentObserver>();
        }
        // Passing true for notifyForDescendants means a change to any URI below this one also
        // triggers the observer.
        contentResolver.registerContentObserver(Uri.parse(uri), true, contentObserver);
        // A second add for the same URI replaces the stored entry, so callers check isRegistered
        // first.
        observers.put(uri, contentObserver);
    }

    static synchronized boolean isRegistered(String uri) {
        return observers != null && observers.containsKey(uri);
    }

    static synchronized void removeObserver(ContentResolver contentResolver, String uri) {
        if(observers != null) {
            contentResolver.unregisterContentObserver(observers.get(uri));
            observers.remove(uri);
        }
    }

    /**
     * Unregisters one observer and forgets every URI it was kept under, so a later add registers
     * it again.
     */
    public static synchronized void removeObserver(ContentResolver contentResolver, ContentObserver contentObserver) {
        // The observer is unregistered even when the map has never been created.
        contentResolver.unregisterContentObserver(contentObserver);
        if(observers != null) {
            observers.values().removeAll(Collections.singleton(contentObserver));
        }
    }

    public synchronized static void removeAll(ContentResolver contentResolver) {
        if(observers != null) {
            Set<Map.Entry<String, ContentObserver>> entries = observers.entrySet();
            for(Iterator<Map.Entry<String, ContentObserver>> i = entries.iterator(); i.hasNext();) {
                contentResolver.unregisterContentObserver(i.next().getValue());
            }
            // Clearing and then nulling the map means a later addObserver builds a new one.
            observers.clear();
        }
        observers = null;
    }
    
    /**
     * Uses one shared observer for the event URI of every calendar provider found in preferences,
     * so any calendar change notifies the same observer.
     */
    public static void addCalendarObservers(Context context, ContentResolver contentResolver, ContentObserver contentObserver) {

        // register for local or google calendar changes
        List<CalendarProvider> providers = PreferenceUtils.getCalendarProvidersFromPreferences(context);

        for(CalendarProvider p: providers) {

            // only register if this URI hasn't already been registered
            if(!isRegistered(p.getEventUri())) {
                addObserver(contentResolver, contentObserver, p.getEventUri());
            }

        }


    }

    /**
     * preference keys of observable task apps
     */
    static final String[] OBSERVABLE_TASK_APP_KEYS = {
        "use_astrid",
        "use_got_to_do",
        "use_gto",
        "use_dato_gtask",
        "use_ssi_gtask",
        "use_touchdown_tasks",
        "use_touchdown_2_tasks",
        "use_touchdown_tab_tasks",
        "use_calengoo",
        "use_due_today",
        "use_pocket_informant",
        "use_ultimate_todo",
        "use_ultimate_todo_tab",
        "use_task_sync",
        "use_dtggtd",
        "use_notepad",
        "use_notepad_donate",
        "use_team_tasks",
        "use_team_tasks_paid"
        
    };

    /**
     * array of Uri's of observable task apps
     */
    static final String[] OBSERVABLE_TASK_APP_URIS = {
    	"content://com.timsu.astrid.tasksprovider/tasks",
        TaskProvider.GOT_TO_DO.getProviderUri(),
        TaskProvider.GTO.getProviderUri(),
        TaskProvider.DATO_GTASK.getProviderUri(),
        TaskProvider.SSI_GTASK.getProviderUri(),
        TaskProvider.TOUCHDOWN.getProviderUri(),
        TaskProvider.TOUCHDOWN_2.getProviderUri(),
        TaskProvider.TOUCHDOWN_TAB.getProviderUri(),
        TaskProvider.CALENGOO.getProviderUri(),
        TaskProvider.DUE_TODAY.getProviderUri(),
        TaskProvider.POCKET_INFORMANT.getProviderUri(),
        TaskProvider.ULTIMATE_TODO.getProviderUri(),
        TaskProvider.ULTIMATE_TODO_TAB.getProviderUri(),
        TaskProvider.TASK_SYNC.getProviderUri(),
        TaskProvider.DTG_GTD.getProviderUri(),
        TaskProvider.NOTEPAD.getProviderUri(),
        TaskProvider.NOTEPAD_DONATE.getProviderUri(),
        TaskProvider.TEAM_TASKS.getProviderUri(),
        TaskProvider.TEAM_TASKS_PAID.getProviderUri()
    };


    /**
     * Adds the shared observer for each task app whose preference flag is true and whose URI is
     * not already registered.
     */
    public static void addTaskObservers(ContentResolver contentResolver, ContentObserver contentObserver, SharedPreferences sharedPreferences) {

        // OBSERVABLE_TASK_APP_KEYS and OBSERVABLE_TASK_APP_URIS are parallel arrays of 19 entries
        // each; key i enables URI i, for example "use_gto" at index 2 enables TaskProvider.GTO's
        // URI. The loop runs over the URI array's length and indexes the key array, so adding an
        // app means adding to both arrays at the same position.
        for(int i = 0; i < OBSERVABLE_TASK_APP_URIS.length; i++) {
            // A key missing from preferences reads as false, so that app is skipped.
            if(sharedPreferences.getBoolean(OBSERVABLE_TASK_APP_KEYS[i], false) && !isRegistered(OBSERVABLE_TASK_APP_URIS[i])) {
                addObserver(contentResolver, contentObserver, OBSERVABLE_TASK_APP_URIS[i]);
            }
        }
        
    }

}
