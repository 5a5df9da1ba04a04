/*
 * Holds the DateRow list behind the agenda and keeps its own reference to it, so rows can be
 * searched and appended directly, with notifyDataSetChanged after each append. Two backward scans
 * find the nearest earlier single-day or multi-day row, and a stored Julian day lets
 * DateRowCalculator resume its day walk where the previous pass stopped.
 */
package com.evvefen.android.agenda.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.domain.RowType;
import com.evvefen.android.provider.calendar.model.Event;

import java.util.Iterator;
import java.util.List;

public abstract class EventArrayAdapter extends ArrayAdapter<DateRow> {

    private final String TAG = getClass().getSimpleName();
    /**
     * The same list handed to the superclass, so changes made here are what the adapter shows.
     */
    private List<DateRow> mDateRows;
    private int currentDay;

    public EventArrayAdapter(Context context, int resourceId, List<DateRow> rows) {
        super(context, resourceId, rows);
        mDateRows = rows;
    }

    public boolean contains(DateRow row) {
        return mDateRows.contains(row);
    }

    /**
     * Removes from the caller's list each entry already held here, then appends the rest: for held
     * [a, b] and value [b, c], value becomes [c] and the held list [a, b, c]. Duplicates within
     * value itself are kept.
     */
    public void addAllNoDuplicates(List<DateRow> value) {
        Iterator<DateRow> iterator = value.iterator();
        while (iterator.hasNext()) {
            DateRow dateRow = iterator.next();
            if (contains(dateRow)) {
                iterator.remove();
            }
        }
        mDateRows.addAll(value);
        notifyDataSetChanged();
    }

    public void addAll(List<DateRow> value) {
        mDateRows.addAll(value);
        notifyDataSetChanged();
    }

    /**
     * Walks back from startPosition down to index 1 and returns the first non-event row or
     * single-day event. It returns 0 when none is found or startPosition is 0 or negative, and
     * size() when startPosition is at or past the end.
     */
    public int getPreviousSingleDayPosition(int startPosition) {
        int result;
        if (startPosition == 0) {
            return 0;
        } else if (startPosition >= mDateRows.size()) {
            return mDateRows.size();
        }
        for (int i = startPosition; i > 0; i--) {
            if (mDateRows.get(i).type != RowType.EVENT) {
                return i;
            }
            // Rows of type EVENT are taken to be Event instances.
            Event item = (Event)mDateRows.get(i);
            if (item.endDay == item.startDay) {
                result = i;
                System.out.println("result:" + i);
                return result;
            }
        }
        return 0;
    }

    /**
     * Same backward walk as getPreviousSingleDayPosition, but it stops at a non-event row or at an
     * event whose end day is after its start day, and returns 0 when neither is found.
     */
    public int getPreviousMultiDayPosition(int startPosition) {
        int result = 0;
        if (startPosition == 0) {
            return 0;
        } else if (startPosition >= mDateRows.size()) {
            return mDateRows.size();
        }
        for (int i = startPosition; i > 0; i--) {
            if (mDateRows.get(i).type != RowType.EVENT) {
                return i;
            }
            Event item = (Event)mDateRows.get(i);
            if (item.endDay > item.startDay) {
                result = i;
                System.out.println("result:" + i);
                return result;
            }
        }
        return result;
    }

    /**
     * Set by DateRowCalculator at the end of each calculateRows pass and read back when a later
     * pass resumes mid-list.
     */
    public void setCurrentDay(int currentDay) {
        this.currentDay = currentDay;
    }

    public int getCurrentDay() {
        return currentDay;
    }
}
