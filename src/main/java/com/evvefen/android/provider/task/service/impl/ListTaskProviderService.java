/*
 * Gathers tasks for list-based task apps: getTasks calls getTasksForList once per requested list
 * id, or once with null for every list, concatenates the results and passes the combined list to
 * clearNoDeadline before returning it. Subclasses supply the selection, readTask and
 * getTaskProvider, which gives the URI and projection.
 */
package com.evvefen.android.provider.task.service.impl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.service.TaskProviderService;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the task apps whose tasks belong to lists: one query runs per selected list (every list
 * when none is selected), and readTask turns each row into a task.
 */
public abstract class ListTaskProviderService extends TaskProviderService {

	private static final String TAG = "ListTaskProviderService";

	public ListTaskProviderService(Context context) {
		super(context);
	}

	/**
	 * Selects the tasks of one list, whose id is its one parameter.
	 */
	protected abstract String getListSelection();

	/**
	 * The task of the cursor's row, or null for a row that is not shown, such as a completed task.
	 */
	protected abstract DateRow readTask(Cursor cursor);

	@Override
	public List<DateRow> getTasks(String[] lists) {

		List<DateRow> result = new ArrayList<DateRow>();

		// A null array and an empty one both mean every list, so one unfiltered query runs.
		if (lists != null && lists.length > 0) {
			for (String list : lists) {
				// Results are appended in the order the lists were given; nothing here sorts them.
				result.addAll(getTasksForList(list));
			}
		} else {
			result.addAll(getTasksForList(null));
		}

		clearNoDeadline(result);

		return result;
	}

	private List<DateRow> getTasksForList(String list) {

		List<DateRow> result = new ArrayList<DateRow>();

		Cursor cursor = null;
		try {
			// A null list asks for the tasks of every list.
			cursor = getContentResolver().query(Uri.parse(getTaskProvider().getProviderUri()),
					getTaskProvider().getProjection(), list == null ? null : getListSelection(),
					list == null ? null : new String[] { list }, null);

			// A null cursor skips the loop, so that list contributes nothing.
			while (cursor != null && cursor.moveToNext()) {
				DateRow task = readTask(cursor);
				if (task != null) {
					result.add(task);
				}
			}
		} catch (Exception e) {
			// Tasks read before the failure stay in result.
			Log.d(TAG, "Could not fetch " + getTaskProvider() + " tasks");
			e.printStackTrace();
		} finally {
			// The cursor is closed whether the loop finished or threw.
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}
}
