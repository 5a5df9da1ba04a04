/*
 * The TouchdownTask row adds no state to Task; its provider comes from the caller rather than
 * being fixed, and the parcel holds Task's fields, including that provider's name.
 */
package com.evvefen.android.provider.task.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.task.Task;
import com.evvefen.android.provider.task.TaskProvider;

public class TouchdownTask extends Task {

	/**
	 * taskProvider tells the three Touchdown apps apart; importance, tags and uid are not shown.
	 */
	public TouchdownTask(String description, int color, int importance, long date, int id, String[] tags, String uid, TaskProvider taskProvider) {
		// Only the passed taskProvider is kept, so the three apps' tasks build their click intents
		// from their own task URIs.
		super(description, color, date, id, taskProvider);
	}

	public static final Parcelable.Creator<DateRow> CREATOR = new Parcelable.Creator<DateRow>() {
		@Override
		public TouchdownTask createFromParcel(Parcel in) {
			return new TouchdownTask(in);
		}

		@Override
		public TouchdownTask[] newArray(int size) {
			return new TouchdownTask[size];
		}
	};

	protected TouchdownTask(Parcel in) {
		super(in);
	}
}
