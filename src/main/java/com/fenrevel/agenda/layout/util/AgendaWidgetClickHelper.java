/*
 * Builds the Intents and PendingIntents that one agenda widget instance attaches to its clickable
 * parts: event and date rows, date headers, the two right-hand buttons, month paging and layout
 * switching. The constructor reads the per-widget preferences once, and later methods use those
 * cached fields, so a preference change is only seen by a new instance. Button action codes pass
 * through mapButtonPreferenceToIntent, which calls the matching builder. getUberButtonList packs
 * several of the plain Intents into a menu list for UberButtonActivity.
 */
package com.fenrevel.agenda.layout.util;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.evvefen.android.agenda.ClickHelper;
import com.evvefen.android.agenda.Constants;
import com.evvefen.android.agenda.compat.APIWrapper;
import com.evvefen.android.agenda.model.ButtonRow;
import com.evvefen.android.domain.DateRow;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.fenrevel.agenda.AgendaReceiver;
import com.fenrevel.agenda.AgendaWidget;
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.activity.SettingsActivity;
import com.fenrevel.agenda.activity.UberButtonActivity;
import com.fenrevel.agenda.data.Agenda;
import com.fenrevel.agenda.preference.AgendaWidgetPreferenceHelper;

import java.net.URISyntaxException;
import java.util.ArrayList;

public class AgendaWidgetClickHelper extends ClickHelper{
	
	/**
	 * Action codes as stored in the preferences; mapButtonPreferenceToIntent matches exactly these
	 * ten values, and any other stored value goes to its default branch.
	 */
	public static final int BUTTON_ACTION_ADD = 0;
	public static final int BUTTON_ACTION_SETTINGS = 1;
	public static final int BUTTON_ACTION_REFRESH = 2;
	public static final int BUTTON_ACTION_UBER = 3;
	public static final int BUTTON_ACTION_QUICK_AGENDA = 4;
	public static final int BUTTON_ACTION_DATE = 5;
	public static final int BUTTON_ACTION_TASK = 6;

	public static final int BUTTON_SWITCH_LAYOUT = 7;
	public static final int BUTTON_UP_MONTH = 8;
	public static final int BUTTON_DOWN_MONTH = 9;
	
	
	public static final String EXTRA_TOUCHDOWN_EDIT_TASK = "windroid.EDIT_TASK";
	
	private static final String TAG = AgendaWidgetClickHelper.class.getSimpleName();

	protected int mAppWidgetId;
	
	/**
	 * When true, row clicks get an ACTION_DO_NOTHING Intent instead of opening the calendar.
	 */
	protected boolean mNoEventClick;
	
	/**
	 * Read once in the constructor: button one defaults to quick agenda (4) and button two to the
	 * uber menu (3).
	 */
	protected int buttonOneClickAction;
	protected int buttonTwoClickAction;
	
	AgendaWidget mAgendaWidget;
	
	/**
	 * The widget id goes to the superclass as a string and is also kept as an int for the extras
	 * and request codes built below.
	 */
	public AgendaWidgetClickHelper(Context context, SharedPreferences settings, int appWidgetId) {
		super(context, settings, String.valueOf(appWidgetId));
		mAppWidgetId = appWidgetId;
		mNoEventClick = getPreferences().getBoolean(getContext().getString(R.string.disable_event_clicks_uri), false);
		buttonOneClickAction = getPreferences().getInt(getContext().getString(R.string.right_button_one_click_action_uri), BUTTON_ACTION_QUICK_AGENDA);
		buttonTwoClickAction = getPreferences().getInt(getContext().getString(R.string.right_button_two_click_action_uri), BUTTON_ACTION_UBER);
		// The application object must be an AgendaWidget, or this cast throws and construction
		// fails; it is used to localize the menu labels.
		mAgendaWidget = (AgendaWidget) getContext().getApplicationContext();
	}
	
