/*
 * A single-choice list of the calendars found by UserCalendarProviderService for the providers set
 * in preferences. The calendar whose database id the caller passes is shown ticked. A tap returns
 * RESULT_OK with the tapped calendar's id and closes the list. Backing out sets no result.
 */
package com.fenrevel.agenda.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evvefen.android.preference.PreferenceHelper;
import com.evvefen.android.provider.calendar.model.UserCalendar;
import com.evvefen.android.provider.calendar.service.UserCalendarProviderService;
import com.fenrevel.agenda.R;

import java.util.List;

/**
 * Picks one of the phone's calendars, the one named by the extra CALENDAR_ID ticked; the result
 * carries the picked calendar's id under CALENDAR_ID.
 */
public class CalendarPickerActivity extends ListActivity {
	/**
	 * The same key is used for the incoming current id and the returned pick.
	 */
	static final String CALENDAR_ID_EXTRA = "CALENDAR_ID";

	/**
	 * Indexed exactly as the adapter shows the rows, so a list position maps straight to a
	 * calendar.
	 */
	private List<UserCalendar> mCalendars;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.calendar_picker_title);
		// Loaded once, in onCreate.
		mCalendars = new UserCalendarProviderService(this).getAvailableCalendars(
				PreferenceHelper.getCalendarProvidersFromPreferences(getApplicationContext()), true);
		setListAdapter(new ArrayAdapter<UserCalendar>(this, android.R.layout.simple_list_item_single_choice, mCalendars));
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		String current = getIntent().getStringExtra(CALENDAR_ID_EXTRA);
		// If several ids match, single-choice mode leaves only the last one ticked. With no
		// matching extra, nothing is ticked.
		for (int i = 0; i < mCalendars.size(); i++) {
			if (mCalendars.get(i).getDatabaseId().equals(current)) {
				getListView().setItemChecked(i, true);
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The id is returned as the string getDatabaseId gives.
		setResult(RESULT_OK, new Intent().putExtra(CALENDAR_ID_EXTRA, mCalendars.get(position).getDatabaseId()));
		finish();
	}
}
