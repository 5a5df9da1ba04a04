/*
 * Shows launcher-screen ButtonRows in a layout whose root must be a TextView. The text is the
 * row's title, with its icon on the left.
 */
package com.fenrevel.agenda.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evvefen.android.agenda.model.ButtonRow;

import java.util.List;

/**
 * The rows of the launcher screen: each ButtonRow's icon beside its title, in a layout that is one
 * TextView.
 */
public class HelpActivityArrayAdapter extends ArrayAdapter<ButtonRow> {

    public HelpActivityArrayAdapter(Context context, int resourceId, List<ButtonRow> rows) {
        super(context, resourceId, rows);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates or recycles the view and fills it with the item's toString,
        // which the next line replaces.
        TextView view = (TextView) super.getView(position, convertView, parent);
        ButtonRow row = getItem(position);
        view.setText(row.title);
        // Zeros for the other sides mean no drawable on the top, right or bottom.
        view.setCompoundDrawablesWithIntrinsicBounds(row.iconResourceId, 0, 0, 0);
        return view;
    }
}
