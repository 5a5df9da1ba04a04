/*
 * The TaskSyncTask row adds no state to Task and is tagged TaskProvider.TASK_SYNC; the parcel
 * holds Task's fields only.
 */
package com.evvefen.android.provider.task.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.task.Task;
import com.evvefen.android.provider.task.TaskProvider;

public class TaskSyncTask extends Task {

	/**
	 * The due date is the row's date; importance, start date and categories are not shown.
	 */
	public TaskSyncTask(String description, int color, int importance, long date, long start, int id, String[] categories) {
		// The due date, not start, is what sorting, hasDeadline and the all-day test use.
		super(description, color, date, id, TaskProvider.TASK_SYNC);
	}

	public static final Parcelable.Creator<DateRow> CREATOR = new Parcelable.Creator<DateRow>() {
		@Override
		public TaskSyncTask createFromParcel(Parcel in) {
			return new TaskSyncTask(in);
		}

		@Override
		public TaskSyncTask[] newArray(int size) {
			return new TaskSyncTask[size];
		}
	};

	protected TaskSyncTask(Parcel in) {
		super(in);
	}
}
