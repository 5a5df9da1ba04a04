/*
 * Hosts the calendar list fragment, keeps the language package from the starting intent, and gives
 * the bar a title and a button that closes the screen.
 */
package com.evvefen.android.agenda.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.evvefen.android.agenda.R;

/**
 * Hosts the calendar list of the widget named by the extra appWidgetId (0: the calendars all
 * widgets share).
 */
public class CalendarListActivity extends SherlockFragmentActivity {

	/**
	 * The translations package the list's options screen is given.
	 */
	public String mLanguagePackage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without extras, mLanguagePackage stays null.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mLanguagePackage = extras.getString("com.evvefen.android.preference.EXTRA_LANGUAGE_PACKAGE");
		}
		getSupportActionBar().setTitle(R.string.calendar_list_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// After recreation the fragment manager restores the fragment, so adding it again would
		// show two lists.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new CalendarListFragment()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up button just finishes the screen, returning to whatever screen started it.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
