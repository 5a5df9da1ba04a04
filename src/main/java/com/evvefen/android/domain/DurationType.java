/*
 * Plain constants with no behavior, one for each way an event can span its days.
 */
package com.evvefen.android.domain;

/**
 * How an event spans its days: a timed event within one day, an all-day event of no, one or
 * several days, or a timed event that runs over midnight.
 */
public enum DurationType {
    STANDARD, ALL_DAY_DURATION_ONE, ALL_DAY_DURATION_ZERO, ALL_DAY_DURATION_MULTI, DURATION_MULTI_DIFF_TIME
}
