/*
 * Kinds of row; valueOf on these names parses a flattened row's type back.
 */
package com.evvefen.android.domain;

/**
 * What a DateRow stands for. The name is the first field of a flattened row.
 */
public enum RowType {
    TASK, EVENT, BIRTHDAY, ANNIVERSARY, USER_ANNIVERSARY, DATE
}
