/*
 * Maps a calendar provider to the service that reads its events. GOOGLE_14 gets one class, and the
 * three Touchdown variants share another. Every call builds a fresh service, so callers own the
 * result and must check it for null.
 */
package com.evvefen.android.agenda.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvefen.android.provider.calendar.CalendarProvider;

/**
 * Builds a new event service for a calendar provider on every call. Providers this device
 * cannot have (see CalendarUtils) get none.
 */
public class EventProviderServiceFactory {
    public static AbstractEventProviderService getEventProviderService(Context context, SharedPreferences settings,
            int instanceId, CalendarProvider provider) {
        switch (provider) {
        case GOOGLE_14:
            return new Google4EventProviderService(context, settings, instanceId);
        case TOUCHDOWN:
        case TOUCHDOWN_2:
        case TOUCHDOWN_TAB:
            return new TouchdownEventProviderService(context, settings, instanceId);
        // Any provider not named above falls through to here, so the caller gets null and has no
        // service to read from.
        default:
            return null;
        }
    }
}
