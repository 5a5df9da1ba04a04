package com.evvefen.android.provider.task.service.impl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.service.TaskProviderService;
import com.evvefen.android.provider.task.TaskProvider;
import com.evvefen.android.provider.task.impl.SSIgTaskTask;

import java.util.ArrayList;
import java.util.List;

public class SSIGTaskTaskProviderService extends TaskProviderService {

	private static final String TAG = "SSIGTaskTaskProviderService";

	/**
	 * Positions in TaskProvider.SSI_GTASK.getProjection().
	 */
	private static final int NAME_INDEX = 0;
	private static final int DATE_INDEX = 1;
	private static final int ID_INDEX = 2;
	private static final int PARENT_INDEX = 3;
	private static final int INDENT_INDEX = 4;

	/**
	 * Selects the tasks of one list; the list column is not in the projection.
	 */
	private static final String LIST_SELECTION = " list_id = ? ";

	public SSIGTaskTaskProviderService(Context context) {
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
				result.add(new SSIgTaskTask(cursor.getString(NAME_INDEX),
						getColor(),
						cursor.getLong(DATE_INDEX),
						cursor.getInt(ID_INDEX),
						cursor.getInt(PARENT_INDEX),
						cursor.getInt(INDENT_INDEX)));
			}
		} catch (Exception e) {
			// Tasks read before the failure stay in result.
			Log.d(TAG, "Could not fetch SSI GTask tasks");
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
		return TaskProvider.SSI_GTASK;
	}
}
