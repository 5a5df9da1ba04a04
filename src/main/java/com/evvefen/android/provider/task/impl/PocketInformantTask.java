/*
 * Pocket Informant's task row adds one field, hasTime, which is set from the timed argument and
 * carried in the parcel as an int written after Task's fields; the Parcel constructor reads it
 * back in that same place, after super(in).
 */
package com.evvefen.android.provider.task.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.task.Task;
import com.evvefen.android.provider.task.TaskProvider;

public class PocketInformantTask extends Task {

	/**
	 * False when the task has a date but no time of day, so no time is shown for it.
	 */
	public boolean hasTime;

	/**
	 * The end date is the row's date; priority, start date, list and parent values are not shown.
	 */
	public PocketInformantTask(String description, int color, int prio, long end, long start, int id, int listId,
			int parent, int hasParent, boolean timed) {
		super(description, color, end, id, TaskProvider.POCKET_INFORMANT);
		// hasTime comes from the caller, not from the date, so it can disagree with getAllDay,
		// which looks only at whether the date falls on UTC midnight.
		this.hasTime = timed;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeInt(hasTime ? 1 : 0);
	}

	public static final Parcelable.Creator<DateRow> CREATOR = new Parcelable.Creator<DateRow>() {
		@Override
		public PocketInformantTask createFromParcel(Parcel in) {
			return new PocketInformantTask(in);
		}

		@Override
		public PocketInformantTask[] newArray(int size) {
			return new PocketInformantTask[size];
		}
	};

	protected PocketInformantTask(Parcel in) {
		super(in);
		hasTime = in.readInt() != 0;
	}
}
