/*
 * The SSIgTaskTask row adds no state to Task: only description, colour, date and id are kept under
 * TaskProvider.SSI_GTASK, and its parcel is Task's alone.
 */
package com.evvefen.android.provider.task.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.task.Task;
import com.evvefen.android.provider.task.TaskProvider;

public class SSIgTaskTask extends Task {

	/**
	 * The parent id and indent are not shown.
	 */
	public SSIgTaskTask(String description, int color, long date, int id, int parent, int indent) {
		super(description, color, date, id, TaskProvider.SSI_GTASK);
	}

	public static final Parcelable.Creator<DateRow> CREATOR = new Parcelable.Creator<DateRow>() {
		@Override
		public SSIgTaskTask createFromParcel(Parcel in) {
			return new SSIgTaskTask(in);
		}

		@Override
		public SSIgTaskTask[] newArray(int size) {
			return new SSIgTaskTask[size];
		}
	};

	/**
	 * Reads only Task's fields, matching the inherited writeToParcel.
	 */
	protected SSIgTaskTask(Parcel in) {
		super(in);
	}
}
