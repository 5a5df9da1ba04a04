/*
 * Interface for laying out rows; the method is given a start position, so it can lay out only new
 * rows at the end.
 */
package com.evvefen.android.agenda.adapter;

/**
 * Lays out an adapter's rows as list rows under day headers. calculateRows may be called again
 * with the position of the first row added since, to extend the earlier result.
 */
public interface RowCalculator {
    void calculateRows(int startPosition);
}
