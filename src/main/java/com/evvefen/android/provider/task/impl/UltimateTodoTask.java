/*
 * The UltimateTodoTask row adds no state to Task: only description, colour, date and id are kept
 * under TaskProvider.ULTIMATE_TODO, and its parcel is Task's alone.
 */
package com.evvefen.android.provider.task.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.task.Task;
import com.evvefen.android.provider.task.TaskProvider;

public class UltimateTodoTask extends Task {

	/**
	 * The completed flag and the subtask values are not shown.
	 */
	public UltimateTodoTask(String description, int color, long date, int id, boolean completed, int parent, int indent) {
		super(description, color, date, id, TaskProvider.ULTIMATE_TODO);
	}

	public static final Parcelable.Creator<DateRow> CREATOR = new Parcelable.Creator<DateRow>() {
		@Override
		public UltimateTodoTask createFromParcel(Parcel in) {
			return new UltimateTodoTask(in);
		}

		@Override
		public UltimateTodoTask[] newArray(int size) {
			return new UltimateTodoTask[size];
		}
	};

	/**
	 * Reads only Task's fields, matching the inherited writeToParcel.
	 */
	protected UltimateTodoTask(Parcel in) {
		super(in);
	}
}
