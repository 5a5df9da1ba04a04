/*
 * Reads tasks from the Touchdown provider's task URI and wraps each row in a TouchdownTask,
 * optionally keeping only tasks that share a tag with the requested lists. getTasks runs one
 * unfiltered query, passes the cursor to getAllTasks or getTasksFromList, closes it, and runs
 * clearNoDeadline over the result. The tag column holds a comma-separated string, which is split
 * both for the task itself and for matching.
 */
package com.evvefen.android.provider.task.service.impl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.service.TaskProviderService;
import com.evvefen.android.provider.task.R;
import com.evvefen.android.provider.task.Task;
import com.evvefen.android.provider.task.TaskProvider;
import com.evvefen.android.provider.task.impl.TouchdownTask;

import java.util.ArrayList;
import java.util.List;

public class TouchdownTaskProviderService extends TaskProviderService {

	private static final String TAG = TouchdownTaskProviderService.class.getName();
		
    /**
     * Column positions within getProjection(); the uid column is found by name instead.
     */
    int DESCRIPTION = 0;
    int COLOR = 1;
    int IMPORTANCE = 4;
    int DATE = 2;
    int ID = 3;
    int TAGS = 4;

    int UID = 6;

	public TouchdownTaskProviderService(Context context) {
		super(context);
	}

	@Override
	protected TaskProvider getTaskProvider() {
		return TaskProvider.TOUCHDOWN;
	}

	@Override
	public List<DateRow> getTasks(String[] lists) {
		
		final List<DateRow> result = new ArrayList<DateRow>();
    	
		final Uri taskProviderUri = Uri.parse(getTaskProvider().getTaskUri());
    	final Uri.Builder builder = taskProviderUri.buildUpon();
  
    	// The query is outside the try; both helpers' loops stop at once on a null cursor.
    	Cursor cursor = getContentResolver().query(builder.build(), getTaskProvider().getProjection(), null, null, null);
    	
    	try {
    		
    		if (lists != null && lists.length > 0) {
    			result.addAll(getTasksFromList(cursor, lists));
    		} else {
    			result.addAll(getAllTasks(cursor));
    		} 		
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
    		if (cursor != null) {
    			cursor.close();
    		}
    	}
    	
		clearNoDeadline(result);
		
        return result;
	}

	private List<DateRow> getAllTasks(Cursor cursor) {
		
		final List<DateRow> result = new ArrayList<DateRow>();
		while (cursor != null && cursor.moveToNext()) {	
			// task_uid is looked up by name and becomes an empty string when the cursor lacks that
			// column; a null tag column gives a null tag array.
			final Task task = new TouchdownTask(cursor.getString(DESCRIPTION),
					shouldAlwaysOverrideColors() ? getColor() : cursor.getInt(COLOR),
					cursor.getInt(IMPORTANCE),
					cursor.getLong(DATE),
					cursor.getInt(ID), 
					cursor.isNull(TAGS) ? null : cursor.getString(TAGS).split(","),
					cursor.getColumnIndex("task_uid") == -1 ? "" : cursor.getString(cursor.getColumnIndex("task_uid")),
					getTaskProvider());
			result.add(task);	
		}
		return result;
	}

	public List<DateRow> getTasksFromList(Cursor cursor, String[] lists) {

    	List<DateRow> result = new ArrayList<DateRow>();
		
		getTaskTags();
		
		boolean noTagTasks = false;
		List<String> tagList = new ArrayList<String>();
		// The no_tag marker is recorded as a flag and is also kept in tagList.
		for (String tag : lists) {
			tagList.add(tag);
			if (tag.equals(getContext().getString(R.string.no_tag))) {
				noTagTasks = true;
			}
		}
		
		while (cursor != null && cursor.moveToNext()) {
			
			if (tagList.size() > 0) {
				
				final Task task = new TouchdownTask(cursor.getString(DESCRIPTION),
						shouldAlwaysOverrideColors() ? getColor() : cursor.getInt(COLOR),
						cursor.getInt(IMPORTANCE),
						cursor.getLong(DATE),
						cursor.getInt(ID), 
						cursor.isNull(TAGS) ? null : cursor.getString(TAGS).split(","),
						cursor.getColumnIndex("task_uid") == -1 ? "" : cursor.getString(cursor.getColumnIndex("task_uid")),
						getTaskProvider());							
				
				String currentTaskTagsRaw = cursor.getString(TAGS);
								
				// Untagged rows are kept only when the marker was selected, and they never go on
				// to tag matching.
				if (TextUtils.isEmpty(currentTaskTagsRaw)) {
					if (noTagTasks) {
						result.add(task);	
					}
					continue;
				}
				
				// Each tag is trimmed before comparison: "work, home" with lists {"home"} splits
				// into "work" and " home", and the trimmed "home" matches.
				final String[] currentTaskTags = currentTaskTagsRaw.split(",");
				
				boolean match = false;
				for (String currentTag : currentTaskTags) {
					if (tagList.contains(currentTag.trim())) {
						match = true;
					}
				}
				
				if (match) {
					result.add(task);
				}
			}
		}	

    	return result;
	}

}
