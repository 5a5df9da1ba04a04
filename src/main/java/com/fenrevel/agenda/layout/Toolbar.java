/*
 * Turns one toolbar's stored element list into visibility and click actions on a RemoteViews. The
 * constructor reads the multi-select preference named by the elements pair.
 * applyButtonVisibilityAndIntents first hides every view in the resource table, then shows and
 * wires the selected ones. The table's rows are indexed by BUTTON_1 to BUTTON_DATE_CONTAINER and
 * its columns by ID, ACTION and DEFAULT. Callers check hasDate only after applying.
 */
package com.fenrevel.agenda.layout;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import com.fenrevel.agenda.R;
import com.fenrevel.agenda.layout.util.AgendaWidgetClickHelper;
import com.fenrevel.agenda.util.AWPreferenceUtils;
import com.threefiftynice.android.preference.ListPreferenceMultiSelect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Toolbar {
	
	private static final String TAG = "Toolbar";
	
	// Bundle for buttons [button num][id, onclick, default value]
	int[][] mToolbarResources;
	/**
	 * Holds two string resource ids: the preference key at TOOLBAR_ELEMENTS and its default value
	 * at TOOLBAR_DEFAULTS.
	 */
	int[] mElements;
	// Indices into mElements
	public static final int TOOLBAR_ELEMENTS = 0;
	public static final int TOOLBAR_DEFAULTS = 1;
	
	public static final int TOP_TOOLBAR = 0;
	public static final int BOTTOM_TOOLBAR = 1;
	
	public static final int ID = 0;
	public static final int ACTION = 1;
	public static final int IMAGE_RESOURCE = 3;
	public static final int DEFAULT = 2;
	public static final int BUTTON_1 = 0;
	public static final int BUTTON_2 = 1;
	public static final int BUTTON_3 = 2;
	public static final int BUTTON_DATE = 3;
	public static final int BUTTON_DATE_CONTAINER = 4;
	
	/**
	 * Stays false until applyButtonVisibilityAndIntents finds the date element.
	 */
	public boolean hasDate = false;
	
	private int mAppWidgetId;
	private SharedPreferences mSharedPreferences;
	/**
	 * Null when the stored string cannot be parsed. In that case the apply step leaves every
	 * element hidden.
	 */
	private List<String> toolbarValues;
	private Context mContext;
	private AgendaWidgetClickHelper agendaWidgetClickHelper;
	
	public Toolbar(Context context, int appWidgetId, int[][] toolbar, int[] elements) {
		mAppWidgetId = appWidgetId;
		mContext = context;
		mSharedPreferences = AWPreferenceUtils.fetchPreferences(mContext, mAppWidgetId);
		agendaWidgetClickHelper = new AgendaWidgetClickHelper(context, mSharedPreferences, mAppWidgetId);

		
		mToolbarResources = toolbar;
		mElements = elements;
		setButtonsFromPreferences();
	}
	
	private void setButtonsFromPreferences() {
		// Both the key and the default are resolved from the resource ids in mElements.
		String[] values = ListPreferenceMultiSelect.parseStoredValue(mSharedPreferences.getString(mContext.getResources().getString(mElements[TOOLBAR_ELEMENTS]), mContext.getString(mElements[TOOLBAR_DEFAULTS])));
		if (values != null) {
			toolbarValues = Arrays.asList(values);
		}
	}
	
	public void applyButtonVisibilityAndIntents(RemoteViews remoteViews) {
		// Handle which buttons should be visible in the toolbar
		for (int i = 0; i < mToolbarResources.length; i++) {
			// Hides every row, including the date container, so only elements named in the
			// preference end up visible.
			remoteViews.setViewVisibility(mToolbarResources[i][ID], View.GONE);
		}

		// null if no or invalid value
		if (toolbarValues != null) {

			// An "all" entry replaces the field with a fixed list of date, add, settings and
			// refresh. Any other entries stored alongside it are dropped.
			if (toolbarValues.contains(mContext.getString(R.string.array_all_value)))
			{
				toolbarValues = new ArrayList<String>();
				toolbarValues.add(mContext.getString(R.string.array_date_value));
				toolbarValues.add(mContext.getString(R.string.array_add_value));
				toolbarValues.add(mContext.getString(R.string.array_settings_value));
				toolbarValues.add(mContext.getString(R.string.array_refresh_value));
			}

			// go through the values and apply each
			for(String string : toolbarValues) {
				// Add, settings and refresh map to rows BUTTON_1, BUTTON_2 and BUTTON_3. Each
				// row's action preference is parsed as an int, defaulting to that row's DEFAULT
				// resource. A non-numeric value throws NumberFormatException.
				if (string.equals(mContext.getString(R.string.array_add_value))) {
					remoteViews.setViewVisibility(mToolbarResources[BUTTON_1][ID], View.VISIBLE);
					remoteViews.setOnClickPendingIntent(mToolbarResources[BUTTON_1][ID],
							agendaWidgetClickHelper.mapButtonPreferenceToIntent(Integer.parseInt(mSharedPreferences.getString(mContext.getString(mToolbarResources[BUTTON_1][ACTION]), mContext.getString(mToolbarResources[BUTTON_1][DEFAULT])))));
				} else if (string.equals(mContext.getString(R.string.array_settings_value))) {
					remoteViews.setViewVisibility(mToolbarResources[BUTTON_2][ID], View.VISIBLE);
					remoteViews.setOnClickPendingIntent(mToolbarResources[BUTTON_2][ID],
							agendaWidgetClickHelper.mapButtonPreferenceToIntent(Integer.parseInt(mSharedPreferences.getString(mContext.getString(mToolbarResources[BUTTON_2][ACTION]), mContext.getString(mToolbarResources[BUTTON_2][DEFAULT])))));
				} else if (string.equals(mContext.getString(R.string.array_refresh_value))) {
					remoteViews.setViewVisibility(mToolbarResources[BUTTON_3][ID], View.VISIBLE);
					remoteViews.setOnClickPendingIntent(mToolbarResources[BUTTON_3][ID],
							agendaWidgetClickHelper.mapButtonPreferenceToIntent(Integer.parseInt(mSharedPreferences.getString(mContext.getString(mToolbarResources[BUTTON_3][ACTION]), mContext.getString(mToolbarResources[BUTTON_3][DEFAULT])))));
				} else if (string.equals(mContext.getString(R.string.array_date_value))) {
					// Date
					remoteViews.setViewVisibility(mToolbarResources[BUTTON_DATE][ID], View.VISIBLE);
					// Date rows carry only an id, so the date's click action is fixed to
					// BUTTON_ACTION_DATE rather than read from preferences.
					remoteViews.setOnClickPendingIntent(mToolbarResources[BUTTON_DATE][ID], 
							agendaWidgetClickHelper.mapButtonPreferenceToIntent(AgendaWidgetClickHelper.BUTTON_ACTION_DATE));
					remoteViews.setViewVisibility(mToolbarResources[BUTTON_DATE_CONTAINER][ID], View.VISIBLE);
					hasDate = true;
				}
			}

		}
	}
	
}
