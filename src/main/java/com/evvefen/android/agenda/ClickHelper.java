package com.evvefen.android.agenda;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.view.WindowManager;

import com.evvefen.android.agenda.compat.APIWrapper;
import com.evvefen.android.agenda.model.ButtonRow;
import com.evvefen.android.agenda.util.PreferenceUtils;
import com.evvefen.android.domain.AbstractContactData;
import com.evvefen.android.domain.DateRow;
import com.evvefen.android.domain.RowType;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.evvefen.android.provider.calendar.CalendarProvider;
import com.evvefen.android.provider.calendar.model.Event;
import com.evvefen.android.provider.task.Task;
import com.evvefen.android.provider.task.TaskProvider;
import com.evvefen.android.provider.task.TaskProviderUtils;
import com.evvefen.android.provider.task.impl.AstridTask;
import com.evvefen.android.provider.task.impl.CalengooTask;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * A class that helps an event wishing to do something based on the click action.
 *
 */
public class ClickHelper {

    /**
     * Preferred event click action, defaulting to the quick action; getRowClickIntent(DateRow)
     * uses it.
     */
    protected String mClickAction;
    private String addClickPreference;
    private static final String TAG = ClickHelper.class.getSimpleName();
    private List<TaskProvider> taskClickProviders;
    protected boolean mEventClickOffset;
    /**
     * Length of a new event in minutes, default 30.
     */
    private int mNewEventDuration;
    private SharedPreferences mPreferences;
    private Context mContext;
    private WindowManager mWindowManager;
    /**
     * Stays null unless an instance id is given. While null, task providers come from the
     * preferences obtained with -9, and the quick action's preference extra is null.
     */
    private String mInstanceId;

    public static final String ACTION_QUICK_ACTION = "com.evvefen.android.agenda.QUICK_ACTION";

    /**
     * Constructor
     * @param context a context, generally an Activity or Widget; its application
     * context is kept.
     * @param preferences the SharedPreferences holding the click and add actions.
     */
    public ClickHelper(Context context, SharedPreferences preferences) {
        this(context, preferences, null);
    }

