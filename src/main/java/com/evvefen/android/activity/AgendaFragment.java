/*
 * Shows a widget's agenda rows in a list and turns row gestures into intents through the click
 * helper. The rows are events, tasks, contacts and empty days, loaded as an EventDayAdapter by
 * loader 0. onAttach reads the widget id and an optional start time from the host activity's
 * extras, and onCreate builds per-widget preferences from that id, so onAttach must run first.
 * startLoading and restartLoading show a loading dialog fragment; onLoadFinished installs the
 * adapter and gesture handling, scrolls to today or the requested time, and removes the dialog.
 * While resumed, receivers and a content observer reload the rows; onPause unregisters them and
 * saves the scroll position for the next load.
 */
package com.evvefen.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.evvefen.android.adapter.AmazingListView;
import com.evvefen.android.adapter.DateRowAsyncLoader;
import com.evvefen.android.adapter.EventDayAdapter;
import com.evvefen.android.agenda.AgendaActivityClickHelper;
import com.evvefen.android.agenda.ContentObserverMap;
import com.evvefen.android.agenda.adapter.DateRowCalculator;
import com.evvefen.android.domain.AbstractContactData;
import com.evvefen.android.domain.DateRow;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.evvefen.android.provider.calendar.model.Event;
import com.evvefen.android.provider.task.Task;
import com.evvefen.android.util.AAPreferenceUtils;

