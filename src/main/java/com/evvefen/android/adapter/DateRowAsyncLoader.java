/*
 * A Loader that builds the agenda list's adapter in the background for one widget's preference
 * set. loadInBackground fetches the first page of rows and has DateRowCalculator lay them out. It
 * wraps them in an EventDayAdapter that keeps this loader for later pages, which loadPage fetches
 * with the same filters but without undated tasks. The loader's lifecycle caches the last adapter
 * and re-delivers it on start. It reloads only when content changed or nothing is cached, and it
 * can observe the calendar providers' event URIs.
 */
package com.evvefen.android.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.text.format.DateUtils;
import android.widget.BaseAdapter;

import com.evvefen.android.activity.R;
import com.evvefen.android.agenda.RowLoader;
import com.evvefen.android.agenda.adapter.DateRowCalculator;
import com.evvefen.android.agenda.adapter.EventArrayAdapter;
import com.evvefen.android.agenda.model.RowFilter;
import com.evvefen.android.agenda.model.SortFlags;
import com.evvefen.android.agenda.util.PreferenceUtils;
import com.evvefen.android.domain.DateRow;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.evvefen.android.provider.calendar.CalendarProvider;
import com.evvefen.android.util.AAPreferenceUtils;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;

/**
 * Loads one widget's rows for the agenda list, from today's midnight on, as an EventDayAdapter.
 * The first page covers the days the settings' range holds (future_refresh, 56 by default); the
 * adapter asks for the following pages of the same length through loadPage as the list scrolls.
 * "toggle_contents" picks the rows: 0 all, 1 events and contact dates only, 2 tasks only.
 */
public class DateRowAsyncLoader extends AsyncTaskLoader<BaseAdapter> {
    private final int mAppWidgetId;
    /**
     * When true the loader watches the calendar providers' events itself and loads again on a
     * change. AgendaFragment keeps its own observers and passes false.
     */
    private final boolean mObserveChanges;
    /**
     * Created once, on the first start with observing enabled, and dropped on reset.
     */
    private ForceLoadContentObserver mObserver;
    /**
     * The last adapter built; it is kept while stopped so that a restart can deliver it without
     * loading again.
     */
    private BaseAdapter mAdapter;

    public DateRowAsyncLoader(Context context, int appWidgetId, boolean observeChanges) {
        super(context);
        mAppWidgetId = appWidgetId;
        mObserveChanges = observeChanges;
    }

    /**
     * The same preference set AgendaFragment reads for this widget id.
     */
    private SharedPreferences getPreferences() {
        return SharedPreferencesManager.preferences(getContext(),
                AAPreferenceUtils.getSettingsName(getContext(), String.valueOf(mAppWidgetId)));
    }

    private long getPageLength(SharedPreferences preferences) {
        // The setting is a string of days. For example, "7" gives 7 × 86,400,000 = 604,800,000 ms,
        // and 0 or a negative number counts as one day.
        int days = Integer.parseInt(preferences.getString(getContext().getString(R.string.future_refresh_uri), "56"));
        return Math.max(1, days) * DateUtils.DAY_IN_MILLIS;
    }

    private List<DateRow> loadRows(SharedPreferences preferences, long start, long end, boolean firstPage) {
        // Any value other than 1 or 2 shows everything.
        int contents = preferences.getInt("toggle_contents", 0);
        EnumSet<RowFilter> flags;
        if (contents == 1) {
            flags = EnumSet.of(RowFilter.SHOW_EVENTS, RowFilter.SHOW_BIRTHDAYS);
        } else if (contents == 2) {
            flags = EnumSet.of(RowFilter.SHOW_TASKS);
        } else {
            flags = EnumSet.of(RowFilter.SHOW_EVENTS, RowFilter.SHOW_TASKS, RowFilter.SHOW_BIRTHDAYS);
        }
        // Undated tasks come with the first page only, sorted to its top, where DateRowCalculator
        // gives them their own section.
        if (firstPage && preferences.getBoolean(getContext().getString(R.string.show_tasks_with_no_date_uri), false)) {
            // The EnumSets built above are mutable, so the flag can be added in place.
            flags.add(RowFilter.NO_DEADLINE_TASKS);
        }
        // No sort flags are passed, so rows come in the loader's default order.
        return new RowLoader(getContext(), preferences, mAppWidgetId).getRowsForTimePeriod(start, end, null, flags,
                EnumSet.noneOf(SortFlags.class));
    }

    /**
     * The rows from start to end, for the adapter's next page. Runs off the main thread.
     */
    List<DateRow> loadPage(long start, long end) {
        // Preferences are read again for each page, so a setting changed since the first load
        // applies to later pages.
        return loadRows(getPreferences(), start, end, false);
    }

    @Override
    public BaseAdapter loadInBackground() {
        SharedPreferences preferences = getPreferences();
        // Local midnight of today starts the window, so events earlier today are still included.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long windowStart = today.getTimeInMillis();
        long pageLength = getPageLength(preferences);

        // The first page covers from midnight up to, but not including, midnight plus the page
        // length.
        List<DateRow> rows = loadRows(preferences, windowStart, windowStart + pageLength, true);
        EventArrayAdapter eventArrayAdapter = new EventArrayAdapter(getContext(), R.layout.agendaactivity_list_item,
                rows) {
        };
        DateRowCalculator calculator = new DateRowCalculator(eventArrayAdapter, preferences, windowStart);
        // Rows are laid out from the first event row on; later pages extend the layout from their
        // own first row.
        calculator.calculateRows(0);
        // The next page starts where this one ended. The loader is passed in so the adapter can
        // fetch further pages through loadPage.
        return new EventDayAdapter(getContext(), eventArrayAdapter, calculator, this, windowStart + pageLength,
                pageLength);
    }

    @Override
    public void deliverResult(BaseAdapter adapter) {
        // A result that arrives after reset is dropped and not cached.
        if (isReset()) {
            return;
        }
        // Cached even when stopped, and handed over on the next start.
        mAdapter = adapter;
        if (isStarted()) {
            super.deliverResult(adapter);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mObserveChanges && mObserver == null) {
            mObserver = new ForceLoadContentObserver();
            for (CalendarProvider provider : PreferenceUtils.getCalendarProvidersFromPreferences(getContext())) {
                // true also watches URIs below each provider's event URI. Each change marks the
                // content changed and forces a load.
                getContext().getContentResolver().registerContentObserver(Uri.parse(provider.getEventUri()), true,
                        mObserver);
            }
        }
        // The cached adapter is shown at once, before any reload.
        if (mAdapter != null) {
            deliverResult(mAdapter);
        }
        // A change seen while stopped, or no cached adapter, starts a fresh load.
        if (takeContentChanged() || mAdapter == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Cancels any running load before the observer is unregistered and the cache is cleared.
        onStopLoading();
        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
        mAdapter = null;
    }
}
