/*
 * The DatoGtaskTask row adds no state to Task: the constructor keeps the description, colour, date
 * and id under TaskProvider.DATO_GTASK, and its parcel is Task's alone.
 */
package com.evvefen.android.provider.task.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.task.Task;
import com.evvefen.android.provider.task.TaskProvider;

public class DatoGtaskTask extends Task {

	/**
	 * The completed value and indent are not shown.
	 */
	public DatoGtaskTask(String description, int color, long date, int id, int completed, int indent) {
		super(description, color, date, id, TaskProvider.DATO_GTASK);
	}

	public static final Parcelable.Creator<DateRow> CREATOR = new Parcelable.Creator<DateRow>() {
		@Override
		public DatoGtaskTask createFromParcel(Parcel in) {
			return new DatoGtaskTask(in);
		}

		@Override
		public DatoGtaskTask[] newArray(int size) {
			return new DatoGtaskTask[size];
		}
	};

	/**
	 * Reads only Task's fields, as nothing more is written.
	 */
	protected DatoGtaskTask(Parcel in) {
		super(in);
	}
}
