/*
 * Lists the calendars offered by the chosen calendar providers and lets the user pick which ones a
 * widget shows, or the shared set when the widget id is 0. Each pick is stored as a row in a local
 * content provider keyed by calendar id, provider ordinal and widget id. fillList rebuilds the
 * adapter, the position-to-calendar map and the checked states from the stored rows. Item clicks,
 * the select-all and select-none buttons and the color picker each write rows and then call
 * fillList again. When the fragment stops, a broadcast reports the change for this widget id.
 */
package com.evvefen.android.agenda.activity;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.att.preference.colorpicker.ColorPickerDialog;
import com.evvefen.android.agenda.Agenda;
import com.evvefen.android.agenda.LocalCalendarService;
import com.evvefen.android.agenda.R;
import com.evvefen.android.agenda.adapter.CalendarAdapter;
import com.evvefen.android.agenda.util.PreferenceUtils;
import com.evvefen.android.agenda.view.CheckableRelativeLayout;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.evvefen.android.provider.calendar.CalendarProvider;
import com.evvefen.android.provider.calendar.CalendarUtils;
import com.evvefen.android.provider.calendar.model.UserCalendar;
import com.evvefen.android.provider.calendar.service.UserCalendarProviderService;
import com.threefiftynice.android.preference.ListPreferenceMultiSelect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CalendarListFragment extends SherlockListFragment{


	/**
	 * Widget whose selection is edited. It stays 0 when the launching intent has no extras, and it
	 * is stored as widget_id in every row this fragment writes.
	 */
	private int mAppWidgetId = 0;
	private static final String TAG = "CalendarListFragment";

	private ContentResolver mContentResolver;
	private Uri mContentUri;
	private SharedPreferences mGlobalPreferences;
	private boolean mShowAll;

	/**
	 * Maps list position to the calendar shown there. Click and context-menu handlers index it by
	 * position, so it has to be rebuilt whenever fillList replaces the adapter.
	 */
	private HashMap<Integer, UserCalendar> userCalendarMap;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
		this.mGlobalPreferences = SharedPreferencesManager.preferences(getActivity(),"global");
		this.mShowAll = mGlobalPreferences.getBoolean(getString(R.string.show_hidden_calendars_uri), false);
	}

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// The widget id comes from the hosting activity's intent, not from fragment arguments.
		Bundle extras = activity.getIntent().getExtras();
		if(extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		
		mContentResolver = activity.getContentResolver();
		mContentUri = Agenda.constructUri(activity.getApplicationContext());
		// The host activity's result is set to OK as soon as the fragment attaches, whatever the
		// user then does.
		activity.setResult(Activity.RESULT_OK);
	}

	private void outputSettingsInitializationData(){
		Log.d(TAG, "mAppWidgetId:"+mAppWidgetId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.agenda_calendar_list, null);
		return v;
	}

	@Override
	public void onStart(){
		super.onStart();
		
		// onResume also calls fillList, so on a fresh start the list is built twice.
		fillList();

		// These buttons are looked up in the activity's view tree rather than the fragment's own
		// view.
		getActivity().findViewById(R.id.select_all).setOnClickListener(selectAllListener);
		getActivity().findViewById(R.id.select_none).setOnClickListener(selectNoneListener);

		registerForContextMenu(getListView());
		
		if(mAppWidgetId == 0) {
			((SherlockFragmentActivity) getActivity()).getSupportActionBar().setSubtitle(getString(R.string.common_calendars));
		} else {
			((SherlockFragmentActivity) getActivity()).getSupportActionBar().setSubtitle(getString(R.string.independent_calendars_title));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.show_preferences) {

			Intent calendarListPreference = new Intent(getActivity(), CalendarListPreferences.class);
			// Casts the host to CalendarListActivity, so this fragment needs that activity around
			// it.
			calendarListPreference.putExtra("com.evvefen.android.preference.EXTRA_LANGUAGE_PACKAGE", ((CalendarListActivity)getActivity()).mLanguagePackage);
			calendarListPreference.putExtra("com.evvefen.android.preference.PREFERENCE_NAME", SharedPreferencesManager.GLOBAL_ID);
			calendarListPreference.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(calendarListPreference);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
		MenuInflater menuInflater = getSherlockActivity().getSupportMenuInflater();
		menuInflater.inflate(R.menu.calendar_list_options_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}


	/**
	 * Inserts a row for every calendar available under the current providers and mShowAll setting,
	 * for this widget, then rebuilds the list so every item shows as checked.
	 */
	View.OnClickListener selectAllListener = new View.OnClickListener(){
		@Override public void onClick(View view){
			Uri contentUri = Agenda.constructUri(getActivity());
			List<CalendarProvider> calendarProviders = getProviders();
			LocalCalendarService localCalendarService = new LocalCalendarService(getActivity(), contentUri);

			List<UserCalendar> list = new UserCalendarProviderService(getActivity()).getAvailableCalendars(calendarProviders, mShowAll);
			localCalendarService.insertAll(list, mAppWidgetId);

			Toast.makeText(getActivity(), getString(R.string.all_calendars_selected), Toast.LENGTH_SHORT).show();

			fillList();
		}
	};

	View.OnClickListener selectNoneListener = new View.OnClickListener(){
		@Override public void onClick(View view){
			Uri contentUri = Agenda.constructUri(getActivity());
			LocalCalendarService localCalendarService = new LocalCalendarService(getActivity(), contentUri);
			// Removes every stored row for this widget id; fillList then finds no matches and
			// leaves all items unchecked.
			localCalendarService.deleteAll(mAppWidgetId);


			Toast.makeText(getActivity(), getString(R.string.all_calendars_removed), Toast.LENGTH_SHORT).show();

			fillList();
		}
	};

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Finds the range of adapter positions that have a child view. With first visible 10, no
		// headers and 6 children, the range is 10..15, and a click on 12 maps to child index 2.
		final int firstItemPosition = l.getFirstVisiblePosition() - l.getHeaderViewsCount();
		int lastItemPosition = firstItemPosition + l.getChildCount() - 1;

		if (position < firstItemPosition || position > lastItemPosition ) {
			Log.w(TAG, "Unable to get view for desired position, because it's not being displayed on screen.");		  
			return;
		}

		// Get the item's view that's currently visible
		int wantedChild = position - firstItemPosition;
		CheckableRelativeLayout itemView = (CheckableRelativeLayout)getListView().getChildAt(wantedChild);

		boolean isChecked = itemView.isChecked();

		// From API 16 the value read is negated before use; whatever the result is after this
		// step, true deletes the stored row and false inserts one.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			isChecked = !isChecked;
		}
		
		if (itemView != null) {  
			if(isChecked) {
				deleteUnCheckedItem(position);
			} else {
				insertCheckedItem(position);
			}
		}
		l.refreshDrawableState(); 
	}

	private void deleteUnCheckedItem(int position) {
		StringBuilder where = new StringBuilder();
		where.append("calendar_id")
			.append(" = ? AND ")
			.append("provider_id")
			.append(" = ? AND ")
			.append("widget_id")
			.append(" = ?");

		// Rows are matched as UserCalendar.equals matches them: calendar id and provider, for this
		// widget.
		String[] args = { userCalendarMap.get(position).getDatabaseId(),
				String.valueOf(userCalendarMap.get(position).getProvider().ordinal()), String.valueOf(mAppWidgetId) };
		mContentResolver.delete(mContentUri, where.toString(), args);
	}

	/**
	 * The row is written with whatever color the map entry currently holds, which is how a picked
	 * color is saved.
	 */
	private void insertCheckedItem(int position) {
		Log.d(TAG, "useCalendarMap:" + position + " listCal:" + userCalendarMap.get(position));
		new LocalCalendarService(getActivity(), mContentUri).insert(userCalendarMap.get(position), mAppWidgetId);
	}

	/**
	 * With automatic detection on (the default), the installed providers are detected and their
	 * ordinals are saved, encoded, into the global provider selection. For ordinals 0 and 2 the
	 * list ["0","2"] is encoded, so the manual setting mirrors the detected one. Otherwise the
	 * saved selection is read back.
	 */
	private List<CalendarProvider> getProviders(){
		List<CalendarProvider> result;
		if(mGlobalPreferences.getBoolean(getString(R.string.automatic_calendar_providers_uri), true)) {
			result = CalendarUtils.getAvailableCalendarProviders(getActivity());

			List<String> values = new ArrayList<String>();
			for(CalendarProvider cp: result){
				values.add(String.valueOf(cp.ordinal()));
			}

			SharedPreferences.Editor editor = SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(getActivity(),"global").edit();
			String value = ListPreferenceMultiSelect.generateEncodedValue(values.toArray(new String[0]));
			editor.putString(getString(R.string.select_calendar_providers_uri), value);
			editor.commit();
		} else {
			result = PreferenceUtils.getCalendarProvidersFromPreferences(getActivity());
		}
		return result;
	}

	private void fillList(){
		mShowAll = mGlobalPreferences.getBoolean(getString(R.string.show_hidden_calendars_uri), false);
		List<CalendarProvider> calendarProviders = getProviders();
		UserCalendarProviderService prs = new UserCalendarProviderService(getActivity());
		List<UserCalendar> userCalendarList = prs.getAvailableCalendars(calendarProviders, mShowAll);
		// Choice mode must be multiple before setItemChecked is called below, or the checks are
		// not kept.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		CalendarAdapter listCalendarItemAdapter = new CalendarAdapter(getActivity(), R.layout.calendar_list_item, android.R.id.text1, userCalendarList);
		setListAdapter(listCalendarItemAdapter);

		int listSize = listCalendarItemAdapter.getCount();

		// indexOf matches through UserCalendar.equals, so a stored row lines up with the listed
		// calendar that has the same id and provider.
		List<UserCalendar> localCals = getLocalCalendarList();
		this.userCalendarMap = new HashMap<Integer, UserCalendar>();
		for(int i = 0; i< listSize; i++) {
			UserCalendar listCal = (UserCalendar) listCalendarItemAdapter.getItem(i);
			userCalendarMap.put(i, listCal);
			Log.d(TAG, "useCalendarMap:" + i + " listCal:" + listCal);
			int index = localCals.indexOf(listCal);
			if(localCals != null && index >=0) {
				// A stored color of 0 leaves the calendar's own color in place.
				if(localCals.get(index).getColor() != 0) {
					this.userCalendarMap.get(i).setColor(localCals.get(index).getColor());
				}
				getListView().setItemChecked(i, true);
			}
		}
	}

	/**
	 * Returns the stored rows for this widget only. If building the service throws
	 * ArrayIndexOutOfBoundsException, the delete with a null selection clears the rows of every
	 * widget before retrying, and the user is told.
	 */
	public List<UserCalendar> getLocalCalendarList(){
		StringBuilder whereString = new StringBuilder();
		whereString.append("widget_id").append(" = ? ");

		ArrayList<String> argList = new ArrayList<String>();
		argList.add(String.valueOf(mAppWidgetId));

		String[] args = argList.toArray(new String[argList.size()]);
		LocalCalendarService result;
		try {
			result = new LocalCalendarService(getActivity(), mContentUri);
		} catch (ArrayIndexOutOfBoundsException exc) {
			mContentResolver.delete(mContentUri, null, null);
			result = new LocalCalendarService(getActivity(), mContentUri);
			Toast.makeText(getActivity(),"Had to clear your calendar data, sorry!",Toast.LENGTH_LONG).show();
		}
		return result.getCalendars(Agenda.DEFAULT_LOCAL_CALENDAR_PROJECTION, whereString.toString(), args);
	}
	
	public void onStop(){
		super.onStop();

		// The action is the package name plus ".ACTION_CALENDAR_LIST_CHANGED", and it carries the
		// widget id so receivers can refresh just that widget.
		Intent intent = new Intent(getActivity().getPackageName().concat(".ACTION_CALENDAR_LIST_CHANGED"));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		getActivity().sendBroadcast(intent);
	}

	@Override
	public void onResume(){
		super.onResume();
		
		SharedPreferences prefs = SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(getActivity(),"global");
		// fillList reads this flag again itself, so the value set here is overwritten straight
		// away.
		mShowAll = prefs.getBoolean(getString(R.string.show_hidden_calendars_uri), false);
		
		fillList();
	}

	/**
	 * A long press opens a color picker preset with the calendar's current color.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final int position = info.position;

		final UserCalendar calendar = this.userCalendarMap.get(position);
		final ColorPickerDialog colorChooser = new ColorPickerDialog(getActivity(), calendar.getColor());
		colorChooser.setAlphaSliderVisible(false);

		colorChooser.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener(){
			@Override
			public void onColorChanged(int color) {
				// The old row is deleted and a new row is inserted so that the new color is
				// stored. Choosing a color therefore also selects the calendar.
				userCalendarMap.get(position).setColor(color);
				deleteUnCheckedItem(position);
				insertCheckedItem(position);
				fillList();
			}
		});
		colorChooser.show();
	}
}
