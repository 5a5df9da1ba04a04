/*
 * Stores and reads the user's chosen calendar providers as one multi-select string of
 * `CalendarProvider` ordinals, kept in the "global" shared preferences under the
 * `select_calendar_providers_uri` key. The context-taking read decodes that string and matches it
 * against the enum. If the key is absent, it first calls `setProvider` to save the providers that
 * `CalendarUtils` reports as available, then decodes that. The entry and entry-value arrays feed a
 * list preference, and the two int lookups turn stored ordinals back into enum constants.
 */
package com.evvefen.android.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvefen.android.provider.calendar.CalendarClick;
import com.evvefen.android.provider.calendar.CalendarProvider;
import com.evvefen.android.provider.calendar.CalendarUtils;
import com.threefiftynice.android.preference.ListPreferenceMultiSelect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PreferenceHelper {

    private static final String TAG = PreferenceHelper.class.getSimpleName();

    public static final String PROVIDER_SET_AUTOMATICALLY = "provider_set_automatically";
    public static final String FIRST_REFRESH = "first_refresh";
    public static final String VERSION_NUMBER = "version_number";
    public static final String RESET_PROVIDERS = "reset_providers";

    public static final String CURRENT_VERSION = "current_version";

    /**
     * Tests only that the key exists, not what it holds, so a saved empty selection still returns
     * true.
     */
    public static boolean hasProviders(Context context) {
        SharedPreferences preferences = SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(
                context, "global");
        return preferences.contains(context.getString(R.string.select_calendar_providers_uri));
    }
    
    /**
     * Collects the ordinal of each available provider, encodes the list with
     * `ListPreferenceMultiSelect` and saves it with `commit()`, so the write is finished before
     * returning. Returning the encoded string lets the caller decode it without reading the
     * preferences again.
     */
    public static String setProvider(Context context) {
        SharedPreferences.Editor editor = SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(
                context, "global").edit();
        List<String> providers = new ArrayList<String>();
    	List<CalendarProvider> calendarProviders = CalendarUtils.getAvailableCalendarProviders(context);
    	for(CalendarProvider calendarProvider : calendarProviders) {
    		providers.add(String.valueOf(calendarProvider.ordinal()));
    	}
    	String value = ListPreferenceMultiSelect.generateEncodedValue(providers.toArray(new String[]{}));
        editor.putString(context.getString(R.string.select_calendar_providers_uri), value);
        editor.commit();
        return value;
    }

    /**
     * Index i holds the title of the constant with ordinal i, so this array lines up with
     * `getCalendarProviderEntryValues`.
     */
    public static CharSequence[] getCalendarProviderEntries() {
        CalendarProvider[] calendarProviders = CalendarProvider.values();
        CharSequence[] entries = new CharSequence[calendarProviders.length];
        for (int i = 0; i < calendarProviders.length; i++) {
            entries[i] = calendarProviders[i].getTitle();
        }
        return entries;
    }

    /**
     * Stored values are ordinals as strings, so the constant at index 2 is saved as "2".
     * Reordering the enum changes which provider an already saved value selects.
     */
    public static CharSequence[] getCalendarProviderEntryValues() {
        CalendarProvider[] calendarProviders = CalendarProvider.values();
        CharSequence[] values = new CharSequence[calendarProviders.length];
        for (int i = 0; i < calendarProviders.length; i++) {
            values[i] = String.valueOf(calendarProviders[i].ordinal());
        }
        return values;
    }

    public static List<CalendarProvider> getCalendarProvidersFromPreferences(Context context) {
        SharedPreferences preferences = SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(
                context, "global");
        // The default string is read only when the key is missing, but then `hasProviders` is
        // false and the else branch ignores `values`.
        String[] values = ListPreferenceMultiSelect.parseStoredValue(preferences.getString(context.getResources()
                .getString(R.string.select_calendar_providers_uri),
                context.getString(R.string.select_calendar_providers_default)));
        ArrayList<CalendarProvider> result = new ArrayList<CalendarProvider>();
        // On the first call with no saved key, this stores the available providers and returns
        // them.
        if (hasProviders(context) && values != null) {
            // Walks the enum rather than the stored list, so the result follows declaration order,
            // a repeated stored value adds its provider once, and stored values with no matching
            // ordinal are dropped.
            List<String> tempProviderList = Arrays.asList(values);
            CalendarProvider[] calendarProviders = CalendarProvider.values();
            for (int i = 0; i < calendarProviders.length; i++) {
                String providerValue = String.valueOf(calendarProviders[i].ordinal());
                if (tempProviderList.contains(providerValue)) {
                    result.add(calendarProviders[i]);
                }
            }
        } else {
        	// Decodes the string `setProvider` just saved and matches it through the array
        	// overload.
        	result.addAll(getCalendarProvidersFromPreferences(ListPreferenceMultiSelect.parseStoredValue(setProvider(context))));
        }
        return result;
    }
    
    /**
     * Same ordinal matching as above, without touching preferences; a null array gives an empty
     * list.
     */
    public static List<CalendarProvider> getCalendarProvidersFromPreferences(String[] values) {
        ArrayList<CalendarProvider> result = new ArrayList<CalendarProvider>();
        if(values != null) {
            List<String> tempProviderList = Arrays.asList(values);
            CalendarProvider[] calendarProviders = CalendarProvider.values();
            for (int i = 0; i < calendarProviders.length; i++) {
                String providerValue = String.valueOf(calendarProviders[i].ordinal());
                if (tempProviderList.contains(providerValue)) {
                    result.add(calendarProviders[i]);
                }
            }
        }
        return result;
    }

    /**
     * Indexes `values()` directly, so a value outside 0 to length minus 1 throws
     * `ArrayIndexOutOfBoundsException`.
     */
    public static CalendarProvider getCalendarProviderFromPreference(int providerPreferenceValue) {
        return CalendarProvider.values()[providerPreferenceValue];
    }
    
    /**
     * Same direct ordinal lookup as above, for `CalendarClick`.
     */
    public static CalendarClick getCalendarClickFromPreference(int providerPreferenceValue) {
        return CalendarClick.values()[providerPreferenceValue];
    }
}
