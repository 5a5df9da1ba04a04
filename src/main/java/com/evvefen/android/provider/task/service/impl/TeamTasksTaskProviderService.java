/*
 * Reads incomplete tasks from the Team Tasks provider, running one query per requested list id and
 * concatenating the results. getTasks only fans out over the lists. getTasksForList does the
 * query, the filtering and the wrapping into TeamTasksTask. It catches and logs its own failures,
 * so one failing list does not stop the others. getTaskProvider prefers the paid package when it
 * is installed and otherwise uses the free one.
 */
package com.evvefen.android.provider.task.service.impl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.service.TaskProviderService;
import com.evvefen.android.provider.task.TaskProvider;
import com.evvefen.android.provider.task.impl.TeamTasksTask;

import java.util.ArrayList;
import java.util.List;

public class TeamTasksTaskProviderService extends TaskProviderService {
	
	private static final String TAG = "TeamTasksTaskProviderService";

	private static final int ID_INDEX = 0;
	private static final int LIST_INDEX = 1;
	private static final int NAME_INDEX = 2;
	private static final int NOTE_INDEX = 3;
	private static final int DATE_INDEX = 4;
	private static final int IS_COMPLETED_INDEX = 5;
	private static final int INDENT_INDEX = 6;
	
	public TeamTasksTaskProviderService(Context context) {
		super(context);
	}

	@Override
	public List<DateRow> getTasks(String[] lists) {
		
		List<DateRow> result = new ArrayList<DateRow>();
		
		if (lists != null && lists.length > 0) {
			for (String list : lists) {
		    	result.addAll(getTasksForList(list));
			}
		} else {
			// A null list sends no selection, so every task comes back.
			result.addAll(getTasksForList(null));
		}
		
		return result;
	}
	
	/**
	 * getTaskProvider is resolved on every call, so the installed-package check repeats once per
	 * list.
	 */
	private List<DateRow> getTasksForList(String list) {
		
    	List<DateRow> result = new ArrayList<DateRow>();
    	
    	final TaskProvider provider = getTaskProvider();
        // Get URI
    	final Uri taskProviderUri = Uri.parse(provider.getProviderUri());      	
    	final Uri.Builder builder = taskProviderUri.buildUpon();
  
    	Cursor cursor = null;
		// A null projection returns all columns, so the index constants depend on the provider's
		// own column order.
		try { 
	    	// The list id selects the tasks of that list.
	    	cursor = getContentResolver().query(builder.build(), 
	    			null, TextUtils.isEmpty(list) ? null : " list_id = ? ", TextUtils.isEmpty(list) ? null : new String[] { list }, null);
	    		
	    	while (cursor != null && cursor.moveToNext()) {
	    		// Rows with an empty name, or with is_completed equal to 1, are skipped. The flag
	    		// passed on is is_completed == 0, which is true for 0 and false for any other
	    		// value that gets through, such as 2.
	    		if (!TextUtils.isEmpty(cursor.getString(NAME_INDEX)) && cursor.getInt(IS_COMPLETED_INDEX) != 1) {
	    			long dueDate = cursor.getLong(DATE_INDEX);
					result.add(new TeamTasksTask(
		    				cursor.getString(NAME_INDEX),
		    				getColor(),
		    				dueDate, 
		    				cursor.getInt(ID_INDEX),
		    				cursor.getInt(LIST_INDEX),
		    				cursor.getString(NOTE_INDEX),
		    				cursor.getInt(IS_COMPLETED_INDEX) == 0,
		    				cursor.getInt(INDENT_INDEX),
		    				provider));
	    		}
	    	}
		} catch (Exception e) {	
			Log.d(TAG, "Could not fetch Team tasks tasks");
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return result;
	}

	@Override
	protected TaskProvider getTaskProvider() {
		// Check which Team Tasks provider is available
		try {
			getContext().getPackageManager()
					.getPackageInfo(TaskProvider.TEAM_TASKS_PAID.getPackageName(), PackageManager.GET_ACTIVITIES);
			return TaskProvider.TEAM_TASKS_PAID;
		} catch (PackageManager.NameNotFoundException e) {
			// Free version
			return TaskProvider.TEAM_TASKS;
		}				
	}

}