	/**
	 * With global settings on, builds the quick action Intent here so that it names the global
	 * preference set rather than this widget's. NO_HISTORY keeps the launched activity off the
	 * back stack.
	 */
	@Override
	protected Intent getQuickActionIntent(DateRow dateRow) {
		final boolean globals = AgendaWidgetPreferenceHelper.useGlobal(getPreferences());
		Intent flattenIntent;
		if(!globals){
			flattenIntent = super.getQuickActionIntent(dateRow);
		} else {
			flattenIntent = new Intent("com.evvefen.android.agenda.QUICK_ACTION");
			flattenIntent.putExtra("com.evvefen.android.agenda.EXTRA_DATE_ROW", dateRow.flattenToString());
			flattenIntent.putExtra("com.evvefen.android.preference.PREFERENCE_NAME", SharedPreferencesManager.GLOBAL_ID);
			flattenIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		}
		return flattenIntent;
	}

	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT means an existing PendingIntent for an equal Intent
	 * is reused, and its extras are replaced by the newest ones.
	 */
	public PendingIntent getShowCalendarPendingIntent(){
		return PendingIntent.getActivity(getContext(), 0, getShowIntent(R.string.pref_show_calendar_uri), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public PendingIntent getShowTaskPendingIntent(){
		return PendingIntent.getActivity(getContext(), 0, getShowIntent(R.string.pref_show_task_application_uri), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * The event id is appended to the calendars content URI, so id 42 gives that URI plus "/42".
	 * Because the data URI differs per row, request code 0 still yields a separate PendingIntent
	 * for each event.
	 */
	public PendingIntent launchDateUnderCursor(DateRow dateRow) {
		Intent calIntent;
		if(!mNoEventClick){
			calIntent = getShowIntent(R.string.pref_show_calendar_uri);
			calIntent.setData(ContentUris.withAppendedId(Agenda.Calendars.CONTENT_URI, dateRow.id));
			calIntent.putExtra("beginTime", dateRow.date);
		} else {
			calIntent = new Intent("com.fenrevel.agenda.ACTION_DO_NOTHING");
		}
		return PendingIntent.getActivity(getContext(), 0, calIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * This Intent has no per-row data URI, so only the request code keeps rows apart. For example,
	 * dateForRow 120000 gives request code 2.
	 */
	public PendingIntent launchDateUnderCursor(long dateForRow) {
		Intent calIntent;
		if(!mNoEventClick){
			calIntent = getDefaultCalendarIntent();
			calIntent.putExtra("beginTime", dateForRow);
		} else {
			calIntent = new Intent("com.fenrevel.agenda.ACTION_DO_NOTHING");
		}
		
		// The request code, the date in minutes, keeps each date's beginTime in its own PendingIntent.
		return PendingIntent.getActivity(getContext(), (int) (dateForRow / 60000), calIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public PendingIntent getSettingsActivityPendingIntent(){
		return PendingIntent.getActivity(getContext(),
				0,
				getSettingsActivityIntent(getContext().getApplicationContext(), mAppWidgetId),
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Static so that it can be called without a helper instance. The data URI includes the widget
	 * id, so the settings Intents of two widgets are never equal and never share one
	 * PendingIntent.
	 */
	public static Intent getSettingsActivityIntent(Context context, int appWidgetId) {
		Intent configIntent = new Intent(context, SettingsActivity.class);
		configIntent.setAction("com.fenrevel.ConfigureWidget");
		configIntent.setData(Uri.parse(Constants.APP_WIDGET_URI + appWidgetId));
		configIntent.putExtra("appWidgetId", appWidgetId);
		return configIntent;
	}
	
	/**
	 * Request code 0 is enough here because the refresh Intent's data URI already carries the
	 * widget id.
	 */
	public PendingIntent getRefreshPendingIntent() {
		return PendingIntent.getBroadcast(getContext(), 0, getRefreshIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * The explicit class name sends the broadcast to AgendaReceiver; EXTRA_RELOAD_LAYOUT set to
	 * true asks for the layout to be rebuilt and not only the data.
	 */
	public Intent getRefreshIntent() {
		Intent intent = new Intent("com.fenrevel.agenda.ACTION_UPDATE_WIDGET");
		intent.setData(Uri.parse(Constants.APP_WIDGET_URI + mAppWidgetId));
		intent.setClassName(getContext(), AgendaReceiver.class.getName());
		intent.putExtra("com.fenrevel.agenda.EXTRA_RELOAD_LAYOUT", true);
		intent.putExtra("appWidgetId", mAppWidgetId);
		return intent;
	}

	/**
	 * The stored header action is compared with the resource values. The add-event value opens the
	 * UberButton screen with a nested Intent holding the start time and the end time from
	 * getNewEventEndTime. The show-tasks value opens the task app. Any other value, the default
	 * included, opens the calendar.
	 */
	public Intent getHeaderClickIntent(long millis){
		final String headerClick = getPreferences().getString(
				getContext().getString(R.string.header_row_click_action_uri),
				getContext().getString(R.string.header_row_click_action_default));
		final Intent intent;
		if (headerClick.equals(getContext().getString(R.string.header_row_click_action_add_event_value))) {
			intent = new Intent("com.fenrevel.UberButton");
			intent.putExtra("appWidgetId", mAppWidgetId);
			final Intent addData = new Intent();
			addData.putExtra("beginTime", millis);
			addData.putExtra("endTime", getNewEventEndTime(millis));
			// The nested Intent travels as an intent-scheme URI string. If that conversion throws,
			// the Intent is still returned, just without the add data.
			try {
				intent.putExtra("com.fenrevel.agenda.extra.EXTRA_ADD_DATA",
						APIWrapper.toUri(addData, Intent.URI_INTENT_SCHEME));
			} catch (URISyntaxException e) {
				// the add-event data is simply left out
			}
		} else if (headerClick.equals(getContext().getString(
				R.string.header_row_click_action_show_tasks_value))) {
			intent = getShowIntent(R.string.pref_show_task_application_uri);
		} else {
			intent = getShowIntent(R.string.pref_show_calendar_uri);
		}
		return intent;
	}

	/**
	 * When event clicks are disabled, the superclass row Intent is replaced by a do-nothing
	 * action.
	 */
	@Override
	public Intent getRowClickIntent(DateRow dateRow){
		Intent intent;
		if(!mNoEventClick){
			intent = super.getRowClickIntent(dateRow);
		} else {
			intent = new Intent("com.fenrevel.agenda.ACTION_DO_NOTHING");
		}
		return intent;
	}

	/**
	 * The widget id serves as the request code, so each widget keeps its own quick agenda
	 * PendingIntent. SINGLE_TOP with CLEAR_TOP reuses an open instance instead of stacking a new
	 * one.
	 */
	public PendingIntent getQAPendingIntent(String action){
		Intent intent = getQAIntent(action);
		return PendingIntent.getActivity(getContext(), mAppWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	public Intent getQAIntent(String action){
		Intent intent = new Intent(action);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("appWidgetId", mAppWidgetId);
		return intent;
	}
	/**
	 * Turns a stored button code into its PendingIntent. UP_MONTH maps to the next month and
	 * DOWN_MONTH to the previous one. An unknown code, for example 12, gets an empty Intent with
	 * FLAG_CANCEL_CURRENT.
	 */
	public PendingIntent mapButtonPreferenceToIntent(int pref){
		PendingIntent intent;
		switch(pref){
			case BUTTON_ACTION_REFRESH:
				intent = getRefreshPendingIntent();
				break;
			case BUTTON_ACTION_SETTINGS:
				intent = getSettingsActivityPendingIntent();
				break;
			case BUTTON_ACTION_ADD:
				intent = getAddPendingIntent();
				break;
			case BUTTON_ACTION_QUICK_AGENDA:
				intent = getQAPendingIntent("com.fenrevel.QuickCalendar");
				break;
			case BUTTON_UP_MONTH:
				intent = getNextMonthIntent();
				break;
			case BUTTON_DOWN_MONTH:
				intent = getPreviousMonthIntent();
				break;
			case BUTTON_ACTION_TASK:
				intent = getShowTaskPendingIntent();
				break;
			case BUTTON_ACTION_DATE:
				intent = getShowCalendarPendingIntent();
				break;
			case BUTTON_ACTION_UBER:
				// The uber menu uses the widget id as its request code, so each widget's menu list
				// stays separate.
				intent = PendingIntent.getActivity(getContext(), mAppWidgetId, getUberButtonList(), PendingIntent.FLAG_UPDATE_CURRENT);
				break;
			case BUTTON_SWITCH_LAYOUT:
				intent = getSwitchLayoutPendingIntent();
				break;
			
		default:
			intent = PendingIntent.getActivity(getContext(), 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
			break;
		}
		return intent;
	}

	private Intent getSpamRefreshIntent() {
		return new Intent("no.chance.of.common.spamRefresh");
	}
	/**
	 * Menu order: refresh, settings, the superclass rows from getButtonRows(true), toggle today,
	 * switch layout, then show calendar. Each row holds a plain Intent, which UberButtonActivity
	 * receives as a parcelable list, and the explicit component makes sure that activity handles
	 * it.
	 */
	public Intent getUberButtonList() {
		Intent intent = new Intent("com.fenrevel.UberButton");
		Intent todayIntent = new Intent("com.fenrevel.agenda.ACTION_TOGGLE_TODAY");
		Intent switchIntent = getSwitchLayoutIntent();
		
		ArrayList<ButtonRow> buttonRows = new ArrayList<ButtonRow>();
		buttonRows.add(new ButtonRow(mAgendaWidget.localize(R.string.text_refresh_widget),
				R.drawable.ic_menu_refresh,
				getRefreshIntent()));
		buttonRows.add(new ButtonRow(mAgendaWidget.localize(R.string.text_settings),
				R.drawable.ic_menu_preferences,
				getSettingsActivityIntent(getContext().getApplicationContext(), mAppWidgetId)));
		buttonRows.addAll(getButtonRows(true));
		buttonRows.add(new ButtonRow(mAgendaWidget.localize(R.string.text_toggle_todays),
				R.drawable.ic_menu_today,
				todayIntent));
		buttonRows.add(new ButtonRow(mAgendaWidget.localize(R.string.array_button_switch_layout),
				R.drawable.ic_menu_month,
				switchIntent));
		buttonRows.add(new ButtonRow(mAgendaWidget.localize(R.string.text_show_calendar),
				R.drawable.ic_menu_my_calendar,
				getShowIntent(R.string.pref_show_calendar_uri)));

		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("appWidgetId", mAppWidgetId);
		intent.setComponent(new ComponentName(getContext(), UberButtonActivity.class));
		intent.putParcelableArrayListExtra("com.fenrevel.agenda.EXTRA_BUTTON_ARRAY", buttonRows);
		return intent;
		
	}
	
	public PendingIntent getRightButtonOneClickPendingIntent(){
		return mapButtonPreferenceToIntent(buttonOneClickAction);
	}
	
	public PendingIntent getRightButtonTwoClickPendingIntent(){
		return mapButtonPreferenceToIntent(buttonTwoClickAction);
	}

	/**
	 * Month broadcasts use a resource id plus the widget id as the request code, which keeps them
	 * apart per widget and per action. For widget 5 the code is R.id.dummy_button1 + 5. Each
	 * broadcast carries the widget id so the receiver knows which instance to change.
	 */
	public PendingIntent getNowMonthIntent() {
		Intent updateIntent = new Intent("com.fenrevel.agenda.action.ACTION_NOW_MONTH");
		updateIntent.putExtra("appWidgetId", mAppWidgetId);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), R.id.dummy_button1 + mAppWidgetId, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;

	}
	public PendingIntent getNextMonthIntent() {
		Intent updateIntent = new Intent("com.fenrevel.agenda.action.ACTION_UP_MONTH");
		updateIntent.putExtra("appWidgetId", mAppWidgetId);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), R.id.dummy_button_next_month + mAppWidgetId, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;

	}
	public PendingIntent getPreviousMonthIntent() {
		Intent updateIntent = new Intent("com.fenrevel.agenda.action.ACTION_DOWN_MONTH");
		updateIntent.putExtra("appWidgetId", mAppWidgetId);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), R.id.dummy_button_previous_month + mAppWidgetId, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;

	}
	/**
	 * Wraps the same Intent that the uber menu's switch-layout row uses, with its own per-widget
	 * request code.
	 */
	public PendingIntent getSwitchLayoutPendingIntent(){
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), R.id.dummy_button2 + mAppWidgetId, getSwitchLayoutIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}
	public Intent getSwitchLayoutIntent() {
		Intent updateIntent = new Intent("com.fenrevel.agenda.action.ACTION_SWITCH_LAYOUT");
		updateIntent.putExtra("appWidgetId", mAppWidgetId);
		return updateIntent;
	}
}
