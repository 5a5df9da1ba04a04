/*
 * The GTOTask row adds no state to Task: only description, colour, date and id are kept, under
 * TaskProvider.GTO, and the parcel is Task's alone.
 */
package com.evvefen.android.provider.task.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.task.Task;
import com.evvefen.android.provider.task.TaskProvider;

public class GTOTask extends Task {

	/**
	 * The completed flag, subtask values and reminder time are not shown.
	 */
	public GTOTask(String description, int color, long date, int id, boolean completed, int parent, int indent, long reminder) {
		super(description, color, date, id, TaskProvider.GTO);
	}

	public static final Parcelable.Creator<DateRow> CREATOR = new Parcelable.Creator<DateRow>() {
		@Override
		public GTOTask createFromParcel(Parcel in) {
			return new GTOTask(in);
		}

		@Override
		public GTOTask[] newArray(int size) {
			return new GTOTask[size];
		}
	};

	/**
	 * Reads only Task's fields, matching the inherited writeToParcel.
	 */
	protected GTOTask(Parcel in) {
		super(in);
	}
}
