/*
 * Turns each row of the SSI GTask task query into a task for the widget. The list-based base class
 * runs the query filtered by the selection given here, and reads each row with readTask. The
 * column positions below must follow the order of TaskProvider.SSI_GTASK's projection.
 */
package com.evvefen.android.provider.task.service.impl;

import android.content.Context;
import android.database.Cursor;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.task.TaskProvider;
import com.evvefen.android.provider.task.impl.SSIgTaskTask;

public class SSIGTaskTaskProviderService extends ListTaskProviderService {

	/**
	 * Positions in TaskProvider.SSI_GTASK.getProjection().
	 */
	private static final int NAME_INDEX = 0;
	private static final int DATE_INDEX = 1;
	private static final int ID_INDEX = 2;
	private static final int PARENT_INDEX = 3;
	private static final int INDENT_INDEX = 4;

	public SSIGTaskTaskProviderService(Context context) {
		super(context);
	}

	@Override
	protected String getListSelection() {
		// The base class binds one selected list id to the placeholder.
		return " list_id = ? ";
	}

	@Override
	protected DateRow readTask(Cursor cursor) {
		// Every task gets the same colour from getColor. The date column is read as a long and the
		// id, parent and indent columns as ints.
		return new SSIgTaskTask(cursor.getString(NAME_INDEX),
				getColor(),
				cursor.getLong(DATE_INDEX),
				cursor.getInt(ID_INDEX),
				cursor.getInt(PARENT_INDEX),
				cursor.getInt(INDENT_INDEX));
	}

	@Override
	protected TaskProvider getTaskProvider() {
		return TaskProvider.SSI_GTASK;
	}
}
