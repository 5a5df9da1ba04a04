/*
 * Reads all TASK_SYNC tasks in a single unfiltered query. It then keeps either every row, or only
 * those whose categories match the requested list names. getTasks opens and closes the cursor and
 * picks the path. getTask turns the row under the cursor into a TaskSyncTask. The column constants
 * must follow the projection order.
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
import com.evvefen.android.provider.task.impl.TaskSyncTask;

import java.util.ArrayList;
import java.util.List;

public class TaskSyncTaskProviderService extends TaskProviderService {

	/**
	 * Positions in TaskProvider.TASK_SYNC.getProjection(). The body column is not read.
	 */
	private static final int NAME_INDEX = 0;
	private static final int IMPORTANCE_INDEX = 1;
	private static final int START_DATE_INDEX = 2;
	private static final int DUE_DATE_INDEX = 3;
	private static final int ID_INDEX = 4;
	private static final int CATEGORIES_INDEX = 5;

	public TaskSyncTaskProviderService(Context context) {
		super(context);
	}

	@Override
	protected TaskProvider getTaskProvider() {
		return TaskProvider.TASK_SYNC;
	}

	@Override
	public List<DateRow> getTasks(String[] lists) {

		final List<DateRow> result = new ArrayList<DateRow>();

		final Uri.Builder builder = Uri.parse(getTaskProvider().getTaskUri()).buildUpon();

		// No selection is passed, so filtering by category happens in Java while the rows are
		// walked. A null cursor yields an empty result.
		Cursor cursor = getContentResolver().query(builder.build(), getTaskProvider().getProjection(), null, null, null);

		try {
			// A null or empty lists array means no filter: every task is returned.
			if (lists != null && lists.length > 0) {
				result.addAll(getTasksFromList(cursor, lists));
			} else {
				result.addAll(getAllTasks(cursor));
			}
		} catch (Exception e) {
			// An exception while reading is printed. The rows gathered before it are dropped,
			// because addAll never runs.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// This runs on the finished list, after the cursor is closed.
		clearNoDeadline(result);

		return result;
	}

	/**
	 * Must be called while the cursor is on a row. The categories are split on commas without
	 * trimming, and a NULL column gives a null array.
	 */
	private Task getTask(Cursor cursor) {
		return new TaskSyncTask(cursor.getString(NAME_INDEX),
				getColor(),
				cursor.getInt(IMPORTANCE_INDEX),
				cursor.getLong(DUE_DATE_INDEX),
				cursor.getLong(START_DATE_INDEX),
				cursor.getInt(ID_INDEX),
				cursor.isNull(CATEGORIES_INDEX) ? null : cursor.getString(CATEGORIES_INDEX).split(","));
	}

	private List<DateRow> getAllTasks(Cursor cursor) {

		final List<DateRow> result = new ArrayList<DateRow>();
		while (cursor != null && cursor.moveToNext()) {
			result.add(getTask(cursor));
		}
		return result;
	}

	/**
	 * lists holds category names, which is what the categories column lists, comma-separated. A
	 * task is kept when any of its categories is selected; an uncategorised task only when no_tag
	 * is.
	 */
	public List<DateRow> getTasksFromList(Cursor cursor, String[] lists) {

		// For example, lists {"Work", no_tag} gives tagList {"Work", no_tag} and sets noTagTasks.
		List<DateRow> result = new ArrayList<DateRow>();

		boolean noTagTasks = false;
		List<String> tagList = new ArrayList<String>();
		for (String tag : lists) {
			tagList.add(tag);
			// The no_tag name comes from a resource, so the comparison depends on the current
			// locale's text.
			if (tag.equals(getContext().getString(R.string.no_tag))) {
				noTagTasks = true;
			}
		}

		while (cursor != null && cursor.moveToNext()) {

			final String currentTaskTagsRaw = cursor.getString(CATEGORIES_INDEX);

			// This covers both NULL and an empty string. Such rows count as uncategorised.
			if (TextUtils.isEmpty(currentTaskTagsRaw)) {
				if (noTagTasks) {
					result.add(getTask(cursor));
				}
				continue;
			}

			boolean match = false;
			// Each part is trimmed before lookup, so "Home, Work" matches the list name "Work".
			// Matching is exact and case-sensitive.
			for (String currentTag : currentTaskTagsRaw.split(",")) {
				if (tagList.contains(currentTag.trim())) {
					match = true;
				}
			}

			if (match) {
				result.add(getTask(cursor));
			}
		}

		return result;
	}
}
