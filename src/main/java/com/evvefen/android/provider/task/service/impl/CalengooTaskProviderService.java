package com.evvefen.android.provider.task.service.impl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.service.TaskProviderService;
import com.evvefen.android.provider.task.TaskProvider;
import com.evvefen.android.provider.task.impl.CalengooTask;

import java.util.ArrayList;
import java.util.List;

public class CalengooTaskProviderService extends TaskProviderService {

	private static final String TAG = "CalengooTaskProviderService";

	/**
	 * Positions in TaskProvider.CALENGOO.getProjection(). The list name, indent and parent
	 * columns are not read.
	 */
	private static final int ID_INDEX = 0;
	private static final int COMPLETED_INDEX = 1;
	private static final int NAME_INDEX = 2;
	private static final int NOTES_INDEX = 3;
	private static final int DATE_INDEX = 4;

	private static final String LIST_SELECTION = " tasklist_id = ? ";

	public CalengooTaskProviderService(Context context) {
		super(context);
	}

	@Override
	public List<DateRow> getTasks(String[] lists) {

		List<DateRow> result = new ArrayList<DateRow>();

		// Every task belongs to a list, so one query runs per selected list.
		if (lists != null && lists.length > 0) {
			for (String list : lists) {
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

		final Uri.Builder builder = Uri.parse(getTaskProvider().getProviderUri()).buildUpon();

		Cursor cursor = null;
		try {
			// A null list asks for the tasks of every list.
			cursor = getContentResolver().query(builder.build(), getTaskProvider().getProjection(),
					list == null ? null : LIST_SELECTION, list == null ? null : new String[] { list }, null);

			while (cursor != null && cursor.moveToNext()) {
				// Completed tasks are skipped.
				if (cursor.getInt(COMPLETED_INDEX) == 0) {
					result.add(new CalengooTask(cursor.getString(NAME_INDEX),
							getColor(),
							cursor.getLong(DATE_INDEX),
							cursor.getInt(ID_INDEX),
							cursor.getInt(COMPLETED_INDEX) != 0,
							cursor.getString(NOTES_INDEX)));
				}
			}
		} catch (Exception e) {
			// Tasks read before the failure stay in result.
			Log.d(TAG, "Could not fetch Calengoo tasks");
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
		return TaskProvider.CALENGOO;
	}
}