public class AgendaFragment extends SherlockListFragment implements
        LoaderManager.LoaderCallbacks<BaseAdapter>, AdapterView.OnItemLongClickListener,
        EventDayAdapter.OnHeaderClickListener {

    /**
     * Kinds of input that resolveItemAction maps to a click-helper action; only Event and Task
     * rows tell them apart.
     */
    enum Gesture {
        Click, LongClick, SwipeLeft, SwipeRight
    }

    private static final String TAG = "AgendaFragment";
    /**
     * Set from the "appWidgetId" extra in onAttach, or 0 when extras exist without that key. It
     * selects the preferences, the loader's data and what the settings screen receives.
     */
    protected int mAppWidgetId;
    protected AgendaActivityClickHelper mClickHelper;
    protected EventDayAdapter mEventDayAdapter;
    protected View mHeaderView;
    protected AmazingListView mListView;
    /**
     * Request code for the settings screen; onActivityResult schedules a reload when that request
     * returns RESULT_OK.
     */
    public final int REQUEST_SETTINGS = 0;
    private View mLoadingView;
    private SharedPreferences mSharedPreferences;
    
    /**
     * Registered in onResume for the package name plus ".ACTION_CALENDAR_LIST_CHANGED", so a
     * changed calendar list reloads the rows with the loading dialog shown.
     */
    BroadcastReceiver mCalendarsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            restartLoading();
        }
    };

    /**
     * The minium distance for a right to left fling to be detected as swipe.
     * 
     * @see SimpleOnGestureListener
     * @see OnGestureListener
     */
    private int REL_SWIPE_MIN_DISTANCE;
    /**
     * The maximum distance for the path described by a fling to be detected as
     * swipe.
     * 
     * @see SimpleOnGestureListener
     * @see OnGestureListener
     */
    private int REL_SWIPE_MAX_OFF_PATH;
    /**
     * The minimum velocity for a fling to be detected as swipe.
     * 
     * @see SimpleOnGestureListener
     * @see OnGestureListener
     */
    private int REL_SWIPE_THRESHOLD_VELOCITY;

    /**
     * Lets hideDialog run its fragment transaction in a later message rather than inside
     * onLoadFinished, where the support library rejects fragment transactions.
     */
    private final Handler mHandler = new Handler();
    /**
     * Set by onPause and by a successful return from settings; onResume uses it for one
     * restartLoading and then clears it.
     */
    private boolean mShouldRestart = false;

    /**
     * First visible list position saved in onPause; -1 means nothing to restore. Settings changes
     * reset it, because the rows may differ afterwards.
     */
    private int mLastPosition = -1;
    /**
     * Millis from the "beginTime" extra; -1 means each finished load scrolls to today instead.
     */
    private long mGoToTime = -1;

    /**
     * Registered on the calendar and task providers through ContentObserverMap.
     * deliverSelfNotifications returning true makes changes written by this app reload the list
     * too.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {

        public boolean deliverSelfNotifications() {
            return true;
        }

        public void onChange(boolean selfChange) {
            restartLoading();
        }

    };

    /**
     * Returns a new instance of this fragment.
     */
    public static AgendaFragment getInstance() {
        return new AgendaFragment();
    }

    public AgendaFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // With no extras, the widget id stays 0 and the go-to time stays -1.
        Bundle b = activity.getIntent().getExtras();
        if (b != null) {
            mAppWidgetId = b.getInt("appWidgetId", 0);
            mGoToTime = b.getLong("beginTime", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view.
        View v = inflater.inflate(R.layout.agendaactivity_fragment_agenda,
                null);

        mListView = (AmazingListView) v.findViewById(android.R.id.list);

        // Inflated against the list only for layout params and not attached; onLoadFinished hands
        // it to the list as the pinned header.
        mHeaderView = inflater.inflate(
                R.layout.agendaactivity_list_item_header_include, mListView,
                false);
        // Kept until onLoadFinished passes it to the list.
        mLoadingView = inflater.inflate(R.layout.agendaactivity_view_loading,
                null);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance is retained, so after a configuration change loader 0 may already exist;
        // the loader is only started when it is missing.
        Loader<BaseAdapter> l = getLoaderManager().getLoader(0);
        if (l == null) {
            startLoading();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Switches on the result code first, then the request code. Result code 2 reopens
        // AgendaActivity for the same widget id and finishes the current activity.
        switch (resultCode) {
        case Activity.RESULT_OK:
            switch (requestCode) {
            case REQUEST_SETTINGS:
                // The reload is deferred: onResume runs after onActivityResult and consumes
                // mShouldRestart.
                mLastPosition = -1;
                mShouldRestart = true;
                break;
            }
            break;
        case 2:
            
            // Guard for a fragment that is no longer attached to an activity.
            if (getActivity() == null)
                break;
            
            Intent i = new Intent(getActivity(), AgendaActivity.class);
            
            i.putExtra("appWidgetId", mAppWidgetId);
            getActivity().startActivity(i);
            getActivity().finish();
            
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps the adapter, widget id and flags across configuration
        // changes.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        DisplayMetrics dm = getResources().getDisplayMetrics();

        // Converts dp to pixels as value × densityDpi / 160, rounded by adding 0.5 before
        // truncation. At 240 dpi: 120 → 180 px, 250 → 375 px, 200 → 300 px; at 160 dpi each value
        // is unchanged.
        REL_SWIPE_MIN_DISTANCE = (int) (120.0f * dm.densityDpi / 160.0f + 0.5);
        REL_SWIPE_MAX_OFF_PATH = (int) (250.0f * dm.densityDpi / 160.0f + 0.5);
        REL_SWIPE_THRESHOLD_VELOCITY = (int) (200.0f * dm.densityDpi / 160.0f + 0.5);

        // Preferences named after this widget's settings; this relies on mAppWidgetId already
        // being set by onAttach.
        mSharedPreferences = SharedPreferencesManager.preferences(
                getActivity(),
                AAPreferenceUtils.getSettingsName(getActivity(),
                        String.valueOf(mAppWidgetId)));

        // The helper takes the same per-widget preferences that resolveItemAction's per-gesture
        // actions are read from.
        mClickHelper = new AgendaActivityClickHelper(getActivity(),
                mSharedPreferences);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.gototoday) {
            // Scrolling is skipped when the loaded adapter has no rows.
            if (mEventDayAdapter.getCount() > 0) {
                goToToday();
            }
        } else if (i == R.id.settings) {
            showSettings();
        } else if (i == R.id.add) {
            startActivity(mClickHelper.getAddIntent(item.getActionView()));
        } else if (i == R.id.toggle_view) {
            toggleView();
        }

        return super.onOptionsItemSelected(item);
    }

    private void toggleView() {
        // Cycles the filter 0 → 1 → 2 → 0, with toasts for no filter, only events and only tasks.
        // commit writes synchronously before the reload starts. Any other stored value is left
        // unchanged, but the list still reloads.
        int current = mSharedPreferences.getInt("toggle_contents", 0);
        switch (current){
        case 1:
                mSharedPreferences.edit().putInt(
                        "toggle_contents",
                        2).commit();
                Toast.makeText(getActivity(), R.string.only_tasks, Toast.LENGTH_SHORT).show();
                break;
        case 2:
            mSharedPreferences.edit().putInt(
                    "toggle_contents",
                    0).commit();
            Toast.makeText(getActivity(), R.string.no_filter, Toast.LENGTH_SHORT).show();
            break;
        case 0:
            mSharedPreferences.edit().putInt(
                    "toggle_contents",
                    1).commit();
            Toast.makeText(getActivity(), R.string.only_events, Toast.LENGTH_SHORT).show();
        }
        restartLoading();
    }

    public void showSettings() {
        // The settings screen receives a language package extra and the widget id, and its result
        // comes back through onActivityResult with REQUEST_SETTINGS.
        Intent i = new Intent(getActivity(), AASettingsActivity.class);
        
        i.putExtra(
                "com.evvefen.android.preference.EXTRA_LANGUAGE_PACKAGE",
                "com.evvefen.android.agenda.agendawidgettranslations");
        
        i.putExtra("appWidgetId", mAppWidgetId);

        startActivityForResult(i, REQUEST_SETTINGS);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any return to this fragment reloads the rows, since changes made while paused were not
        // observed.
        mShouldRestart = true;
        // Undoes the observer registration made in onResume, so the observer only fires while the
        // fragment is resumed.
        ContentObserverMap.removeObserver(getActivity().getContentResolver(), mObserver);

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is only logged.
        try {
            getActivity().unregisterReceiver(mCalendarsChangedReceiver);
            getActivity().unregisterReceiver(mIntentReceiver);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "receiver already unregistered");
        }

        // Restored by onLoadFinished when it still falls inside the reloaded list.
        mLastPosition = mListView.getFirstVisiblePosition();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Same missing-loader check as onActivityCreated, covering a resume where no loader exists
        // yet.
        Loader<BaseAdapter> l = getLoaderManager().getLoader(0);
        if (l == null) {
            startLoading();
        }

        if (mShouldRestart) {
            restartLoading();
            mShouldRestart = false;
        }

        // Clock, date and timezone changes move where today falls, so mIntentReceiver reloads on
        // them.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);

        getActivity().registerReceiver(mIntentReceiver, intentFilter);

        // Action name built from the package name, so only this application's broadcast matches.
        IntentFilter f = new IntentFilter(getActivity().getPackageName()
                .concat(".ACTION_CALENDAR_LIST_CHANGED"));

        getActivity().registerReceiver(mCalendarsChangedReceiver,
                f);
        ContentObserverMap.addCalendarObservers(getActivity(), getActivity()
                .getContentResolver(), mObserver);
        
        // The task apps chosen where the rows' loader reads them: the widget's own set or -9.
        ContentObserverMap.addTaskObservers(getActivity().getContentResolver(), mObserver, SharedPreferencesManager.preferences(getActivity(),
                AAPreferenceUtils.useIndependentTasks(getActivity(), String.valueOf(mAppWidgetId)) ? mAppWidgetId : SharedPreferencesManager.GLOBAL_ID));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates with the Sherlock activity's support inflater instead of the inflater passed
        // in.
        MenuInflater menuInflater = getSherlockActivity()
                .getSupportMenuInflater();

        menuInflater
                .inflate(R.menu.agendaactivity_action_bar_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public Loader<BaseAdapter> onCreateLoader(int id, Bundle args) {
        // Every load and reload uses loader id 0 with this widget's id.
        return new DateRowAsyncLoader(getActivity(), mAppWidgetId, false);
    }

    @Override
    public void onLoadFinished(Loader<BaseAdapter> loader, BaseAdapter adapter) {
        // The loader's adapter is cast to EventDayAdapter, which the rest of the fragment relies
        // on.
        mEventDayAdapter = (EventDayAdapter) adapter;

        // The loading and pinned header views are set before setAdapter, then paging is signalled
        // and header taps are routed to onHeaderClick.
        mListView.setLoadingView(mLoadingView);
        mListView.setPinnedHeaderView(mHeaderView);
        mEventDayAdapter.notifyDataSetChanged();
        mListView.setAdapter(mEventDayAdapter);
        mEventDayAdapter.notifyMayHaveMorePages();
        mEventDayAdapter.setOnHeaderClickedListener(this);
        
        // A new detector is built on each load. The touch listener passes on the detector's
        // result, and since the listener's overrides return false, the list still scrolls and
        // handles touches itself.
        final GestureDetector gestureDetector = new GestureDetector(
                new AgendaGestureDetector());

        View.OnTouchListener gestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
        
        mListView.setOnTouchListener(gestureListener);
        // Long presses bypass the gesture detector and go through onItemLongClick.
        mListView.setOnItemLongClickListener(this);
        mListView.clearFocus();

        // mGoToTime is never cleared, so every reload, not just the first, returns to the
        // requested time.
        if (!mEventDayAdapter.isEmpty()) {
            if (mGoToTime == -1) {
                goToToday();
            } else {
                Time goToTime = new Time();
                goToTime.set(mGoToTime);
                goToTime(goToTime);
            }
        }

        // Hides the loading dialog that startLoading or restartLoading showed.
        hideDialog();
        
        // A saved position overrides the scroll to today or the requested time. With 30 rows, a
        // saved position of 40 fails the bounds check and is ignored.
        if(mLastPosition >= 0 && mLastPosition < mListView.getCount())
            setSelectedFromTop(mLastPosition);
    }

    /**
     * setSelection jumps to the row; the smooth scroll then settles it after focus is requested.
     */
    private void setSelectedFromTop(int position){
        mListView.setSelection(position);
        
        mListView.requestFocus();
        mListView.smoothScrollToPosition(position);
    }
    
    protected View getLoadingView() {
        return mLoadingView;
    }

    @Override
    public void onLoaderReset(Loader<BaseAdapter> loader) {
    }

    /**
     * Positions at or past the adapter count, such as footer rows, are ignored.
     */
    protected void itemClick(View view, int position, long id) {
        Log.d(TAG, "pos:" + position + " id:" + id);
        // TODO this should be a map
        if (position < mEventDayAdapter.getCount()) {
            Object o = mEventDayAdapter.getItem(position);
            resolveItemAction(view, o, Gesture.Click);
        }
    }

    @Override
    public void onHeaderClick(View view, int position) {
        // Header taps open the add intent for a one-hour slot starting at the header's start time.
        DateRowCalculator.HeaderInfo h = (DateRowCalculator.HeaderInfo) mEventDayAdapter.getSectionHeader(position);

        // TODO get default event length form sharedPrefs
        final Intent intent = mClickHelper.getAddIntent(view, h.mStartTime,
                h.mStartTime + DateUtils.HOUR_IN_MILLIS);

        performIntent(intent);
    }

    /**
     * Left to right maps to SwipeRight, and right to left to SwipeLeft.
     */
    private void onLeftToRightFling(View view, Object o) {
        resolveItemAction(view, o, Gesture.SwipeRight);
    }

    private void onRightToLeftFling(View view, Object o) {
        resolveItemAction(view, o, Gesture.SwipeLeft);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        // Rows with id -1 are ignored. Returning true consumes the long press in every case, so no
        // click follows it.
        if (id != -1) {
            resolveItemAction(view, mEventDayAdapter.getItem(position),
                    Gesture.LongClick);
        }
        return true;
    }

    /**
     * Events and tasks use the action configured for the gesture. Contacts use their row intent,
     * whatever the gesture. Any other non-null row is treated as an empty day and opens the add
     * intent for one hour from its start time.
     */
    protected void resolveItemAction(View view, Object o, Gesture action) {
        Intent intent = null;

        // if an event or task starts the action
        if (o instanceof Event || o instanceof Task) {
            switch (action) {
            case SwipeLeft:
                intent = mClickHelper.resolveActivityAction(view,
                        (DateRow) o, mClickHelper.eventSwipeLeftAction);
                break;
            case SwipeRight:
                intent = mClickHelper.resolveActivityAction(view,
                        (DateRow) o, mClickHelper.eventSwipeRightAction);
                break;

            case LongClick:
                intent = mClickHelper.resolveActivityAction(view,
                        (DateRow) o, mClickHelper.eventLongClickAction);
                break;
            case Click:
                intent = mClickHelper.resolveActivityAction(view,
                        (DateRow) o, mClickHelper.eventClickAction);
                break;

            default:
                intent = mClickHelper.resolveActivityAction(view,
                        (DateRow) o, mClickHelper.eventClickAction);
            }
        } else if (o instanceof AbstractContactData) {
            // if a contact fired
            intent = mClickHelper
                    .getRowClickIntent((AbstractContactData) o);
        } else if (o != null) {
            // else it is an empty day, lets take the time
            DateRowCalculator.RowInfo row = ((DateRowCalculator.RowInfo) o);
            // TODO get default event length form sharedPrefs
            intent = mClickHelper.getAddIntent(view, row.mStartTime,
                    row.mStartTime + DateUtils.HOUR_IN_MILLIS);
        }
        // A null intent shows a toast. The ACTION_SHOW_MENU action opens a picker dialog instead
        // of running an intent.
        if (intent != null) {
            if (intent.getAction().equals(
                    "com.evvefen.android.agenda.ACTION_SHOW_MENU")) {
                showPickerDialog(view, (DateRow) o);
            } else {
                performIntent(intent);
            }
        } else {
            Toast.makeText(getActivity(), "Not yet, Coming soon!",
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * A broadcast-event intent is broadcast and then finishes the host activity; any other intent
     * starts an activity.
     */
    protected void performIntent(Intent intent) {
        if (intent.getAction().equals(
                "com.evvefen.android.agenda.ACTION_BROADCAST_EVENT")) {
            getActivity().sendBroadcast(intent);

            getActivity().finish();
        } else {
            startActivity(intent);
        }
    }

    public void goToToday() {
        // Current wall-clock time in the default timezone.
        Time t = new Time();
        t.set(System.currentTimeMillis());

        goToTime(t);
    }

    public void goToTime(Time t) {
        // Entering touch focus mode first, so the selection below applies.
        mListView.requestFocusFromTouch();

        // The adapter finds the day row nearest the given time.
        int position = mEventDayAdapter.findDayPositionNearestTime(t);

        setSelectedFromTop(position);
    }

    private void showPickerDialog(final View anchor, final DateRow adapterItem) {

        // Four choices; the click handler maps the chosen label back to an action by comparing its
        // text with the string resources.
        final CharSequence[] items = {
                getText(R.string.array_action_view_event),
                getText(R.string.array_action_edit_event),
                getText(R.string.array_action_share_event),
                getText(R.string.array_action_choose_event) };

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
                getActivity(), android.R.layout.select_dialog_item, items);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // An unmatched label falls back to viewing the event.
                String selected = items[item].toString();
                int action;
                if (selected.equals(getString(R.string.array_action_view_event))) {
                    action = AgendaActivityClickHelper.ACTION_VIEW_EVENT;
                } else if (selected
                        .equals(getString(R.string.array_action_edit_event))) {
                    action = AgendaActivityClickHelper.ACTION_EDIT_EVENT;
                } else if (selected
                        .equals(getString(R.string.array_action_share_event))) {
                    action = AgendaActivityClickHelper.ACTION_SHARE_EVENT;
                } else if (selected
                        .equals(getString(R.string.array_action_choose_event))) {
                    action = AgendaActivityClickHelper.ACTION_CHOOSE_EVENT;
                } else if (selected
                        .equals(getString(R.string.array_action_delete_event))) {
                    action = AgendaActivityClickHelper.ACTION_DELETE_EVENT;
                } else {
                    action = AgendaActivityClickHelper.ACTION_VIEW_EVENT;
                }
                performIntent(mClickHelper.resolveActivityAction(anchor,
                        adapterItem, action));
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Pixel top of the child at list position 0, or 0 when that row is not on screen.
     */
    private int getTopPosition() {
        final View topChild = getViewAtPosition(0);
        final int topChildPosition;
        if (topChild != null) {
            topChildPosition = topChild.getTop();
        } else {
            topChildPosition = 0;
        }
        return topChildPosition;
    }

    /**
     * Internal method for translating the listview position to a view
     * 
     * @param position the list position
     * @return the visible child view, or null if it is not on screen
     */
    View getViewAtPosition(int position) {
        // Converts a list position to a child index. With first visible position 10 and one header
        // view, position 12 → 12 − (10 − 1) = 3.
        int _position = position
                - (mListView.getFirstVisiblePosition() - mListView
                        .getHeaderViewsCount());

        View ret;
        if (_position < 0 || _position >= mListView.getChildCount()) {
            Log.w(TAG,
                    "Unable to get view for desired position, because it's not being displayed on screen.");
            ret = null;
        } else {
            ret = mListView.getChildAt(_position);
        }
        return ret;
    }

    /**
     * Confirmation dialog; its positive button passes the row's id to deleteCalendarEntry.
     */
    private void showConfirmDelete(DateRow adapterItem) {
        final int rowId = adapterItem.id;
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        builder.setMessage(R.string.confirm_delete);

        builder.setPositiveButton(getString(android.R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteCalendarEntry(rowId);
                    }
                });
        builder.setNegativeButton(getString(android.R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private int deleteCalendarEntry(int id) {
        int iNumRowsDeleted = 0;
        Log.i(TAG, "Deleted " + iNumRowsDeleted + " calendar entry.");
        return iNumRowsDeleted;
    }

    /**
     * Maps taps and horizontal flings on the list to row actions. Every override returns false, so
     * the list keeps handling the same touches.
     */
    class AgendaGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // pointToPosition returns -1 when no row is under the point, and such taps are
            // ignored.
            final int pos = mListView.pointToPosition((int) e.getX(),
                    (int) e.getY());
            if (pos >= 0) {
                itemClick(getViewAtPosition(pos), pos,
                        mListView.getItemIdAtPosition(pos));
            }
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            if (mListView == null || e1 == null || e2 == null) {
                // If mListView is null, we aren't ready to be handling fling
                // events yet.
                return false;
            }

            // The row is taken from where the fling started, not where it ended.
            final int pos = mListView.pointToPosition((int) e1.getX(),
                    (int) e1.getY());
            // child index of the touched row among the visible children
            final int posInListView = pos - mListView.getFirstVisiblePosition();
            final int count = mListView.getCount();

            // Flings that drift vertically more than REL_SWIPE_MAX_OFF_PATH (250 px at 160 dpi)
            // are not swipes.
            if (Math.abs(e1.getY() - e2.getY()) > REL_SWIPE_MAX_OFF_PATH
                    || pos > count) {
                return false;
            }

            // At 160 dpi, a fling from x=300 to x=150 covers 150 > 120 px; at 500 px/s > 200 it
            // counts as a right-to-left swipe.
            if (e1.getX() - e2.getX() > REL_SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
                onRightToLeftFling(mListView.getChildAt(posInListView),
                        mListView.getItemAtPosition(pos));
            } else if (e2.getX() - e1.getX() > REL_SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
                onLeftToRightFling(mListView.getChildAt(posInListView),
                        mListView.getItemAtPosition(pos));
            }
            return false;
        }
    }

    /**
     * Reloads on clock, date and timezone changes by restarting loader 0 directly, without showing
     * the loading dialog.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_TIME_CHANGED)
                    || action.equals(Intent.ACTION_DATE_CHANGED)
                    || action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                getLoaderManager().restartLoader(0, null, AgendaFragment.this);
            }
        }
    };

    /**
     * Frameless loading dialog with a transparent window background, shown under the tag "dialog".
     */
    public static class LoadingDialog extends DialogFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            int style = DialogFragment.STYLE_NO_FRAME, theme = R.style.Theme_Sherlock_Light;
            setStyle(style, theme);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // getDialog is available here because the fragment is shown as a dialog.
            getDialog().getWindow().setBackgroundDrawable(
                    new ColorDrawable(0x00000000));

            View v = inflater.inflate(
                    R.layout.agendaactivity_fragment_loading, container, false);

            return v;
        }

    }

    /**
     * Removes any earlier "dialog" fragment in the same transaction that show commits, so only one
     * loading dialog is attached.
     */
    private final void showDialog() {

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        DialogFragment newFragment = new LoadingDialog();
        newFragment.show(ft, "dialog");
    }

    /**
     * Posted through mHandler so the transaction runs after the loader callback returns. It is
     * committed only when a "dialog" fragment is found.
     */
    private final void hideDialog() {
        mHandler.post(new Runnable() {
            public void run() {
                FragmentTransaction ft = getFragmentManager()
                        .beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag(
                        "dialog");
                if (prev != null) {
                    ft.remove(prev);
                    ft.commit();
                }
            }
        });
    }

    /**
     * initLoader reuses an existing loader 0 and its result, while restartLoading discards it and
     * loads anew; both show the loading dialog first.
     */
    protected void startLoading() {
        showDialog();
        getLoaderManager().initLoader(0, null, this);
    }

    protected void restartLoading() {
        showDialog();
        this.getLoaderManager().restartLoader(0, null, this);
    }
}
