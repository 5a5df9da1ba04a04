/*
 * Forwards the widget id from its intent to the calendar-list action, then closes itself.
 */
package com.evvefen.android.agenda.activity;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import com.evvefen.android.agenda.Constants;

/**
 * Opened from the "no calendars selected" notification: takes the user to the calendar list of
 * the widget it names.
 */
public class ChooseCalendarPopupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(Constants.ACTION_WIDGET_CALENDAR_LIST);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
        startActivity(intent);
        // Finishes right away, so only the calendar list stays on screen.
        finish();
    }
}