    /**
     * mContext and mInstanceId must be set before initTaskClickProviders and initPreferences,
     * because both read them. Only the application context is kept, so no Activity is held past
     * its life.
     */
    public ClickHelper(Context context, SharedPreferences preferences, String instanceId) {
        mContext = context.getApplicationContext();
        mPreferences = preferences;
        if (instanceId != null) {
            mInstanceId = instanceId;
        }
        initTaskClickProviders();
        initPreferences();
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    public Context getContext() {
        return mContext;
    }

    protected SharedPreferences getPreferences() {
        return mPreferences;
    }

    /**
     * gets a rect form anchor to set up a source rect for intents.
     * @param anchor the anchor view to get the rect for
     * @return a rect around anchor or an empty rect in the middle of the screen if anchor is null.
     */
    public Rect getRect(View anchor) {
        // Uses the anchor's screen coordinates, or a zero-size rect at the display center. For
        // example, a 1080x1920 display gives (540, 960, 540, 960); integer division makes a 1081
        // width give 540 as well.
        Rect sourceRect;

        if (anchor != null) {
            int[] loc = new int[2];
            anchor.getLocationOnScreen(loc);
            sourceRect = new Rect(loc[0], loc[1], loc[0] + anchor.getWidth(), loc[1]
                    + anchor.getHeight());
        } else {
            int x = mWindowManager.getDefaultDisplay().getWidth();
            int y = mWindowManager.getDefaultDisplay().getHeight();
            sourceRect = new Rect(x / 2, y / 2, x / 2, y / 2);
        }

        return sourceRect;
    }

    /**
     * Defaults come from string resources. SharedPreferences.getInt throws ClassCastException if
     * the duration was stored as another type.
     */
    private void initPreferences() {
        mClickAction = mPreferences.getString(mContext.getString(R.string.event_click_action_uri),
                mContext.getResources().getString(R.string.event_click_action_quick_action));

        addClickPreference = mPreferences.getString((String) mContext.getResources().getText(
                R.string.add_click_action_uri), mContext.getResources().getString(
                R.string.add_click_action_choice));

        mEventClickOffset = mPreferences.getBoolean(mContext
                .getString(R.string.use_event_click_offset_uri), false);

        mNewEventDuration = mPreferences.getInt(
                mContext.getString(R.string.new_event_duration_uri), 30);
    }

    /**
     * An instance's own preferences replace the shared ones only when independent tasks is turned
     * on in them.
     */
    private void initTaskClickProviders() {
        SharedPreferences prefs = SharedPreferencesManager.getSharedPreferencesManager()
                .getSharedPreferences(mContext, SharedPreferencesManager.GLOBAL_ID);
        
        if (!TextUtils.isEmpty(mInstanceId)) {
            SharedPreferences newPrefs = SharedPreferencesManager.getSharedPreferencesManager()
                    .getSharedPreferences(mContext, mInstanceId);

            if (newPrefs.getBoolean(mContext.getString(R.string.independent_tasks_uri), false)) {
                prefs = newPrefs;
            }
        }
        taskClickProviders = TaskProviderUtils.getCheckedTaskProviders(prefs);
    }

    /**
     * Gets the Intent used to show preferred calendar or contact apps.
     * @param preferenceKey Preference key pointing to the calendar or contact
     * preference to show.
     * @return Intent to show the app. If none is stored yet, the default calendar
     * intent is stored and used.
     */
    public Intent getShowIntent(int preferenceKey) {
        String intentUri = "";
        Intent intent = getDefaultCalendarIntent();

        boolean hasPref = mPreferences.contains(mContext.getString(preferenceKey));

        // Only the first call for a key stores the default. Later calls use whatever is stored
        // there, including a value the user chose.
        if (!hasPref) {
            // if there is no intent set for showing,
            // store the default calendar intent
            intentUri = intent.toURI();
            if (!TextUtils.isEmpty(intentUri)) {
                mPreferences.edit()
                        .putString(mContext.getString(preferenceKey), intentUri).commit();
            }
        }

        // If the stored URI cannot be parsed, the exception is printed and the default calendar
        // intent is returned. Levels below 4 use Intent.getIntent instead of parseUri.
        try {
            if (Build.VERSION.SDK_INT >= 4) {
                intent = APIWrapper.parseUri(mPreferences.getString(mContext
                        .getString(preferenceKey), intentUri), 0);
            } else {
                intent = Intent.getIntent(mPreferences.getString(mContext
                        .getString(preferenceKey), intentUri));
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return intent;
    }

    public Intent getShowContactsIntent() {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.setData(Uri.parse("content://contacts/people/"));
        return i;
    }

    /**
     * Gets the most recent calendar application for the running Android Version.
     * @return an Intent to view the calendar application.
     */
    protected Intent getDefaultCalendarIntent() {
        // Branches run from the newest SDK level down, so the first level the device meets picks
        // the component. Below 8 the last branch applies.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= 16) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setComponent(new ComponentName("com.google.android.calendar",
                    "com.android.calendar.AllInOneActivity"));
        } else if (Build.VERSION.SDK_INT >= 14) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setComponent(new ComponentName("com.android.calendar",
                    "com.android.calendar.AllInOneActivity"));
        } else if (Build.VERSION.SDK_INT >= 11) {
            intent.setComponent(new ComponentName("com.google.android.calendar", ".AllInOneActivity"));
        } else if (Build.VERSION.SDK_INT >= 9) {
            intent.setComponent(new ComponentName("com.android.calendar", ".LaunchActivity"));
        } else if (Build.VERSION.SDK_INT >= 8) {
            intent.setComponent(new ComponentName("com.google.android.calendar", ".LaunchActivity"));
        } else {
            intent.setComponent(new ComponentName("com.android.calendar", ".LaunchActivity"));
        }

