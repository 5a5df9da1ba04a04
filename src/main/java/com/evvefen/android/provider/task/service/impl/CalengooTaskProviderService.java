/*
 * Reads Calengoo's tasks through ListTaskProviderService: the base class runs the query with
 * Calengoo's URI and projection and this class's list selection, then calls readTask once per row
 * and drops the rows for which it returns null.
 */
package com.evvefen.android.provider.task.service.impl;

import android.content.Context;
import android.database.Cursor;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.task.TaskProvider;
import com.evvefen.android.provider.task.impl.CalengooTask;

public class CalengooTaskProviderService extends ListTaskProviderService {

	/**
	 * Positions in TaskProvider.CALENGOO.getProjection(). The list name, indent and parent
	 * columns are not read.
	 */
	private static final int ID_INDEX = 0;
	private static final int COMPLETED_INDEX = 1;
	private static final int NAME_INDEX = 2;
	private static final int NOTES_INDEX = 3;
	private static final int DATE_INDEX = 4;

	public CalengooTaskProviderService(Context context) {
		super(context);
	}

	@Override
	protected String getListSelection() {
		// The ? is bound to the one list id the base class passes as the selection argument.
		return " tasklist_id = ? ";
	}

	@Override
	protected DateRow readTask(Cursor cursor) {
		// Completed tasks are skipped.
		if (cursor.getInt(COMPLETED_INDEX) == 0) {
			// Within this branch the completed column is 0, so the completed argument is always
			// false.
			return new CalengooTask(cursor.getString(NAME_INDEX),
					getColor(),
					cursor.getLong(DATE_INDEX),
					cursor.getInt(ID_INDEX),
					cursor.getInt(COMPLETED_INDEX) != 0,
					cursor.getString(NOTES_INDEX));
		}
		return null;
	}

	@Override
	protected TaskProvider getTaskProvider() {
		return TaskProvider.CALENGOO;
	}
}
