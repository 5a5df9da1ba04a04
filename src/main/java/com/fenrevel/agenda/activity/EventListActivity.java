/*
 * Lists the agenda rows of one app widget and launches an event when it is tapped. onCreate reads
 * the widget id, loads that widget's preferences, fetches rows through WidgetHelper and feeds them
 * to an EventArrayAdapter wrapped by an EventDayAdapter. The click listener asks an
 * AgendaWidgetClickHelper built from the same preferences for the intent to start.
 */
package com.fenrevel.agenda.activity;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.calendar.model.Event;
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.adapter.EventArrayAdapter;
import com.fenrevel.agenda.adapter.EventDayAdapter;
import com.fenrevel.agenda.layout.util.AgendaWidgetClickHelper;
import com.fenrevel.agenda.preference.SharedPreferencesManager;
import com.fenrevel.agenda.util.WidgetHelper;

import java.util.List;

public class EventListActivity extends ListActivity {

	EventArrayAdapter mEventAdapter;
	EventDayAdapter mDayAdapter;
	List<DateRow> mRows;
	/**
	 * Stays 0, the field default, when the intent carries no extras.
	 */
	int mAppWidgetId;
	AgendaWidgetClickHelper mAgendaWidgetClickHelper;

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView parent, View v, int position, long id) {
			// header rows have an id of -1
			if (id != -1L) {
				Object o = EventListActivity.this.mDayAdapter.getItem(position);

				// Only Event items are launched; any other kind of row is ignored.
				if (o instanceof Event) {
					DateRow row = (DateRow) o;

					Intent intent = mAgendaWidgetClickHelper.getRowClickIntent(row);

					// Skips a null intent and one that filter-equals a bare new Intent, that is,
					// one with no action, data, type, component or categories.
					if (intent != null && !intent.filterEquals(new Intent()) && intent.getAction() != "com.fenrevel.agenda.ACTION_DO_NOTHING") {
						EventListActivity.this.startActivity(intent);
					}
				}
			}
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Must come before setContentView, as Android requires for window features.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		{
			// find our widget ID
			final Intent intent = getIntent();
			final Bundle extras = intent.getExtras();
			if (extras != null) {
				mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			}
		}

		SharedPreferences sharedPreferences = SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(
				getApplicationContext(), mAppWidgetId);

		mAgendaWidgetClickHelper = new AgendaWidgetClickHelper(this.getApplicationContext(), sharedPreferences, mAppWidgetId);

		setContentView(R.layout.list);

		final boolean displayTimeFormat24 = sharedPreferences.getBoolean(getString(R.string.time_format_24_uri), false);

		mRows = WidgetHelper.getRows(this.getApplicationContext(), sharedPreferences, mAppWidgetId, 40);

		mEventAdapter = new EventArrayAdapter(EventListActivity.this, R.layout.event_row, mRows);
		mEventAdapter.format24 = displayTimeFormat24;
		mEventAdapter.createFormatMasks();
		mDayAdapter = new EventDayAdapter(getApplicationContext(), mEventAdapter);

		this.getListView().setOnItemClickListener(this.mOnItemClickListener);

		// With no rows the list gets no adapter at all and calculateRows is never called.
		if (!mRows.isEmpty()) {
			mDayAdapter.calculateRows(mRows);
			setListAdapter(mDayAdapter);
		}

	}


	@Override
	protected void onStop() {
		super.onStop();
		// Destroying the activity whenever it stops means the next launch runs onCreate again and
		// reloads the rows.
		finish();
	}
}
