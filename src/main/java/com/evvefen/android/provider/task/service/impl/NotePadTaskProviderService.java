/*
 * Reads uncompleted NotePad tasks, restricted to the chosen lists in the SQL selection, and wraps
 * each row in a NotePadTask with the service's single color. getTaskProvider picks the paid
 * provider when its package is installed and otherwise falls back to the free one. That choice is
 * made once per getTasks call and passed into every task built during it.
 */
package com.evvefen.android.provider.task.service.impl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.service.TaskProviderService;
import com.evvefen.android.provider.task.TaskProvider;
import com.evvefen.android.provider.task.impl.NotePadTask;

import java.util.ArrayList;
import java.util.List;

public class NotePadTaskProviderService extends TaskProviderService {
	
	String TAG = "NotePadTaskProviderService";
		
	// _ID, TITLE, NOTE, LIST, DUE_DATE
	private static final int ID_INDEX = 0;
	private static final int NAME_INDEX = 1;
	private static final int NOTE_INDEX = 2;
	private static final int LIST_INDEX = 3;
	private static final int DUE_DATE_INDEX = 4;
	private static final int COMPLETED = 5;
	
	public NotePadTaskProviderService(Context context) {
		super(context);
	}

	@Override
	public List<DateRow> getTasks(String[] lists) {
		
    	List<DateRow> result = new ArrayList<DateRow>();
    	
    	StringBuilder whereString = new StringBuilder();

        final TaskProvider provider = getTaskProvider();
        
        whereString.append(" completed IS null ");
        
        final String uri = provider.getProviderUri();
        final Uri.Builder builder = Uri.parse(uri).buildUpon(); 
        
        // The helper's text is appended straight after the completed test, so it must bring its
        // own leading connector or be empty.
        whereString.append(generateListInClause(lists, "dblist"));
        
		Cursor cursor = null;
		try { 
	    	cursor = getContentResolver().query(builder.build(), 
	    			provider.getProjection(), whereString.toString(), null, null);
	    				
	    	while (cursor!= null && cursor.moveToNext()) {
	    		long timeInMillis = cursor.getLong(DUE_DATE_INDEX);
	    		// A due date of 0 or below counts as no date, and such rows are dropped unless
	    		// useNoDateTasks() is true.
	    		if (!useNoDateTasks() && timeInMillis < 1) {
	    			// Do nothing (task has no date . . .)
	    		} else {
	    			result.add(new NotePadTask(cursor.getString(NAME_INDEX),
		    				getColor(),
		    				timeInMillis, 
		    				cursor.getInt(ID_INDEX),
		    				cursor.getInt(LIST_INDEX),
		    				cursor.getString(NOTE_INDEX),
		    				provider));
	    		}
	    		
	    	}
		} catch (Exception e) {	
			// Rows read before a failure stay in the result, since each one goes straight into it.
			Log.d(TAG, "Could not fetch NotePad tasks");
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		Log.d(TAG, "returning tasks:" + result.size());
		
		return result;
	}

	@Override
	protected TaskProvider getTaskProvider() {
		// Check which notepad provider is available
		try {
			// Only whether the package exists matters; the returned package info is ignored.
			getContext().getPackageManager()
					.getPackageInfo(TaskProvider.NOTEPAD_DONATE.getPackageName(), PackageManager.GET_ACTIVITIES);
			return TaskProvider.NOTEPAD_DONATE;
		} catch (PackageManager.NameNotFoundException e) {		
			return TaskProvider.NOTEPAD;
		}
	}
}
