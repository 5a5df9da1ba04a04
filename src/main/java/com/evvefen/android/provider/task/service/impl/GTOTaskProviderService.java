/*
 * Reads GTO tasks through ListTaskProviderService: the base class queries with GTO's URI,
 * projection and list selection, and readTask turns each open row into a GTOTask, returning null
 * for completed ones so the base class drops them.
 */
package com.evvefen.android.provider.task.service.impl;

import android.content.Context;
import android.database.Cursor;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.task.TaskProvider;
import com.evvefen.android.provider.task.impl.GTOTask;

public class GTOTaskProviderService extends ListTaskProviderService {

	/**
	 * Positions in TaskProvider.GTO.getProjection().
	 */
	private static final int ID_INDEX = 0;
	private static final int NAME_INDEX = 1;
	private static final int COMPLETED_INDEX = 2;
	private static final int DATE_INDEX = 3;
	private static final int PARENT_INDEX = 4;
	private static final int INDENT_INDEX = 5;
	private static final int REMINDER_INDEX = 6;

	public GTOTaskProviderService(Context context) {
		super(context);
	}

	@Override
	protected String getListSelection() {
		// The ? takes the single list id the base class supplies.
		return " list_id = ? ";
	}

	@Override
	protected DateRow readTask(Cursor cursor) {
		// A completed task has a non-zero completed value and is skipped.
		if (cursor.getLong(COMPLETED_INDEX) == 0) {
			// Here completed is always false, since only rows with a zero completed value reach
			// this point; parent, indent and reminder are read as given.
			return new GTOTask(cursor.getString(NAME_INDEX),
					getColor(),
					cursor.getLong(DATE_INDEX),
					cursor.getInt(ID_INDEX),
					cursor.getLong(COMPLETED_INDEX) != 0,
					cursor.getInt(PARENT_INDEX),
					cursor.getInt(INDENT_INDEX),
					cursor.getLong(REMINDER_INDEX));
		}
		return null;
	}

	@Override
	protected TaskProvider getTaskProvider() {
		return TaskProvider.GTO;
	}
}
