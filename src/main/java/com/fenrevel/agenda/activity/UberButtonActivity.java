/*
 * Shows a popup menu of buttons handed over by an agenda widget and carries out the chosen
 * button's intent. onCreate reads the widget id and that widget's preferences, then takes the
 * button rows straight from an extra or, for the add-event path, from the intent built by the
 * click helper; with no rows the activity just closes. initQuickAction turns each row into an item
 * that stores the row's intent as a URI string, and the click listener parses it back and acts by
 * its action: a broadcast, a toggle of the past-events preference followed by a widget update, a
 * layout switch, or starting an activity. The popup is shown once the window is attached, and
 * every click ends by finishing the activity.
 */
package com.fenrevel.agenda.activity;

import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.evvefen.android.agenda.R;
import com.evvefen.android.agenda.compat.APIWrapper;
import com.evvefen.android.agenda.model.ButtonRow;
import com.evvefen.android.commons.activity.AbstractQuickActionActivity;
import com.evvefen.android.commons.quickaction.ActionItem;
import com.evvefen.android.commons.quickaction.QuickAction;
import com.fenrevel.agenda.data.Agenda;
import com.fenrevel.agenda.layout.util.AgendaWidgetClickHelper;
import com.fenrevel.agenda.service.UpdateService;
import com.fenrevel.agenda.util.AWPreferenceUtils;

import java.net.URISyntaxException;
import java.util.List;

public class UberButtonActivity extends AbstractQuickActionActivity {

	/**
	 * Context tag
	 */
	private static final String TAG = "UberButtonActivity";
	/**
	 * App Widget Id. Used to get preferences per appWidgetId
	 */
	int mAppWidgetId;
	/**
	 * Id to put in the intent for the click helper
	 */
	private static final String ADD_INTENT_DATA_ID = "com.fenrevel.agenda.extra.EXTRA_ADD_DATA";
	/**
	 * Shared preferences for the app widget id
	 */
	SharedPreferences mPrefs;
	/**
	 * List of button rows
	 */
	List<ButtonRow> mRows;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		final Bundle extras = intent.getExtras();
		if (extras != null){
			// When the extra is missing the id becomes INVALID_APPWIDGET_ID; when there are no
			// extras at all the field keeps its int default of 0.
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		
		// Loaded before either row path runs, because the click helper and the today-toggle branch
		// both read these preferences.
		mPrefs = AWPreferenceUtils.fetchPreferences(getApplicationContext(),mAppWidgetId);
		
		// Add path: the extra holds an intent in URI form whose "beginTime" (or now, if absent) is
		// the start time for the helper's add intent. If parsing throws, addData stays null, mRows
		// stays null and the activity finishes below.
		if(extras != null && extras.containsKey(ADD_INTENT_DATA_ID)){
			Intent addData = null;
			try {
				addData = APIWrapper.parseUri(intent.getExtras().getString(ADD_INTENT_DATA_ID), Intent.URI_INTENT_SCHEME);
			} catch (URISyntaxException e) {}
			if(addData!=null){
				long startTime = addData.getLongExtra("beginTime", System.currentTimeMillis());
				AgendaWidgetClickHelper clickHelper = new AgendaWidgetClickHelper(this,mPrefs,mAppWidgetId);
				Intent addIntent = clickHelper.getAddIntent(startTime);
				// The helper's intent either carries its own button array, which is shown as this
				// menu, or is an ACTION_EDIT intent that is launched directly instead of showing a
				// menu.
				if(addIntent.hasExtra("com.fenrevel.agenda.EXTRA_BUTTON_ARRAY")){
					mRows = addIntent.getExtras().getParcelableArrayList("com.fenrevel.agenda.EXTRA_BUTTON_ARRAY");
				} else if(addIntent.getAction()!=null && addIntent.getAction().equals(Intent.ACTION_EDIT)){
					startActivity(addIntent);
					finish();
				}
			}
		} else if (extras != null) {
			mRows = extras.getParcelableArrayList("com.fenrevel.agenda.EXTRA_BUTTON_ARRAY");
		}
		
		// A missing or empty row list closes the activity rather than showing an empty popup.
		if (mRows != null && mRows.size() > 0) {			
			initQuickAction();
		} else {
			finish();
		}
	}

	/**
	 * The row's intent is kept as a URI string in the item's extras, so the click listener can
	 * rebuild it from the item found by position.
	 */
	private ActionItem createActionItem(ButtonRow row) {
		ActionItem action = new ActionItem();
		action.setTitle(row.title);
		action.setIcon(getResources().getDrawable(row.iconResourceId));
		Bundle intentBundle = new Bundle();
		intentBundle.putString(Intent.EXTRA_INTENT,
				row.intent.toUri(Intent.URI_INTENT_SCHEME));
		action.setExtras(intentBundle);
		return action;
	}

