/*
 * Reads Dato GTask tasks through ListTaskProviderService: the base class queries with this
 * provider's URI, projection and list selection, and readTask turns each open row into a
 * DatoGtaskTask or returns null to drop it.
 */
package com.evvefen.android.provider.task.service.impl;

import android.content.Context;
import android.database.Cursor;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.task.TaskProvider;
import com.evvefen.android.provider.task.impl.DatoGtaskTask;

public class DatoGTaskTaskProviderService extends ListTaskProviderService {

	/**
	 * Positions in TaskProvider.DATO_GTASK.getProjection().
	 */
	private static final int NAME_INDEX = 0;
	private static final int DATE_INDEX = 1;
	private static final int COMPLETED_INDEX = 2;
	private static final int ID_INDEX = 3;
	private static final int INDENT_INDEX = 4;

	public DatoGTaskTaskProviderService(Context context) {
		super(context);
	}

	@Override
	protected String getListSelection() {
		// The ? takes the single list id the base class supplies.
		return " TASKLIST_ID = ? ";
	}

	@Override
	protected DateRow readTask(Cursor cursor) {
		// A completed task has a non-zero COMPLETED value and is skipped.
		if (cursor.getLong(COMPLETED_INDEX) == 0) {
			// The completed argument is always 0 here, since the check above lets only open tasks
			// through.
			return new DatoGtaskTask(cursor.getString(NAME_INDEX),
					getColor(),
					cursor.getLong(DATE_INDEX),
					cursor.getInt(ID_INDEX),
					cursor.getInt(COMPLETED_INDEX),
					cursor.getInt(INDENT_INDEX));
		}
		return null;
	}

	@Override
	protected TaskProvider getTaskProvider() {
		return TaskProvider.DATO_GTASK;
	}
}
