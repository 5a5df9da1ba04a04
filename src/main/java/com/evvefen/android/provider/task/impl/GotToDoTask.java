/*
 * The GotToDoTask row adds no state to Task and is tagged TaskProvider.GOT_TO_DO; the parcel holds
 * Task's fields only.
 */
package com.evvefen.android.provider.task.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.task.Task;
import com.evvefen.android.provider.task.TaskProvider;

public class GotToDoTask extends Task {

	/**
	 * The preferred due date is the row's date; importance and the definite due date are not shown.
	 */
	public GotToDoTask(String description, int color, int importance, long prefDue, long defDue, int id) {
		// prefDue, not defDue, becomes the date that sorting, hasDeadline and the all-day test
		// look at.
		super(description, color, prefDue, id, TaskProvider.GOT_TO_DO);
	}

	public static final Parcelable.Creator<DateRow> CREATOR = new Parcelable.Creator<DateRow>() {
		@Override
		public GotToDoTask createFromParcel(Parcel in) {
			return new GotToDoTask(in);
		}

		@Override
		public GotToDoTask[] newArray(int size) {
			return new GotToDoTask[size];
		}
	};

	protected GotToDoTask(Parcel in) {
		super(in);
	}
}
