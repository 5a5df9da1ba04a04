/*
 * Calengoo's task row adds no state to Task: the constructor passes the description, colour, date
 * and id up with TaskProvider.CALENGOO, and the parcel holds only Task's fields.
 */
package com.evvefen.android.provider.task.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.task.Task;
import com.evvefen.android.provider.task.TaskProvider;

public class CalengooTask extends Task {

	/**
	 * The action that opens Calengoo's task editor; with no task given it adds a new task.
	 */
	public static final String ACTION_EDIT = "com.calengoo.android.EDIT_TASK";

	/**
	 * The completed flag and the notes are not shown.
	 */
	public CalengooTask(String description, int color, long date, int id, boolean completed, String notes) {
		super(description, color, date, id, TaskProvider.CALENGOO);
	}

	public static final Parcelable.Creator<DateRow> CREATOR = new Parcelable.Creator<DateRow>() {
		@Override
		public CalengooTask createFromParcel(Parcel in) {
			return new CalengooTask(in);
		}

		@Override
		public CalengooTask[] newArray(int size) {
			return new CalengooTask[size];
		}
	};

	/**
	 * Reads only Task's fields, matching the writeToParcel this class inherits.
	 */
	protected CalengooTask(Parcel in) {
		super(in);
	}
}
