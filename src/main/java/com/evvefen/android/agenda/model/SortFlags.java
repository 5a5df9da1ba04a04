/*
 * A single ordering option for loaded rows, with no behavior of its own.
 */
package com.evvefen.android.agenda.model;

/**
 * How loaded rows are ordered beyond their time.
 */
public enum SortFlags {
    NO_DATE_TO_BOTTOM
}
