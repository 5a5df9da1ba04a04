/*
 * Loads tasks from the Astrid provider by querying its task URI with the provider's projection.
 * Each row becomes an AstridTask, read by fixed column positions. When lists are selected, rows
 * are kept by their pipe-separated tag column; otherwise every row is kept. Dates are moved to
 * midnight when they lack a due time, unless the service was built for the old version. The cursor
 * is closed in a finally block, and clearNoDeadline runs on the result before it is returned.
 */
package com.evvefen.android.provider.task.service.impl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.evvefen.android.agenda.util.MoreDateUtils;
import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.service.TaskProviderService;
import com.evvefen.android.provider.task.R;
import com.evvefen.android.provider.task.Task;
import com.evvefen.android.provider.task.TaskProvider;
import com.evvefen.android.provider.task.impl.AstridTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AstridTaskProviderService extends TaskProviderService {
    private static final String TAG = AstridTaskProviderService.class.getName();
	
	/**
	 * These positions are read by index, so they assume the column order of the provider's
	 * projection.
	 */
	int DESCRIPTION = 0;
	int COLOR = 1;
	int IMPORTANCE = 2;
	int DATE = 3;
	int ABSOLUTE_DEADLINE = 4;
	int ID = 5;
	int TAG_LIST = 6;
	
	private boolean mOldVersion;

	public AstridTaskProviderService(Context context, boolean oldVersion) {
		super(context);
		this.mOldVersion = oldVersion;
	}

	@Override
	protected TaskProvider getTaskProvider() {
		return TaskProvider.ASTRID;
	}

	@Override
	public List<DateRow> getTasks(String[] selectedLists){
        List<DateRow> dateRows = new ArrayList<DateRow>();

		Uri.Builder uriBuilder = Uri.parse(getTaskProvider().getTaskUri()).buildUpon();
		Cursor cursor = getContentResolver().query(uriBuilder.build(), getTaskProvider().getProjection(), null, null, null);

		try {
            if (cursor != null) {
				if (selectedLists != null && selectedLists.length > 0) {
					dateRows.addAll(getTasksFromLists(cursor, selectedLists));
				} else {
					//adding all tasks
					dateRows.addAll(getAllTasks(cursor));
				}
			}
		} catch (Exception exception) {
            // Helpers return whole lists that are added only on success, so a failure mid-loop
            // leaves dateRows empty, and it is still returned.
            Log.d(TAG ,"Could not fetch Astrid tasks");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
        clearNoDeadline(dateRows);
        return dateRows;
	}

	private Task getTask(Cursor cursor) {
		long dueDate =  cursor.getLong(DATE);
		long dueDateTime = cursor.getLong(ABSOLUTE_DEADLINE);

		// newer versions store dates without a due time; move those to midnight
		if (!mOldVersion) {
			// Each value is checked on its own, so a due date and a deadline can be normalized
			// differently.
			if (!AstridTask.hasDueTime(dueDate)) {
				dueDate = MoreDateUtils.toMidnight(dueDate);
			}
			if (!AstridTask.hasDueTime(dueDateTime)) {
				dueDateTime = MoreDateUtils.toMidnight(dueDateTime);
			}
		}

		// When colors are overridden, the service color replaces the row's COLOR column.
		Task task = new AstridTask(cursor.getString(DESCRIPTION),
						shouldAlwaysOverrideColors() ? getColor() : cursor.getInt(COLOR),
						cursor.getInt(IMPORTANCE),
                dueDate, dueDateTime,
						cursor.getInt(ID));
		return task;
	}

    // adding all tasks
    private List<DateRow> getAllTasks(Cursor cursor) {
        List<DateRow> result = new ArrayList<DateRow>();
        while (cursor != null && cursor.moveToNext()) {
			Task task = getTask(cursor);
			result.add(task);
		}
		return result;
	}

	public ArrayList<DateRow> getTasksFromLists(Cursor cursor, String[] lists) {
		// Selected names are mapped to tag values; a name missing from the map adds a null entry,
		// which no split tag name can match.
		Map<String, String> taskLists = getTaskTags();

		boolean noTagTasks = false;
		List<String> tagList = new ArrayList<String>();
		for (String tag : lists) {
			tagList.add(taskLists.get(tag));
			
			// Selecting the localized "no tag" string is what lets untagged tasks through.
			if(tag.equals(getContext().getString(R.string.no_tag))){
				noTagTasks = true;
			}
			
		}

		ArrayList<DateRow> result = new ArrayList<DateRow>();
		while (cursor != null && cursor.moveToNext()) {
			if (tagList.size() > 0) {
				Task task = getTask(cursor);
				
				String tagListId = cursor.getString(TAG_LIST);
				
				// An untagged row is kept only in no-tag mode; continue skips the tag matching for
				// it.
				if(TextUtils.isEmpty(tagListId)){
					if(noTagTasks){
						result.add(task);
					}
					continue;
				}
				
				// The tag column is pipe-separated, so "a|b" becomes ["a","b"], and a match on any
				// element selects the task.
				String[] taskTagNames  = tagListId.split("\\|");
				boolean isSelected = false;
				for(String tagName : taskTagNames){
					if (tagList.contains(tagName)) {
						isSelected = true;
					}
				}
				
				if (isSelected) {
					result.add(task);
				}
			}
		}
		return result;
	}

}