	/**
	 * Creates and adds the ActionItem buttons to the QuickAction view
	 */
	private void initQuickAction() {
		QuickAction quickAction = new QuickAction(this, 1);
		for (ButtonRow row : mRows) {
			quickAction.addActionItem(createActionItem(row));
		}
		quickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

					@Override
					public void onItemClick(QuickAction source, int pos,
							int actionId) {
						Intent intent = null;
						try {
							// Parsed with the same URI_INTENT_SCHEME used by toUri in
							// createActionItem.
							intent = Intent.parseUri(
									source.getActionItem(pos).getExtras()
											.getString(Intent.EXTRA_INTENT),
									Intent.URI_INTENT_SCHEME);
						} catch (URISyntaxException e) {
							e.printStackTrace();
							finish();
						}
						final String action = intent.getAction();
						try {
							if (action
									.equals("no.chance.of.common.spamRefresh")) {
								// This refresh broadcast gets the widget id added so the receiver
								// knows which widget to refresh; the update-widget broadcast below
								// is sent as is.
								intent.putExtra(
										AppWidgetManager.EXTRA_APPWIDGET_ID,
										mAppWidgetId);
								getApplicationContext().sendBroadcast(intent);
							} else if (action
									.equals("com.fenrevel.agenda.ACTION_UPDATE_WIDGET")) {
								// Update the agenda widget
								getApplicationContext().sendBroadcast(intent);
							} else if (action
									.equals("com.fenrevel.agenda.ACTION_TOGGLE_TODAY")) {
								// Toggle today row
								// Edit preferences
								SharedPreferences.Editor editor = mPrefs.edit();
								// Get the past refresh uri
								String pastRefreshUri = mPrefs.getString(
										getString(R.string.past_refresh_uri),
										"0");
								// If the past refresh uri is "-1", set it to 0 ("today")
								if (pastRefreshUri.equals("-1")) {
									editor.putString(
											getString(R.string.past_refresh_uri),
											"0");
								} 
								// If it isn't -1 then it isn't "hide pasts", so make it toggle (hide pasts)
								else {
									// Any value other than "-1", including the "0" default when
									// nothing is stored, becomes "-1"; so unset → "-1" → "0" →
									// "-1" on successive clicks.
									editor.putString(
											getString(R.string.past_refresh_uri),
											"-1");
								}
								// Commit editor
								editor.commit();
								// Update the widget
								if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
									// The change is committed before this, so the update sees the
									// new value; with a valid id only this widget is updated,
									// otherwise all widgets are.
									UpdateService.startUpdateService(getApplicationContext(),
											null, mAppWidgetId);
								} else {
									UpdateService.startUpdating(
											getApplicationContext(), new Intent(
													"com.fenrevel.agenda.ACTION_UPDATE_ALL_WIDGETS"),
											null);
								}
							} else if (action
									.equals("com.fenrevel.agenda.action.ACTION_SWITCH_LAYOUT")) {
								// Layout switching is broadcast only when the package is a plus
								// version; otherwise a toast is shown and nothing changes.
								if(Agenda.plusVersion(getPackageName())){
									getApplicationContext().sendBroadcast(intent);
								} else {
									Toast.makeText(UberButtonActivity.this, R.string.plus_required, Toast.LENGTH_SHORT).show();
								}
							} else {
								// Required because the activity is started from the application
								// context, which is not an Activity.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								try {
									getApplicationContext().startActivity(intent);
								} catch (SecurityException e) {
									e.printStackTrace();
									Toast.makeText(UberButtonActivity.this,
											R.string.cannot_open_activity,
											Toast.LENGTH_SHORT).show();
								} catch (ActivityNotFoundException anf) {
									anf.printStackTrace();
									Toast.makeText(UberButtonActivity.this,
											R.string.cannot_open_activity,
											Toast.LENGTH_SHORT).show();
								}
							}
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(),
									"This button is broken, please contact the developer",
									Toast.LENGTH_LONG);							
						}
						// Reached after every branch, so the popup activity closes once a button
						// is handled.
						finish();
					}
				});
		quickAction.setAnimStyle(4);
		setQuickAction(quickAction);
	}

	/**
	 * The popup is shown here rather than in onCreate because it needs the activity's window; it
	 * is anchored to the window view at the recorded click location.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (getQuickAction() != null) {
			getQuickAction().show(findViewById(R.id.window),
					getClickLocation());
		}
	}
}
