/*
 * Holds three permission name strings as constants under a nested permission class, so other code
 * can refer to them by field.
 */
package com.evvefen.android.agenda.resources;

public final class Manifest {
    public static final class permission {
        public static final String ACCESS_TASKS = "ch.teamtasks.tasks.permission.ACCESS_TASKS";
        public static final String READ_TASKS = "com.tinjasoft.tasks.permission.READ_TASKS";
        public static final String WRITE_TASKS = "android.permission.WRITE_TASKS";
    }
}
