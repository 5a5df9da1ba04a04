/*
 * Flags for which row kinds a load takes in; the constants carry no behavior.
 */
package com.evvefen.android.agenda.model;

/**
 * Which kinds of rows a load includes.
 */
public enum RowFilter {
    /**
     * Each constant turns one kind of row on, judged by its name.
     */
    SHOW_EVENTS, SHOW_TASKS, SHOW_BIRTHDAYS, NO_DEADLINE_TASKS
}
