/*
 * Declares three permission name strings as constants in a nested class, each under a different
 * prefix; nothing in this file reads them.
 */
package com.evvefen.android.provider.task;

public final class Manifest {
	public static final class permission {
		public static final String ACCESS_TASKS = "ch.teamtasks.tasks.permission.ACCESS_TASKS";
		public static final String READ_TASKS = "com.tinjasoft.tasks.permission.READ_TASKS";
	    public static final String WRITE_TASKS = "android.permission.WRITE_TASKS";
	}
}
