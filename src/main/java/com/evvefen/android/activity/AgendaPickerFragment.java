/*
 * Agenda list variant where taps, long presses and swipes on rows all open the click helper's
 * choose intent for that row, carrying the widget id.
 */
package com.evvefen.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.BaseAdapter;

import com.evvefen.android.adapter.DateRowAsyncLoader;
import com.evvefen.android.domain.DateRow;

public class AgendaPickerFragment extends AgendaFragment {
    
    /**
     * Returns a new instance of this fragment picker
     */
    public static AgendaPickerFragment getInstance() {
        return new AgendaPickerFragment();
    }

    @Override
    protected void resolveItemAction(View v, Object rowItem, Gesture action) {
        // Every row is cast to DateRow, and the gesture kind is ignored.
        Intent i = mClickHelper.getChooseIntent((DateRow) rowItem);
        i.putExtra("appWidgetId", mAppWidgetId);
        
        performIntent(i);
    }

    @Override
    public Loader<BaseAdapter> onCreateLoader(int id, Bundle args) {
        return new DateRowAsyncLoader(getActivity(), mAppWidgetId, false);
    }
    
}
