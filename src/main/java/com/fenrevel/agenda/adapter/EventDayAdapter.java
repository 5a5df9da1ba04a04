/*
 * Wraps an EventArrayAdapter and puts day headers between its rows. calculateRows walks the rows
 * once and builds mItems, which holds a Long day start for each header and an Integer index into
 * the wrapped adapter for each row. getItem, getItemId and getView look at which kind an entry is.
 * Row views come from the wrapped adapter, and header views are inflated here. Call calculateRows
 * whenever the wrapped adapter's list changes.
 */
package com.fenrevel.agenda.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvefen.android.agenda.util.MoreDateUtils;
import com.evvefen.android.domain.DateRow;
import com.evvefen.android.domain.RowType;
import com.fenrevel.agenda.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The event list with day headers: a header before each run of rows on one day, then the rows as
 * the EventArrayAdapter shows them. A header's item is the start of its day in millis (0 for rows
 * without a date) and its id is -1; a row's item is its DateRow and its id its position in the
 * EventArrayAdapter. Events that began before today are listed under today.
 */
public class EventDayAdapter extends BaseAdapter {

    /**
     * View type numbers must stay below getViewTypeCount, so ListView recycles headers only as
     * headers and rows only as rows.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ROW = 1;

    private final Context mContext;
    private final EventArrayAdapter mEventAdapter;
    /**
     * A Long for a header (its day's start), an Integer for a row (its position in mEventAdapter).
     */
    private final List<Object> mItems = new ArrayList<Object>();

    public EventDayAdapter(Context context, EventArrayAdapter eventAdapter) {
        mContext = context;
        mEventAdapter = eventAdapter;
    }

    /**
     * Builds the headers and rows from the rows of the EventArrayAdapter, given as the same list.
     */
    public void calculateRows(List<DateRow> rows) {
        mItems.clear();
        Time time = new Time();
        time.setToNow();
        // Today's Julian day in the local time zone, used to pull past events forward.
        int today = Time.getJulianDay(time.toMillis(false), time.gmtoff);
        // A sentinel no real day value can equal, so the first row always gets a header.
        long previousDay = Long.MIN_VALUE;
        for (int i = 0; i < rows.size(); i++) {
            DateRow row = rows.get(i);
            long day = 0;
            // Rows dated near the epoch count as having no date. They are grouped under day 0,
            // which is shown as "no date".
            if (!MoreDateUtils.isNearEpoch(row.date)) {
                int julianDay = row.getJulianDay(time);
                // Only events are pulled forward. A task from an earlier day keeps its own header.
                if (row.type == RowType.EVENT && julianDay < today) {
                    julianDay = today;
                }
                // The header key is local midnight of that Julian day, so rows on the same day
                // share one key.
                Time dayStart = new Time();
                dayStart.setJulianDay(julianDay);
                day = dayStart.toMillis(false);
            }
            // A header is added only when the day changes, so the rows should arrive sorted by
            // day. Rows on days A, A, B give [A, 0, 1, B, 2]. An unsorted list repeats headers.
            if (day != previousDay) {
                mItems.add(Long.valueOf(day));
                previousDay = day;
            }
            mItems.add(Integer.valueOf(i));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        Object item = mItems.get(position);
        // A row gives back its DateRow, and a header gives its Long day start.
        return item instanceof Integer ? mEventAdapter.getItem((Integer) item) : item;
    }

    @Override
    public long getItemId(int position) {
        Object item = mItems.get(position);
        // Headers share the id -1, and rows use their index in the wrapped adapter.
        return item instanceof Integer ? (Integer) item : -1L;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position) instanceof Integer ? TYPE_ROW : TYPE_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = mItems.get(position);
        if (item instanceof Integer) {
            // ListView passes in a convertView of the same view type, so the wrapped adapter only
            // ever receives row views to reuse.
            return mEventAdapter.getView((Integer) item, convertView, parent);
        }
        TextView header = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(android.R.layout.preference_category, parent, false));
        long day = (Long) item;
        // Day 0 means no date. Any other day shows its weekday and date.
        header.setText(day == 0 ? mContext.getString(R.string.event_list_no_date)
                : DateUtils.formatDateTime(mContext, day, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE));
        return header;
    }
}
