/*
 * Hands each bind request an AgendaRemoteViewsFactory made from the application context and the
 * bind intent, and logs when the bound binder dies. The other lifecycle overrides only call the
 * superclass.
 */
package com.fenrevel.agenda.service;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.RemoteViewsService;

public class HoneycombWidgetService 
	extends RemoteViewsService 
{
	private static final String TAG = "HoneycombWidgetService";

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The intent's widget-id and URI extras decide which widget and data source the factory
        // serves.
        return new AgendaRemoteViewsFactory(getApplicationContext(), intent);
    }
	
    @Override
    public IBinder onBind(Intent intent) {
    	IBinder binder = super.onBind(intent);
        try {
			// Registers a death callback on the binder the superclass returns, and only prints a
			// RemoteException if registration fails.
			binder.linkToDeath(new IBinder.DeathRecipient() {
			    @Override
				public void binderDied() {
			    	Log.d(TAG, "--binderDied");
			    }
			}, 0);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
        return binder;
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    public void onLowMemory() {
    	super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
    	return super.onUnbind(intent);
    }    
    
    
}
