/*
 * The DueTodayTask row adds no state to Task and is tagged TaskProvider.DUE_TODAY; its parcel is
 * Task's alone.
 */
package com.evvefen.android.provider.task.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.task.Task;
import com.evvefen.android.provider.task.TaskProvider;

public class DueTodayTask extends Task {

	/**
	 * The due (end) date is the row's date; the start, list and subtask values are not shown.
	 */
	public DueTodayTask(String description, int color, int priority, long end, long start, int id, int listId, int parent, int level) {
		// Passing end rather than start makes the due date the one used for sorting, hasDeadline
		// and the all-day test.
		super(description, color, end, id, TaskProvider.DUE_TODAY);
	}

	public static final Parcelable.Creator<DateRow> CREATOR = new Parcelable.Creator<DateRow>() {
		@Override
		public DueTodayTask createFromParcel(Parcel in) {
			return new DueTodayTask(in);
		}

		@Override
		public DueTodayTask[] newArray(int size) {
			return new DueTodayTask[size];
		}
	};

	protected DueTodayTask(Parcel in) {
		super(in);
	}
}
