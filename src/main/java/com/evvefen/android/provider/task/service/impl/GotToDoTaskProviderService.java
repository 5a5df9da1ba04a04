/*
 * Reads GOT_TO_DO tasks from that app's content provider and turns each row into a GotToDoTask.
 * When list ids are given, it keeps only rows whose tag id is among them. getTasks runs one
 * unfiltered query and hands the cursor to getAllTasks or getTasksFromLists, depending on whether
 * any list ids were given. It then closes the cursor and passes the collected rows through the
 * base class's clearNoDeadline. Columns are read by fixed position, so the index constants must
 * match the order of the provider's projection.
 */
package com.evvefen.android.provider.task.service.impl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.service.TaskProviderService;
import com.evvefen.android.provider.task.R;
import com.evvefen.android.provider.task.Task;
import com.evvefen.android.provider.task.TaskProvider;
import com.evvefen.android.provider.task.impl.GotToDoTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GotToDoTaskProviderService extends TaskProviderService {

	private static final boolean LOG = false;
	private static final String TAG = GotToDoTaskProviderService.class.getName();

		
    /**
     * Positions within getTaskProvider().getProjection(); position 0 is not read by this class.
     */
    private static final int NAME_INDEX = 1;
	private static final int IMPORTANCE_COLOR_INDEX = 2;
	private static final int PREFERRED_DUE_DATE_INDEX = 4;
	private static final int DEFINITE_DUE_DATE_INDEX = 5;
	private static final int IMPORTANCE_INDEX = 6;
	private static final int IDENTIFIER_INDEX = 3;
	private static final int TAGS_ID_INDEX = 7;
	
	public GotToDoTaskProviderService(Context context) {
		super(context);
	}
			
	@Override
	public List<DateRow> getTasks(String[] lists) {
		
    	List<DateRow> result = new ArrayList<DateRow>();
    	
    	Uri taskProviderUri = Uri.parse(getTaskProvider().getProviderUri());    	
    	final Uri.Builder builder = taskProviderUri.buildUpon();
  
    	// No selection is sent, so every row comes back and list filtering happens in Java; a null
    	// cursor just leaves the result empty.
    	Cursor cursor = getContentResolver().query(builder.build(), 
    			getTaskProvider().getProjection(), null, null, null);
    	
    	try {
    		if (cursor != null) {
    			if (lists != null && lists.length > 0) {
    				result.addAll(getTasksFromLists(cursor, lists));
    			} else {
    				result.addAll(getAllTasks(cursor));
    			} 
    		}
    	} catch (Exception e) {
    		// The helpers build their own list, and it is added only after they return, so a
    		// failure partway through the rows discards all of them, not just the rest.
    		Log.d(TAG,  "Could not fetch GOT_TO_DO tasks");
    	} finally {    	
	        if (cursor != null) {
	            cursor.close();
	        }
    	}
    	
		clearNoDeadline(result);
		
        return result;
	}

	@Override
	protected TaskProvider getTaskProvider() {
		return TaskProvider.GOT_TO_DO;
	}
	
	private List<DateRow> getAllTasks(Cursor cursor) {
		
		final List<DateRow> result = new ArrayList<DateRow>();
		
		while (cursor.moveToNext()) {	
			
			final Task gotToDoTask = new GotToDoTask(cursor.getString(NAME_INDEX),
					shouldAlwaysOverrideColors() ? getColor() : cursor.getInt(IMPORTANCE_COLOR_INDEX),
					cursor.getInt(IMPORTANCE_INDEX),
					cursor.getLong(PREFERRED_DUE_DATE_INDEX),
					cursor.getLong(DEFINITE_DUE_DATE_INDEX),
					cursor.getInt(IDENTIFIER_INDEX));
			result.add(gotToDoTask);
		}
		
		return result;
	}

    public ArrayList<DateRow> getTasksFromLists(Cursor cursor, String[] lists) {
    	
    	ArrayList<DateRow> result = new ArrayList<DateRow>();
    	
		List<String> selectedLists = new ArrayList<String>(Arrays.asList(lists));
		
		// The no_tag resource string acts as a marker among the list ids: when it is present,
		// tasks with an empty tag id are kept too.
		boolean noTagTasks = selectedLists.contains(getContext().getString(R.string.no_tag));
		
		while (cursor.moveToNext()) {
			
			if (selectedLists.size() > 0) {
				
				final Task gotToDoTask = new GotToDoTask(cursor.getString(NAME_INDEX),
						shouldAlwaysOverrideColors() ? getColor() : cursor.getInt(IMPORTANCE_COLOR_INDEX),
						cursor.getInt(IMPORTANCE_INDEX),
						cursor.getLong(PREFERRED_DUE_DATE_INDEX),
						cursor.getLong(DEFINITE_DUE_DATE_INDEX),
						cursor.getInt(IDENTIFIER_INDEX));
				
				final String currentTaskListId = cursor.getString(TAGS_ID_INDEX);
								
				// Each row has a single tag id, compared whole: with lists {"3"}, a row with id
				// "3" is kept and one with "31" is not, while an empty id survives only when the
				// marker was selected.
				if (TextUtils.isEmpty(currentTaskListId)) {
					if (!noTagTasks) {
						continue;
					}
					result.add(gotToDoTask);
				}

				if (selectedLists.contains(currentTaskListId)) {
					result.add(gotToDoTask);
				}
			}
		}	
		
    	return result;
    }
}
