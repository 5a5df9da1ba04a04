/*
 * Base of every task row: it records the TaskProvider that produced the row, which supplies the
 * URI for the click intent and the name used in the flat string and the parcel. The parcel holds
 * DateRow's fields and then the provider name; each subclass appends its own fields after these
 * and reads them back in the same order after super(in).
 */
package com.evvefen.android.provider.task;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import com.evvefen.android.agenda.util.MoreDateUtils;
import com.evvefen.android.domain.DateRow;
import com.evvefen.android.domain.RowType;

/**
 * A dated row from a task app. A task without a time of day carries its date at UTC midnight, and
 * it is placed and sorted on that day as a local day, like an all-day event.
 */
public abstract class Task extends DateRow {

	public TaskProvider taskProvider;

	public Task(String description, int color, long date, int id, TaskProvider taskProvider) {
		super(RowType.TASK, description, color, date, id);
		this.taskProvider = taskProvider;
	}

	/**
	 * Reads in the order writeToParcel wrote: the row, then the provider name.
	 */
	protected Task(Parcel in) {
		super(in);
		// Enum.valueOf throws when the stored name no longer matches a constant.
		taskProvider = TaskProvider.valueOf(in.readString());
	}

	/**
	 * A date near the epoch stands for a task with no due date.
	 */
	public boolean hasDeadline() {
		return !MoreDateUtils.isNearEpoch(date);
	}

	/**
	 * Opens the task at its provider's task URI with the given action.
	 */
	@Override
	public Intent getOnClickIntent(String action) {
		Intent intent = new Intent(action);
		// withAppendedId adds the id as the last path segment, so task 42 opens at the task URI
		// plus /42.
		intent.setData(ContentUris.withAppendedId(Uri.parse(taskProvider.getTaskUri()), id));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * Only tasks whose app can be told to complete them return true, and then getCompleteIntent
	 * gives the broadcast that does it.
	 */
	public boolean isCompletable() {
		return false;
	}

	/**
	 * Returns null here; callers check isCompletable first.
	 */
	public Intent getCompleteIntent() {
		return null;
	}

	/**
	 * True when the date has no time of day, that is when it falls on UTC midnight.
	 */
	public boolean getAllDay() {
		return MoreDateUtils.toMidnight(date) == date;
	}

	@Override
	protected long getSortTime() {
		// Date-only tasks sort by their offset time so they land on their local day beside all-day
		// events; timed tasks sort by their exact instant.
		return getAllDay() ? getOffsetTime(date) : date;
	}

	@Override
	public String flattenToString() {
		// "TASK,date,id,PROVIDER"; subclasses may append more fields after the provider.
		return super.flattenToString() + "," + taskProvider.name();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(taskProvider.name());
	}
}
