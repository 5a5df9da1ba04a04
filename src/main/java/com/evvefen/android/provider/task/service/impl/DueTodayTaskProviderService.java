/*
 * Loads tasks from the Due Today provider by querying its provider URI with the provider's
 * projection and mapping each row to a DueTodayTask by fixed indexes. With no lists selected,
 * every row is kept. Otherwise a row is kept when any pipe-separated value in its list column
 * matches a selected name, or when it has no list and "no tag" is selected. The cursor is closed
 * in a finally block, and clearNoDeadline runs on the result.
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
import com.evvefen.android.provider.task.impl.DueTodayTask;

import java.util.ArrayList;
import java.util.List;

public class DueTodayTaskProviderService extends TaskProviderService {
    private static final String TAG = DueTodayTaskProviderService.class.getName();

    /**
     * Positions within the provider's projection, read by index.
     */
    private static final int ID_INDEX = 0;
    private static final int NAME_INDEX = 1;
    private static final int START_DATE_INDEX = 2;
    private static final int END_DATE_INDEX = 3;
    private static final int PRIORITY_INDEX = 4;
    private static final int LIST_ID_INDEX = 5;
    private static final int SUBTASK_PARENT_INDEX = 6;
    private static final int SUBTASK_LEVEL_INDEX = 7;
    private static final int COLOR_INDEX = 7;

	public DueTodayTaskProviderService(Context context) {
		super(context);
	}

	@Override
	public List<DateRow> getTasks(String[] selectedLists) {
        List<DateRow> result = new ArrayList<DateRow>();

		Uri.Builder uriBuilder = Uri.parse(getTaskProvider().getProviderUri()).buildUpon();
		Cursor cursor = getContentResolver().query(uriBuilder.build(), getTaskProvider().getProjection(), null, null, null);

		try {
            if (cursor != null) {

                if (selectedLists != null && selectedLists.length > 0) {
                    result.addAll(getTasksFromLists(cursor, selectedLists));
                } else { //add all tasks
                    result.addAll(getAllTasks(cursor));
                }
            }
		} catch (Exception e) {
            // A failure inside a helper drops that helper's partial list, so the result stays
            // empty.
            e.printStackTrace();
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
        return TaskProvider.DUE_TODAY;
    }

    private List<DateRow> getAllTasks(Cursor cursor) {
        List<DateRow> result = new ArrayList<DateRow>();
        // No null check here, because getTasks calls this only with a non-null cursor.
        while (cursor.moveToNext()) {
            DueTodayTask dueTodayTask = new DueTodayTask(cursor.getString(NAME_INDEX),
                    shouldAlwaysOverrideColors() ? getColor() : cursor.getInt(COLOR_INDEX),
                    cursor.getInt(PRIORITY_INDEX),
                    cursor.getLong(END_DATE_INDEX),
                    cursor.getLong(START_DATE_INDEX),
                    cursor.getInt(ID_INDEX),
                    cursor.getInt(LIST_ID_INDEX),
                    cursor.getInt(SUBTASK_PARENT_INDEX),
                    cursor.getInt(SUBTASK_LEVEL_INDEX));

            result.add(dueTodayTask);
        }
        return result;
    }
	
	public List<DateRow> getTasksFromLists(Cursor cursor, String[] selectedLists) {
		List<DateRow> result = new ArrayList<DateRow>();

        boolean noTagTasks = false;
        List<String> list = new ArrayList<String>();

        // Selected names are kept as given, and the localized "no tag" entry enables untagged
        // tasks.
        for (String tag : selectedLists) {
            list.add(tag);
            if (tag.equals(getContext().getString(R.string.no_tag))) {
                noTagTasks = true;
            }
        }

		while (cursor != null && cursor.moveToNext()) {
			if (list.size() > 0) {
                DueTodayTask dueTodayTask = new DueTodayTask(cursor.getString(NAME_INDEX),
                                                shouldAlwaysOverrideColors() ? getColor() : cursor.getInt(COLOR_INDEX),
                                                cursor.getInt(PRIORITY_INDEX),
                                                cursor.getLong(END_DATE_INDEX),
                                                cursor.getLong(START_DATE_INDEX),
                                                cursor.getInt(ID_INDEX),
                                                cursor.getInt(LIST_ID_INDEX),
                                                cursor.getInt(SUBTASK_PARENT_INDEX),
                                                cursor.getInt(SUBTASK_LEVEL_INDEX));

                // The list column is read as an int for the task and again as a string for
                // matching.
                String currentTagListId = cursor.getString(LIST_ID_INDEX);
                // tasks without a list are only kept in "no tag" mode
                if (TextUtils.isEmpty(currentTagListId)) {
                    if (noTagTasks) {
                        result.add(dueTodayTask);
                    }
                    continue;
                }

                // For example, "3|7" splits into ["3","7"], and the task is kept if either value
                // was selected.
                String[] currentTaskTags  = currentTagListId.split("\\|");
                boolean addThisTask = false;
                for (String tagName : currentTaskTags) {
                    if (list.contains(tagName)) {
                        addThisTask = true;
                    }
                }
                if (addThisTask) {
                    result.add(dueTodayTask);
                }
			}
		}
		return result;
	}

}
