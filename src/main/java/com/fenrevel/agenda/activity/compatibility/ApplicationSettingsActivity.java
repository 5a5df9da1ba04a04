package com.fenrevel.agenda.activity.compatibility;

import com.evvefen.android.agenda.activity.CalendarListPreferences;

/**
 * The data-source screen's application settings, which hold for every widget: how the calendar
 * providers are found and whether hidden calendars are listed. The library's calendar-list
 * options under the app's name.
 */
public class ApplicationSettingsActivity extends CalendarListPreferences {
}
