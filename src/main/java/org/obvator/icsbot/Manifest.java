/*
 * Declares permission name strings as compile-time constants, grouped under a nested class for
 * referencing elsewhere in the app.
 */
package org.obvator.icsbot;

public final class Manifest { 
	public static final class permission {
		public static final String ACCESS_TASKS = "ch.teamtasks.tasks.permission.ACCESS_TASKS";
		public static final String READ_TASKS = "com.tinjasoft.tasks.permission.READ_TASKS";
		public static final String WRITE_TASKS = "android.permission.WRITE_TASKS";
	}
}
