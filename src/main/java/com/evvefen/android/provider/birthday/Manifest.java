/*
 * Holds the permission name strings as compile-time constants, grouped in a nested class so code
 * can refer to each by field name.
 */
package com.evvefen.android.provider.birthday;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        public static final String ACCESS_TASKS="ch.teamtasks.tasks.permission.ACCESS_TASKS";
        public static final String READ_TASKS="com.tinjasoft.tasks.permission.READ_TASKS";
        public static final String WRITE_TASKS="android.permission.WRITE_TASKS";
    }
}
