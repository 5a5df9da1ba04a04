/*
 * Astrid's task row: it opens either the whole task list or one task in Astrid's editor through
 * explicit components, whose names come from Astrid's package and the class names
 * TaskProvider.ASTRID gives. hasDueTime is a static helper that judges a raw Astrid due date
 * before it becomes a row date; the parcel holds nothing beyond Task's fields.
 */
package com.evvefen.android.provider.task.impl;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.task.Task;
import com.evvefen.android.provider.task.TaskProvider;

public class AstridTask extends Task {

	/**
	 * The due date is the row's date. Importance and the definite deadline are read by the
	 * service but not shown.
	 */
	public AstridTask(String description, int color, int importance, long due, long dueTime, int id) {
		super(description, color, due, id, TaskProvider.ASTRID);
	}

	/**
	 * Astrid marks a due date that has a time of day by a non-zero second; a date-only due date
	 * has its seconds at zero. 0 means no due date.
	 */
	public static boolean hasDueTime(long dueDate) {
		// Example: 1000000000000 ms is 1000000000 s, which leaves 40 modulo 60, so it has a time;
		// 999999960000 ms leaves 0, so it is date-only.
		return dueDate > 0 && (dueDate / 1000) % 60 > 0;
	}

	/**
	 * Opens Astrid's task list rather than a single task.
	 */
	public static Intent getClickIntent() {
		Intent showTasksIntent = new Intent(Intent.ACTION_VIEW);
		showTasksIntent.setComponent(getComponent(TaskProvider.ASTRID.getListClass()));
		showTasksIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return showTasksIntent;
	}

	/**
	 * Opens the task in Astrid's editor, which takes the task id as a long extra.
	 */
	@Override
	public Intent getOnClickIntent(String action) {
		Intent editIntent = new Intent(action);
		editIntent.setComponent(getComponent(taskProvider.getEditClass()));
		// Intent extras are typed, so a long lookup would not find an int extra; the id is widened
		// to long here.
		editIntent.putExtra("id", (long) id);
		editIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return editIntent;
	}

	/**
	 * Class names starting with a dot are relative to Astrid's package; the others are fully
	 * qualified.
	 */
	private static ComponentName getComponent(String className) {
		String packageName = TaskProvider.ASTRID.getPackageName();
		// Example: with package p, ".Edit" becomes "p.Edit", while "x.y.Edit" is used unchanged.
		return new ComponentName(packageName, className.startsWith(".") ? packageName + className : className);
	}

	public static final Parcelable.Creator<DateRow> CREATOR = new Parcelable.Creator<DateRow>() {
		@Override
		public AstridTask createFromParcel(Parcel in) {
			return new AstridTask(in);
		}

		@Override
		public AstridTask[] newArray(int size) {
			return new AstridTask[size];
		}
	};

	protected AstridTask(Parcel in) {
		super(in);
	}
}
