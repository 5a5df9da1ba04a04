/*
 * Lists the user's calendars, one row per calendar, each built from calendar_list_item. A row
 * shows the calendar's title with its provider's title in parentheses, next to a swatch filled
 * with the calendar's color.
 */
package com.evvefen.android.agenda.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.evvefen.android.agenda.R;
import com.evvefen.android.agenda.view.CheckableRelativeLayout;
import com.evvefen.android.provider.calendar.model.UserCalendar;

import java.util.List;

public class CalendarAdapter extends ArrayAdapter<UserCalendar> {

    private static final String TAG = CalendarAdapter.class.getSimpleName();

    LayoutInflater mLayoutInflater;

    public CalendarAdapter(Context context, int resource, int textViewResourceId,
                           List<UserCalendar> objects) {
        super(context, resource, textViewResourceId, objects);

        // The inflater is fetched once here and reused by every getView call.
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override public View getView(final int position, View convertView, ViewGroup parent) {

        // A new row is inflated on each call with no parent.
        CheckableRelativeLayout v = (CheckableRelativeLayout)mLayoutInflater.inflate(R.layout.calendar_list_item,
                null);

        final UserCalendar userCalendar = getItem(position);
        CheckedTextView calendarName = (CheckedTextView)v.findViewById(android.R.id.text1);
        // For a calendar titled Home from a provider titled Local, the text reads "Home (Local)".
        calendarName.setText(userCalendar.getTitle() + " (" +
                userCalendar.getProvider().getTitle() + ")");
        ImageView color = (ImageView)v.findViewById(R.id.calendar_color);
        // The calendar's color integer fills the swatch's background.
        color.setBackgroundColor(userCalendar.getColor());
        return v;
    }
}
