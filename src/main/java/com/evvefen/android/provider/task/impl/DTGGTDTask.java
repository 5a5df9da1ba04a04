/*
 * The DTGGTDTask row adds no state to Task: the constructor keeps only the description, colour,
 * due date and id, tagged TaskProvider.DTG_GTD, and the parcel holds Task's fields alone.
 */
package com.evvefen.android.provider.task.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.task.Task;
import com.evvefen.android.provider.task.TaskProvider;

public class DTGGTDTask extends Task {

	/**
	 * The provider's long id is kept as the row's int id; the subtask, note, priority and importance values are not shown.
	 */
	public DTGGTDTask(String description, int color, long due, long id, long parent, int level, String note, int prio, int importance, int importanceColor) {
		// The cast keeps the low 32 bits, so a long id of 2147483648 becomes -2147483648.
		super(description, color, due, (int) id, TaskProvider.DTG_GTD);
	}

	public static final Parcelable.Creator<DateRow> CREATOR = new Parcelable.Creator<DateRow>() {
		@Override
		public DTGGTDTask createFromParcel(Parcel in) {
			return new DTGGTDTask(in);
		}

		@Override
		public DTGGTDTask[] newArray(int size) {
			return new DTGGTDTask[size];
		}
	};

	protected DTGGTDTask(Parcel in) {
		super(in);
	}
}
