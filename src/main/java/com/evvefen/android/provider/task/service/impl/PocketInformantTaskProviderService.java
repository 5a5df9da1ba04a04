/*
 * Reads open (status 0) tasks from the Pocket Informant provider and builds a PocketInformantTask
 * from each row, optionally filtered by category. getTasks first queries with the current
 * projection. If that throws, it retries with OLD_PROJECTION and sets mOldProvider, so getTask
 * skips the start-time column the old projection lacks. The cursor then goes to getAllTasks or
 * getTasksFromList, is closed, and the collected rows pass through clearNoDeadline. mOldProvider
 * is instance state reset on each call, so getTask relies on getTasks having set it for the
 * current cursor.
 */
package com.evvefen.android.provider.task.service.impl;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.service.TaskProviderService;
import com.evvefen.android.provider.task.R;
import com.evvefen.android.provider.task.Task;
import com.evvefen.android.provider.task.TaskProvider;
import com.evvefen.android.provider.task.impl.PocketInformantTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PocketInformantTaskProviderService extends TaskProviderService {
	
	/**
	 * Positions within the projection; START_TIME_INDEX exists only in the current projection,
	 * since OLD_PROJECTION has eight columns (0 to 7).
	 */
	private static final int ID_INDEX = 0;
	private static final int SUBJECT_INDEX = 1;
	private static final int START_DATE_INDEX = 2;
	private static final int END_DATE_INDEX = 3;
	private static final int PRIORITY_INDEX = 4;
	private static final int LIST_ID_INDEX = 5;
	private static final int COLOR_INDEX = 6;
	private static final int PARENT_INDEX = 7;
	private static final int START_TIME_INDEX = 8;
		
	private static final String TAG = PocketInformantTaskProviderService.class.getName();
	
	// Projection for the old provider, used when the current one fails
    static final String[] OLD_PROJECTION = new String[] {
        "task_id",//_ID
        "subject",//SUBJECT
        "date_start",//START_DATE
        "date_end",//END_DATE
        "importance",//PRIORITY
        "categories",//LIST_ID
        "color",
        "parent_id"//PARENT
    };
    private boolean mOldProvider = false;
	
	public PocketInformantTaskProviderService(Context context) {
		super(context);
	}

	@Override
	public List<DateRow> getTasks(String[] lists) {
		
		final List<DateRow> result = new ArrayList<DateRow>();
    	
    	final Uri taskProviderUri = Uri.parse(getTaskProvider().getProviderUri());
    	final Uri.Builder builder = taskProviderUri.buildUpon();
    	
    	final String whereClause = " status = ? ";
    	final String[] whereArgs = new String[] { "0" };
  
    	Cursor cursor = null;
    	try {
        	// Reset before each attempt so that a fallback from an earlier call does not carry
        	// over.
        	mOldProvider = false;
        	cursor = getContentResolver().query(builder.build(), getTaskProvider().getProjection(),
            		whereClause, whereArgs, null);     		
    	} catch (Exception e) {
        	// Old version, try again
        	cursor = getContentResolver().query(builder.build(), OLD_PROJECTION, whereClause, whereArgs, null);	
        	mOldProvider = true;
    	}
    	
    	try {
    		
    		if (lists != null && lists.length > 0) {
				result.addAll(getTasksFromList(cursor, lists));
    		} else {
    			result.addAll(getAllTasks(cursor));
    		}
    	} catch (Exception e) {
    		// An exception inside the helpers loses every row, because they hand back their list
    		// only when they finish.
    		e.printStackTrace();
    	} finally {
    		if (cursor != null) {
    			cursor.close();
    		}
    	}
    	
		clearNoDeadline(result);
		
        return result;
	}
	
	private Task getTask(Cursor cursor) {
		
		// Old-provider rows have no start-time column, so they count as timed; otherwise a start
		// time of 0 marks the task as untimed.
		boolean timed = true;
		if (!mOldProvider) {
			// Newer provider, check for timed
			timed = cursor.getInt(START_TIME_INDEX) == 0 ? false : true;
		} // Old provider, leave timed = true since it has no start time column
		// The parent id column is read twice: once as is, and once reduced to 1 when nonzero and 0
		// otherwise, so a parent of 42 gives 1.
		final Task task = new PocketInformantTask(
				cursor.getString(SUBJECT_INDEX),
				shouldAlwaysOverrideColors() ? getColor() : cursor.getInt(COLOR_INDEX),
				cursor.getInt(PRIORITY_INDEX),
				cursor.getLong(END_DATE_INDEX),
				cursor.getLong(START_DATE_INDEX),
				cursor.getInt(ID_INDEX),
				cursor.getInt(LIST_ID_INDEX),
				cursor.getInt(PARENT_INDEX),
				cursor.getInt(PARENT_INDEX) == 0 ? 0 : 1,
				timed);
		return task;
	}
	
	private List<DateRow> getAllTasks(Cursor cursor) {
		
		final List<DateRow> result = new ArrayList<DateRow>();
		while (cursor != null && cursor.moveToNext()) {
			result.add(getTask(cursor));	
		}
		return result;
	}

	@Override
	protected TaskProvider getTaskProvider() {
		return TaskProvider.POCKET_INFORMANT;
	}
	
	public ArrayList<DateRow> getTasksFromList(Cursor cursor, String[] tags) {

		final ArrayList<DateRow> result = new ArrayList<DateRow>();
		final List<String> selectedLists = new ArrayList<String>();
				
		// Each selected tag other than the no_tag marker is a numeric category id, looked up at
		// the tag URI. Column 1 of each matching row is collected, so tasks are later matched by
		// that value, not by the id itself. A non-numeric id makes Long.parseLong throw; getTasks
		// catches it, and the result stays empty.
		for (String tag : tags) {
			if (!tag.equals(getContext().getString(R.string.no_tag))) {
				Uri categoryTag = ContentUris.withAppendedId(Uri.parse(getTaskProvider().getTagUri()), Long.parseLong(tag));
				Cursor selectedCursor = getContentResolver().query(categoryTag, getTaskProvider().getTagProjection(), null, null, null);

				if (selectedCursor != null) {
					try {
						while (selectedCursor.moveToNext()) {
							selectedLists.add(selectedCursor.getString(1));
						}
					} finally {
						selectedCursor.close();
					}
				}
			}
		}
		
		boolean noTagTasks = Arrays.asList(tags).contains(getContext().getString(R.string.no_tag));
		
		while (cursor != null && cursor.moveToNext()) {
			
			// With no categories resolved and no marker selected, every row is skipped without
			// building a task.
			if (selectedLists.size() > 0 || noTagTasks) {
				
				final Task task = getTask(cursor);							
				
				final String currentTaskListId = cursor.getString(LIST_ID_INDEX);
								
				if (TextUtils.isEmpty(currentTaskListId)) {
					if (!noTagTasks) {
						continue;
					}
					result.add(task);
				}
	
				if (selectedLists.contains(currentTaskListId)) {
					result.add(task);
				}
			}
		}	
		
    	return result;
	}
}
