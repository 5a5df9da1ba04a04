/*
 * Keeps a static map from a URI string to the calendar observer registered for it, and pairs each
 * map change with the matching ContentResolver register or unregister call. Every method is
 * synchronized on the class, and the map is created on the first add.
 */
package com.fenrevel.agenda;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

public class ContentObserverMap {

	private static final String TAG = "ContentObserverMap";
	private static HashMap<String, UpdateService.CalendarObserver> observers;
	
	static synchronized void addObserver(ContentResolver resolver, UpdateService.CalendarObserver observer, String uriType) {
		Log.d(TAG, "Adding observer: " + uriType);
		if (observers == null) {
			observers = new HashMap<String, UpdateService.CalendarObserver>();
		}
		// Passing true for notifyForDescendants means changes under child paths of this URI also
		// reach the observer.
		resolver.registerContentObserver(Uri.parse(uriType), true, observer);
		observers.put(uriType, observer);
	}
	
	static synchronized boolean isRegistered(String uriType) {
		if (observers != null
				&& observers.containsKey(uriType)) {
			Log.d(TAG, "observer " + uriType + " already registered");
			return true;
		}
		Log.d(TAG, "observer " + uriType + " is not registered");
		return false;
	}
	
	static synchronized void removeObserver(ContentResolver resolver, String uriType) {
		if (observers != null) {
			resolver.unregisterContentObserver(observers.get(uriType));
			observers.remove(uriType);
		}
	}
	
	public static synchronized void removeAll(ContentResolver resolver) {
		 if (observers != null) {
			 Set<Entry<String, UpdateService.CalendarObserver>> set = observers.entrySet();
	            Iterator<Entry<String, UpdateService.CalendarObserver>> i = set.iterator();
	            while(i.hasNext()) {
	                resolver.unregisterContentObserver(i.next().getValue());
	            }
	            observers.clear();
		 } 
		 // Setting the map to null after clearing it lets the next addObserver recreate it, and
		 // isRegistered reports false until then.
		 observers = null;
	}
}
