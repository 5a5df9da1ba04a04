/*
 * Builds the lock-screen variant of the scrolling widget. The constructor overwrites a fixed set
 * of this widget's preferences so the shared scrolling code renders a transparent list with
 * day/date rows and no row skin or divider. It then swaps in the lock-screen container layout.
 * build hands that layout back as is, and prepare and prepareSample only hide elements in it.
 */
package com.fenrevel.agenda.layout.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import com.evvefen.android.preference.SharedPreferencesManager;
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.util.AWPreferenceUtils;

public class LockScreenScrollingAppWidgetLayoutBuilder extends ScrollingAppWidgetLayoutBuilder {
	private String TAG="LockScreenScrollingAppWidgetLayoutBuilder";
	
    public LockScreenScrollingAppWidgetLayoutBuilder(Context context, int appWidgetId, SharedPreferences prefs) {
        super(context, appWidgetId, prefs);
        
		SharedPreferences globalPrefs=SharedPreferencesManager.globalPreferences(context);
		AWPreferenceUtils.setGlobal(mContext, String.valueOf(appWidgetId),false);
		
        // Force the settings this lock screen layout relies on
        SharedPreferences.Editor editor=prefs.edit();
        // The 24-hour choice is copied from the global preferences, defaulting to 12-hour; every
        // value after it is fixed whatever the user set.
        editor.putBoolean(mContext.getString(R.string.time_format_24_uri), globalPrefs.getBoolean(mContext.getString(R.string.time_format_24_uri), false));
        editor.putBoolean(context.getString(R.string.use_scrolling_uri), true);
        editor.putString(mContext.getString(R.string.event_click_action_uri), Intent.ACTION_VIEW);
        editor.putString(mContext.getString(R.string.date_display_uri), context.getResources().getString(R.string.array_day_date_row));
        // Zero here is what DateRowWidgetFormatter then reads as rowHeaderAlpha, in place of its
        // 0xD2 default.
        editor.putInt(mContext.getString(R.string.row_header_transparency_uri), 0x00);
        editor.putBoolean(mContext.getString(R.string.use_global_color_symbol_uri), true);
        editor.putInt(context.getString(R.string.global_color_symbol_uri), 0x7);
        editor.putString("event_text_style", "0");
        editor.putString("allday_event_text_style", "0");
        editor.putString("row_time_text_style", "1");
        editor.putBoolean("row_time_text_enabled",true);
        editor.putString("row_date_text_style", "1");
        editor.putBoolean("row_date_text_enabled", true);
        editor.putBoolean(mContext.getString(R.string.use_row_background_skin_uri), false);
        editor.putBoolean(mContext.getString(R.string.use_row_divider_uri), false);
        // commit writes synchronously, so reads of these keys after construction see the forced
        // values.
        editor.commit();

        // Replaces the views the superclass constructor set up; build returns this container.
        views=new RemoteViews(mContext.getPackageName(),R.layout.lockscreen_widget_list_container_with_margin);
    }
    
	@Override
	public RemoteViews build() {
		return views;
	}
	
	@Override
	public boolean prepareSample() {
		// prepareSample and prepare make the same three calls, hiding the no-calendar message and
		// both orientation backgrounds.
		views.setViewVisibility(R.id.no_calendar, View.GONE);
		views.setViewVisibility(R.id.row_container_background_port, View.GONE);
		views.setViewVisibility(R.id.row_container_background_land, View.GONE);
		return true;
	}

	@Override
	public boolean prepare() {
		views.setViewVisibility(R.id.no_calendar, View.GONE);
		views.setViewVisibility(R.id.row_container_background_port, View.GONE);
		views.setViewVisibility(R.id.row_container_background_land, View.GONE);
		return true;
	}
}