        return intent;
    }

    /**
     * Gets the Intent that will be used to add the event.
     * @return An intent, whose action is determined by user preferences. It either adds
     * an event, adds a task or picks from a list of providers.
     */
    public Intent getAddIntent(View anchor) {
        // The event starts at the next full hour and lasts mNewEventDuration minutes. A null
        // anchor gives a source rect at the screen center.
        long startTime = getNewEventStartTime();
        Intent intent = getAddIntent(startTime, getNewEventEndTime(startTime));
        intent.setSourceBounds(getRect(anchor));
        return intent;
    }

    public Intent getAddIntent(View anchor, long startTime, long endTime) {
        Intent intent = getAddIntent(startTime, endTime);
        intent.setSourceBounds(getRect(anchor));
        return intent;
    }

    public Intent getAddIntent() {
        long startTime = getNewEventStartTime();
        return getAddIntent(startTime, getNewEventEndTime(startTime));
    }

    public Intent getAddIntent(long startTime) {
        return getAddIntent(startTime, getNewEventEndTime(startTime));
    }

    /**
     * The add preference picks one of three: an event, the first task provider, or the chooser
     * including tasks. With the task choice and no task providers, an empty Intent comes back. The
     * event branch derives its end time from startTime and ignores endTime.
     */
    public Intent getAddIntent(long startTime, long endTime) {
        // get user preferences
        Intent addItemIntent = new Intent();

        if (addClickPreference.equals(mContext.getResources().getString(
                R.string.add_click_action_event))) {
            addItemIntent = getAddEventIntent(startTime);
        } else if (addClickPreference.equals(mContext.getResources().getString(
                R.string.add_click_action_task))) {
            if (taskClickProviders.size() > 0) {
                addItemIntent = getAddTaskIntent(taskClickProviders.get(0));
            }
        } else {
            addItemIntent = getAddItemList(true, startTime, endTime);
        }

        return addItemIntent;
    }

    /**
     * Gets a PendingIntent that starts the add action chosen in the current
     * user preferences as an activity.
     * 
     * @return a PendingIntent for the preferred add action.
     */
    public PendingIntent getAddPendingIntent() {
        // The request code is the instance's id (0 without one): the add intents of two
        // instances compare equal, and FLAG_UPDATE_CURRENT would give both the later one's extras.
        long startTime = getNewEventStartTime();
        return PendingIntent.getActivity(mContext, TextUtils.isEmpty(mInstanceId) ? 0
                : Integer.parseInt(mInstanceId), getAddIntent(startTime,
                getNewEventEndTime(startTime)), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Gets an Intent to add a calendar event.
     * @param startTime the start time of the new event.
     * @return an Intent to insert a new event in the calendar.
     */
    public Intent getAddEventIntent(long startTime) {
        // More than one calendar provider gives the chooser with calendars only. Exactly one gives
        // that provider's editor. None falls back to the generic event MIME type. Touchdown
        // intents carry no times.
        Intent intent;
        List<CalendarProvider> supportedCalendarProviders = PreferenceUtils
                .getCalendarProvidersFromPreferences(mContext);

        if (supportedCalendarProviders.size() > 1) {
            intent = getAddItemList(false, startTime, getNewEventEndTime(startTime));
        } else if (supportedCalendarProviders.size() == 1) {
            if (isTouchdown(supportedCalendarProviders.get(0))) {
                intent = new Intent("windroid.EDIT_EVENT");
            } else {
                intent = new Intent(Intent.ACTION_EDIT);
                intent.setType(supportedCalendarProviders.get(0).getMimeType());
                intent.putExtra("beginTime", startTime);
                intent.putExtra("endTime", getNewEventEndTime(startTime));
            }
        } else {
            intent = new Intent(Intent.ACTION_EDIT);
            intent.setType("vnd.android.cursor.item/event");
            intent.putExtra("beginTime", startTime);
            intent.putExtra("endTime", getNewEventEndTime(startTime));
        }

        return intent;
    }

    /**
     * Gets the Time, in milliseconds, of when a new event would start. It will
     * be the time aligned to the next highest hour.
     * 
     * @return the start time in milliseconds of a new event.
     */
    protected long getNewEventStartTime() {
        // Zeroing minute and second, then adding an hour, yields the next full hour. For example,
        // 14:37:12 gives 15:00:00, and exactly 14:00:00 also gives 15:00:00. At 23:10 the result
        // is 00:00 the next day, because toMillis normalizes hour 24.
        Time now = new Time();
        now.set(System.currentTimeMillis());
        // set it up so time starts over each hour
        now.second = 0;
        now.minute = 0;
        ++now.hour;

        return now.toMillis(true);
    }

    /**
     * Gets the endtime, in milliseconds, of a new event.
     * 
     * @param startTime the starting time of the new event
     * @return the end time of a new event starting at startTime
     */
    protected long getNewEventEndTime(long startTime) {
        // The long literals keep the product in long arithmetic. For example, the default 30
        // minutes adds 1,800,000 ms.
        return startTime + mNewEventDuration * 60L * 1000L;
    }

    /**
     * Gets an Intent to add a calendar event.
     * 
     * @return an Intent to insert a new event in the calendar, starting at
     *         the next full hour.
     */
    public Intent getAddEventIntent() {
        long startTime = getNewEventStartTime();
        return getAddEventIntent(startTime);
    }

    /**
     * The three Touchdown variants share one edit action that takes no start or end time.
     */
    private boolean isTouchdown(CalendarProvider provider) {
        return provider == CalendarProvider.TOUCHDOWN || provider == CalendarProvider.TOUCHDOWN_2
                || provider == CalendarProvider.TOUCHDOWN_TAB;
    }

    /**
     * Gets an add event intent for a specific click provider.
     * 
     * @param calendarClick the calendar click provider
     * @param startTime the start time of the new event
     * @return an Intent that can be used to add a new event using the click
     *         provider
     */
    public Intent getAddEventIntent(CalendarProvider calendarClick, long startTime) {
        Intent addEventIntent;

        if (isTouchdown(calendarClick)) {
            addEventIntent = new Intent("windroid.EDIT_EVENT");
        } else {
            addEventIntent = new Intent(Intent.ACTION_EDIT);
            addEventIntent.setType(calendarClick.getMimeType());
            addEventIntent.putExtra("beginTime", startTime);
            addEventIntent.putExtra("endTime", getNewEventEndTime(startTime));
        }

        return addEventIntent;
    }

    /**
     * Determines if there is a task provider for the click action.
     * @return true if there is a task provider for the instance.
     */
    public boolean hasTaskProvider() {
        return taskClickProviders.size() > 0;
    }

    /**
     * Checks the chosen calendar providers.
     * @return true if there is a calendar provider.
     */
    public boolean hasCalendars() {
        return PreferenceUtils.getCalendarProvidersFromPreferences(mContext).size() > 0;
    }

    /**
     * Gets the add task intent.
     * @return an intent that can be used to add a task.
     */
    public Intent getAddTaskIntent() {
        // Requires at least one task provider (see hasTaskProvider()); with none, get(0) throws
        // IndexOutOfBoundsException.
        return getAddTaskIntent(taskClickProviders.get(0));
    }

    /**
     * The row is passed flattened to a string, along with the instance id, which may be null.
     * FLAG_ACTIVITY_NO_HISTORY keeps the quick action screen off the back stack.
     */
    protected Intent getQuickActionIntent(DateRow row) {
        Intent intent;
        intent = new Intent(ACTION_QUICK_ACTION);
        intent.putExtra("com.evvefen.android.agenda.EXTRA_DATE_ROW", row.flattenToString());
        intent.putExtra("com.evvefen.android.preference.PREFERENCE_NAME", mInstanceId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        return intent;
    }

    /**
     * Gets the open intent for the DateRow click.
     * 
     * @param row the DateRow that is being clicked.
     * @param uri a string that represents a click action, or in most cases,
     *            simply the default intent when clicking a certain type of
     *            DateRow.
     * @return the Intent to use.
     */
    public Intent getRowClickIntent(DateRow row, String uri) {
        // The quick action applies only to events, tasks and contact rows. Other rows given that
        // uri fall through to dispatch by type.
        Intent intent;
        // user wants the quick action for events, tasks and contacts
    	if (uri.equals(ClickHelper.ACTION_QUICK_ACTION) && (row instanceof Event ||
                row instanceof Task || row instanceof AbstractContactData)) {
            intent = getQuickActionIntent(row);
        } else if (row.type == RowType.EVENT) {
            if (uri.equals(mContext.getString(R.string.event_click_action_calendar))) {
                intent = getShowIntent(R.string.pref_show_calendar_uri);
            } else {
                // Rows of type EVENT must be Event instances for this cast, and rows of type TASK
                // must be Task instances for the casts below.
                if (mEventClickOffset) { // user wants click offset time
                    intent = ((Event) row).getOnClickIntent(uri, true);
                } else {
                    intent = row.getOnClickIntent(uri);
                }
            }
        } else if (row.type == RowType.TASK) {
            if (uri.equals(mContext.getString(R.string.event_click_action_calendar))) { // this is the show Task app action
                intent = getShowIntent(R.string.pref_show_task_application_uri);
            } else if ((((Task)row).taskProvider == TaskProvider.ASTRID) && mPreferences
                    .getBoolean(mContext.getString(R.string.astrid_list_on_click_uri), false)) {
                // Only Astrid tasks with the list-on-click preference reach here; they open the
                // Astrid list instead of the single task.
                intent = AstridTask.getClickIntent();
            } else {
                intent = row.getOnClickIntent(uri);
            } 
        } else {
            intent = row.getOnClickIntent(uri); // get the click action for the row
        }
        return intent;
    }

    /**
     * Gets the Agenda click intent for row.
     * 
     * @param row the DateRow that is being clicked.
     * @return the Intent to use.
     * @see #getRowClickIntent(DateRow, String)
     */
    public Intent getRowClickIntent(DateRow row) {
        return getRowClickIntent(row, mClickAction);
    }

    /**
     * Creates the Intent list that allows a user to pick which item to add.
     * This is a call to the Uberbutton application to display the icons
     * asscotiated with the calendar providers in the ButtonRows.
     * 
     * @param choice if true, also show task extensions, else show only
     *            calendar extensions
     * @return the Intent asking for a list of add items.
     */
    public Intent getAddItemList(boolean choice, long startTime, long endTime) {
        // More than one row goes to the chooser, with the rows as a parcelable list. Exactly one
        // row has its intent used directly. At least one row is expected, since get(0) throws on
        // an empty list.
        Intent intent;

        ArrayList<ButtonRow> rows = getButtonRows(choice, startTime);

        if (rows.size() > 1) {
            intent = new Intent("com.fenrevel.UberButton");
            intent.putParcelableArrayListExtra("com.fenrevel.agenda.EXTRA_BUTTON_ARRAY", rows);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        } else {
            intent = rows.get(0).intent;
        }

        return intent;
    }

    /**
     * Creates the Intent list that allows a user to pick which item to add.
     * @param tasks true to support tasks, false to only support calendars.
     * @return an list with rows of data describing choices for adding events or
     *         tasks.
     */
    public ArrayList<ButtonRow> getButtonRows(boolean tasks) {
        long startTime = getNewEventStartTime();
        return getButtonRows(tasks, startTime);
    }

    /**
     * Gets the ButtonRows for supported providers
     * @param tasks true to include tasks
     * @param startTime the start time of the new event
     * @return and array list of ButtonRows.
     */
    public ArrayList<ButtonRow> getButtonRows(boolean tasks, long startTime) {
        // GOOGLE_8_PLUS and GOOGLE_14 are listed under the GOOGLE title. contains() compares with
        // ButtonRow.equals, so equal calendar rows are added once. Task rows are appended after
        // all calendar rows, without that check.
        ArrayList<ButtonRow> rows = new ArrayList<ButtonRow>();

        List<CalendarProvider> supportedCalendarProviders = PreferenceUtils
                .getCalendarProvidersFromPreferences(mContext.getApplicationContext());

        for (CalendarProvider calendarProvider : supportedCalendarProviders) {
            String title = calendarProvider.getTitle();

            if (calendarProvider == CalendarProvider.GOOGLE_8_PLUS) {
                title = CalendarProvider.GOOGLE.getTitle();
            }

            if (calendarProvider == CalendarProvider.GOOGLE_14) {
                title = CalendarProvider.GOOGLE.getTitle();
            }

            ButtonRow newRow = new ButtonRow(title, R.drawable.ic_menu_add,
                    getAddEventIntent(calendarProvider, startTime));

            if (!rows.contains(newRow)) {
                rows.add(newRow);
            }
        }

        if (tasks) {
            rows.addAll(getTaskButtonRows());
        }

        return rows;
    }

    /**
     * Gets the add task Intents for all supported task providers
     * @return a list of ButtonRows that provide an intent and title of each item.
     */
    protected List<ButtonRow> getTaskButtonRows() {
        List<ButtonRow> rows = new ArrayList<ButtonRow>();

        // Adds one row per task provider, in the order getCheckedTaskProviders returned them.
        for (TaskProvider taskProvider : taskClickProviders) {
            rows.add(new ButtonRow(getTaskRowTitle(taskProvider), R.drawable.ic_menu_add,
                    getAddTaskIntent(taskProvider)));
        }

        return rows;
    }

    /**
     * Gets the new task Intent for a task provider.
     * 
     * @param taskProvider the task provider to get an add intent for.
     * @return the new Intent or an empty Intent if one can't be found for
     *         taskProvider.
     */
    public Intent getAddTaskIntent(TaskProvider taskProvider) {
        // A null provider, SPRINGPAD, or an unmatched provider yields an Intent with no action and
        // only the new-task flag.
        Intent intent = new Intent();

        if (taskProvider != null) {
            switch (taskProvider) {
                case GOT_TO_DO:
                case GTO:
                case POCKET_INFORMANT:
                case ASTRID_3:
                case TASK_SYNC:
                case DTG_GTD: {
                    intent.setAction(android.content.Intent.ACTION_INSERT);
                    intent.setData(Uri.parse(taskProvider.getTaskUri()));
                    break;
                }
                case DUE_TODAY: {
                    intent = new Intent(Intent.ACTION_EDIT, Uri
                            .parse("content://com.lakeridge.DueToday/task"));
                    break;
                }
                case ULTIMATE_TODO:
                case ULTIMATE_TODO_TAB: {
                    intent = new Intent(Intent.ACTION_EDIT);
                    intent.setType("vnd.android.cursor.item/vnd.customsolutions.tasks");
                    break;
                }
                case ASTRID: {
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setType(taskProvider.getMimeType());
                    break;
                }
                case SSI_GTASK: {
                    intent.setAction(android.content.Intent.ACTION_INSERT);
                    intent.setData(Uri.parse(taskProvider.getProviderUri()));
                    intent.setComponent(new ComponentName(taskProvider.getPackageName(),
                            taskProvider.getEditClass()));
                    break;
                }
                case DATO_GTASK: {
                    intent.setAction(android.content.Intent.ACTION_INSERT);
                    intent.setDataAndType(ContentUris.withAppendedId(Uri.parse(taskProvider
                            .getProviderUri()), -1L), taskProvider.getMimeType());
                    break;
                }
                case SPRINGPAD:
                    break;
                case CALENGOO:
                    intent.setAction(CalengooTask.ACTION_EDIT);
                    break;
                case TOUCHDOWN:
                case TOUCHDOWN_2:
                case TOUCHDOWN_TAB:
                    intent.setAction("windroid.EDIT_TASK");
                    break;
                case TEAM_TASKS:
                    intent = new Intent("ch.teamtasks.tasks.CREATE_TASK");
                    break;
                case TEAM_TASKS_PAID:
                    intent = new Intent("ch.teamtasks.tasks.paid.CREATE_TASK");
                    break;
                case NOTEPAD:
                case NOTEPAD_DONATE: {
                    intent = new Intent(Intent.ACTION_INSERT);
                    intent.setType(taskProvider.getMimeType());
                    intent.setData(Uri.parse(taskProvider.getTaskUri()));
                    break;
                }
                default:
                    break;
            }
        }

        // setFlags replaces any earlier flags. FLAG_ACTIVITY_NEW_TASK is required when an activity
        // is started from a non-Activity context, such as the application context kept here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Helper function to get an Intent's title
     * @param taskProvider the targeted task provider.
     * @return a string that is the title of the given task provider.
     */
    protected String getTaskRowTitle(TaskProvider taskProvider) {
        String title;

        // A null provider makes this switch throw NullPointerException. ASTRID and ASTRID_3 share
        // one title, and unmatched providers get the generic tasks title.
        switch (taskProvider) {
            case ASTRID:
                title = mContext.getString(R.string.use_astrid_title);
                break;
            case DATO_GTASK:
                title = mContext.getString(R.string.use_dato_gtask_title);
                break;
            case SSI_GTASK:
                title = mContext.getString(R.string.use_ssi_gtask_title);
                break;
            case CALENGOO:
                title = mContext.getString(R.string.use_calengoo_title);
                break;
            case DUE_TODAY:
                title = mContext.getString(R.string.use_due_today_title);
                break;
            case TOUCHDOWN:
            case TOUCHDOWN_2:
            case TOUCHDOWN_TAB:
                title = mContext.getString(R.string.use_touchdown_tasks_title);
                break;
            case SPRINGPAD:
                title = mContext.getString(R.string.use_springpad_title);
                break;
            case ULTIMATE_TODO:
            case ULTIMATE_TODO_TAB:
                title = mContext.getString(R.string.use_ultimate_todo_title);
                break;
            case GOT_TO_DO:
                title = mContext.getString(R.string.use_got_to_do_title);
                break;
            case GTO:
                title = mContext.getString(R.string.use_gto_title);
                break;
            case POCKET_INFORMANT:
                title = mContext.getString(R.string.use_pocket_informant_title);
                break;
            case ASTRID_3:
                title = mContext.getString(R.string.use_astrid_title);
                break;
            case TASK_SYNC:
                title = mContext.getString(R.string.use_task_sync_title);
                break;
            case DTG_GTD:
                title = mContext.getString(R.string.use_dtggtd_title);
                break;
            default:
                title = mContext.getString(R.string.tasks_title);
                break;
        }

        return title;
    }
}
