/*
 * Loads tasks from the DTG GTD provider by querying its provider URI with no projection, then
 * reads columns by fixed positions. Each row becomes a DTGGTDTask that carries a priority color
 * and an importance color, both of which the service color replaces when overriding is on. With no
 * lists selected, every row is kept and the colors are round-tripped through hex strings. With
 * lists selected, raw color ints are used and rows are kept by an exact match on the folder id,
 * where an empty or "0" folder counts as "no tag". If the query fails, the cursor stays null and
 * the helpers return empty lists.
 */
package com.evvefen.android.provider.task.service.impl;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.service.TaskProviderService;
import com.evvefen.android.provider.task.R;
import com.evvefen.android.provider.task.Task;
import com.evvefen.android.provider.task.TaskProvider;
import com.evvefen.android.provider.task.impl.DTGGTDTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DTGGTDTaskProviderService extends TaskProviderService {
	private static final String TAG = "DTGGTDTaskProviderService";

	public DTGGTDTaskProviderService(Context context) {
		super(context);
	}

	/**
	 * The null projection returns every column, so these positions assume the provider's default
	 * column order.
	 */
	int ID = 0;
	int NAME = 1;
	int DUE_DATE_AND_TIME = 2;
	int PRIORITY = 3;
	int PRIORITY_COLOR = 4;
	int FOLDER_ID = 5;
	int SUBTASK_PARENT_ID = 6;
	int SUBTASK_LEVEL = 7;
	int IMPORTANCE = 8;
	int IMPORTANCE_COLOR = 9;
	int TAG_ID = 10;
	int NOTE = 11;

    @Override
    public List<DateRow> getTasks(String[] lists) {
		List<DateRow> result = new ArrayList<DateRow>();

		Cursor cursor = null;
		try {
			Uri.Builder uriBuilder = Uri.parse(getTaskProvider().getProviderUri()).buildUpon();
			cursor = getContentResolver().query(uriBuilder.build(),
					null,
					null,
                    null,
                    null);
		} catch (Exception e) {
			// On failure the cursor stays null, and both helpers check for null, so the result
			// ends up empty.
			e.printStackTrace();
		}

		try {
			if (lists != null && lists.length > 0) {
				result.addAll(getTasksFromLists(cursor, lists));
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

    // adding all tasks
    private List<DateRow> getAllTasks(Cursor cursor) {
        List<DateRow> result = new ArrayList<DateRow>();
        while (cursor !=null && cursor.moveToNext()) {
			int priorityColor;
			try {
				// The color int is written as uppercase hex after '#', at least 6 digits. For
				// example, 0xFF336699 (negative as an int) gives "#FF336699" and 0x00FF00 gives
				// "#00FF00" (opaque), which parse. Values of 7 hex digits throw and fall back to DKGRAY.
				priorityColor = Color.parseColor(String.format("#%06X", cursor.getInt(PRIORITY_COLOR)));
			} catch (IllegalArgumentException e) {
				priorityColor = Color.DKGRAY;
			}

			int importanceColor;
			try {
				// Uses the same hex round-trip and the same DKGRAY fallback as the priority color.
				importanceColor = Color.parseColor(String.format("#%06X", cursor.getInt(IMPORTANCE_COLOR)));
			} catch (IllegalArgumentException e) {
				importanceColor = Color.DKGRAY;
			}

            DTGGTDTask dtgGTDTask = new DTGGTDTask(cursor.getString(NAME),
                    shouldAlwaysOverrideColors() ? getColor() : priorityColor,
                    cursor.getLong(DUE_DATE_AND_TIME),
                    cursor.getLong(ID),
					cursor.getLong(SUBTASK_PARENT_ID),
					cursor.getInt(SUBTASK_LEVEL),
					cursor.getString(NOTE),
					cursor.getInt(PRIORITY),
					cursor.getInt(IMPORTANCE),
                    shouldAlwaysOverrideColors() ? getColor() : importanceColor
                    );

            result.add(dtgGTDTask);
		}

        return result;
	}

	public ArrayList<DateRow> getTasksFromLists(Cursor cursor, String[] lists) {
		// Selected names are copied into a list for contains checks, and the localized "no tag"
		// entry switches on no-folder tasks.
		List<String> list = new ArrayList<String>(Arrays.asList(lists));
        boolean noTagTasks = list.contains(getContext().getString(R.string.no_tag));
		
		ArrayList<DateRow> result = new ArrayList<DateRow>();
		while (cursor !=null && cursor.moveToNext()) {
			if (list.size() > 0) {
                // On this path both colors are the raw column ints, not parsed from hex; the
                // override setting applies to both, as on the unfiltered path.
                DTGGTDTask dtgGTDTask = new DTGGTDTask(cursor.getString(NAME),
                                    shouldAlwaysOverrideColors() ? getColor() : cursor.getInt(PRIORITY_COLOR),
                                    cursor.getLong(DUE_DATE_AND_TIME),
                                    cursor.getLong(ID),
                                    cursor.getLong(SUBTASK_PARENT_ID),
                                    cursor.getInt(SUBTASK_LEVEL),
                                    cursor.getString(NOTE),
                                    cursor.getInt(PRIORITY),
                                    cursor.getInt(IMPORTANCE),
                                    shouldAlwaysOverrideColors() ? getColor() : cursor.getInt(IMPORTANCE_COLOR));

                // The folder id is compared as a whole string against the selected names, with no
                // splitting.
                String currentTaskListId = cursor.getString(FOLDER_ID);

                // An empty folder id or "0" means the task has no folder.
                if (TextUtils.isEmpty(currentTaskListId) || TextUtils.equals(currentTaskListId, "0")) {
                    if (!noTagTasks) {
                        continue;
                    }
                    // Execution falls through to the contains check below, which adds the row a
                    // second time only if the selected names include this same empty or "0" id.
                    result.add(dtgGTDTask);
                }

                if (list.contains(currentTaskListId)) {
                    result.add(dtgGTDTask);
                }
            }
		}
		return result;
	}

	@Override
	protected TaskProvider getTaskProvider() {
		return TaskProvider.DTG_GTD;
	}
}
