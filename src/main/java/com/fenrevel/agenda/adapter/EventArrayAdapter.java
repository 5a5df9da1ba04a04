/*
 * Draws each DateRow as a colour bar, a time range and a title. Set format24, then call
 * createFormatMasks before any rows are drawn, because getView reads the masks it builds. Tasks
 * and other rows that are not events get an empty time.
 */
package com.fenrevel.agenda.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.calendar.model.Event;
import com.fenrevel.agenda.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The rows of the event list, one view each from the given layout: the row's colour, its time and
 * its title. The time follows format24 from the masks that createFormatMasks builds.
 */
public class EventArrayAdapter extends com.evvefen.android.agenda.adapter.EventArrayAdapter {

    /**
     * Read only by createFormatMasks, so changing it has no effect until the masks are rebuilt.
     */
    public boolean format24;
    private final int mResourceId;
    private SimpleDateFormat mTimeMask;
    private SimpleDateFormat mDayTimeMask;

    public EventArrayAdapter(Context context, int resourceId, List<DateRow> rows) {
        super(context, resourceId, rows);
        // Kept so getView can inflate the same layout that was given to the base adapter.
        mResourceId = resourceId;
    }

    /**
     * "13:05" or "1:05 PM"; an end on a later day also names that day.
     */
    public void createFormatMasks() {
        String time = format24 ? "H:mm" : "h:mm a";
        mTimeMask = new SimpleDateFormat(time, Locale.getDefault());
        // The day mask puts weekday, day and short month in front of the chosen time pattern, in
        // the default locale.
        mDayTimeMask = new SimpleDateFormat("EEE d MMM " + time, Locale.getDefault());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is. It must come from the same layout, because the three
        // ids are looked up in it.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(mResourceId, parent, false);
        DateRow row = getItem(position);
        view.findViewById(R.id.event_row_color).setBackgroundColor(row.color);
        ((TextView) view.findViewById(R.id.event_row_time)).setText(getTime(row));
        ((TextView) view.findViewById(R.id.event_row_title)).setText(row.description);
        return view;
    }

    /**
     * Tasks and contact dates show no time: their day header tells their day.
     */
    private String getTime(DateRow row) {
        if (!(row instanceof Event)) {
            return "";
        }
        Event event = (Event) row;
        if (event.allDay) {
            return getContext().getString(R.string.event_list_all_day);
        }
        // For 10:00 to 11:30 on one day this gives "10:00 - 11:30". If the end falls on a later
        // day, the end also shows its weekday, day and month.
        SimpleDateFormat endMask = event.endDay == event.startDay ? mTimeMask : mDayTimeMask;
        return mTimeMask.format(new Date(event.date)) + " - " + endMask.format(new Date(event.endDate));
    }
}
