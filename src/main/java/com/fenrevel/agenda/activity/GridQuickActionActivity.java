/*
 * Shows a quick action popup when a grid-layout agenda widget cell is tapped. The launch intent
 * carries the widget's preference name, a begin time, an optional list of date rows and a julian
 * day. The preference name is parsed as the widget id. That id selects the preferences used by the
 * click helper and the time formatter. prepareQuickAction builds the items and one shared click
 * listener, and the popup only appears once the window is attached. Each action starts an intent
 * taken from the click helper.
 */
package com.fenrevel.agenda.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.Toast;

import com.evvefen.android.agenda.R;
import com.evvefen.android.agenda.util.MoreDateUtils;
import com.evvefen.android.commons.activity.AbstractQuickActionActivity;
import com.evvefen.android.commons.quickaction.ActionItem;
import com.evvefen.android.commons.quickaction.QuickAction;
import com.evvefen.android.domain.DateRow;
import com.fenrevel.agenda.layout.format.SimpleEventFormatter;
import com.fenrevel.agenda.layout.util.AgendaWidgetClickHelper;
import com.fenrevel.agenda.util.AWPreferenceUtils;

import java.util.ArrayList;

/**
 * This activity contains a quick action bar that manifests when a grid layout agenda widget is
 * clicked.
 */
public class GridQuickActionActivity extends AbstractQuickActionActivity {

    private static final String TAG = GridQuickActionActivity.class.getSimpleName();

    /**
     * Action ids let onItemClick tell the items apart, so each must differ. ROW_CLICK is shared by
     * every event row, and the row itself is recovered from the item's extras.
     */
    private static final int ADD_EVENT = 1;
    private static final int OPEN_EVENTS = 2;
    private static final int ROW_CLICK = 5;
    private static final int ADD_TASK = 3;
    private static final int OPEN_TASKS = 4;
    /**
     * Bundle key under which each row item carries its DateRow, so the click listener can recover
     * the row.
     */
    private static final String EXTRA_ROW = "row";

    String mPreferencesName;
    int mAppWidgetId;

    /**
     * Begin time from the launch extras, passed to the add-event intent; it stays 0 when there are
     * no extras.
     */
    private long mStartTime;

    // database rows for the widget
    ArrayList<DateRow> mRows;

    // used to format the event times
    SimpleEventFormatter mWidgetFormatter;

    // julian day of the grid cell
    int mDay;

    /**
     * Built in initQuickAction from this widget's preferences. It supplies every intent the popup
     * starts and decides whether the task items appear.
     */
    AgendaWidgetClickHelper mClickHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initQuickAction();

    }

    /**
     * Must run before prepareQuickAction, which reads mRows, mAppWidgetId and mClickHelper as set
     * here.
     */
    private void initQuickAction() {
        Intent launchIntent = getIntent();
        Bundle extras = launchIntent.getExtras();

        if (extras != null) {
            mPreferencesName = extras
                    .getString("com.evvefen.android.preference.PREFERENCE_NAME");
            mStartTime = extras.getLong("beginTime");
            mRows = extras.getParcelableArrayList("com.evvefen.android.agenda.DATEROWS");
            mDay = extras.getInt("com.evvefen.android.agenda.EXTRA_DAY");
        }

        // A missing or non-numeric preference name makes Integer.parseInt throw
        // NumberFormatException, including for null. mAppWidgetId then keeps 0, and the
        // preferences for id 0 are fetched.
        try {
            mAppWidgetId = Integer.parseInt(mPreferencesName);
        } catch (NumberFormatException e) {

        }
        SharedPreferences preferences = AWPreferenceUtils.fetchPreferences(getApplicationContext(), mAppWidgetId);
        mClickHelper = new AgendaWidgetClickHelper(getApplicationContext(), preferences, mAppWidgetId);

        prepareQuickAction();

    }

    private ActionItem getOpenQAItem() {
        ActionItem open = new ActionItem();
        open.setOrientation(0);
        open.setIcon(getResources().getDrawable(R.drawable.ic_menu_agenda));
        return open;
    }

    private ActionItem getOpenCalendarItem() {
        // Icon buttons use orientation 0, while the heading and row items use 1.
        ActionItem open = new ActionItem();
        open.setOrientation(0);
        open.setIcon(getResources().getDrawable(R.drawable.ic_menu_my_calendar));
        open.setActionId(OPEN_EVENTS);
        return open;
    }

    private ActionItem getOpenTaskItem() {
        ActionItem open = new ActionItem();
        open.setOrientation(0);
        open.setIcon(getResources().getDrawable(R.drawable.ic_menu_my_calendar));
        open.setActionId(OPEN_TASKS);
        return open;
    }

    private ActionItem getAddEventItem() {
        ActionItem add = new ActionItem();
        add.setOrientation(0);
        add.setIcon(getResources().getDrawable(R.drawable.ic_menu_add));
        add.setActionId(ADD_EVENT);
        return add;
    }

    private ActionItem getAddTaskItem() {
        ActionItem add = new ActionItem();
        add.setOrientation(0);
        add.setIcon(getResources().getDrawable(R.drawable.ic_menu_add));
        add.setActionId(ADD_TASK);
        return add;
    }

    /**
     * Appends an optional bold date heading, then one text item per DateRow. It needs
     * mWidgetFormatter, which prepareQuickAction creates only when mRows is non-null.
     */
    private void addRows(QuickAction quickAction) {

        int formatFlags = DateUtils.FORMAT_SHOW_TIME;

        // Clock style follows the widget formatter. For example, with m24HourTime true the flags
        // become FORMAT_SHOW_TIME | FORMAT_24HOUR.
        formatFlags = formatFlags
                | (mWidgetFormatter.m24HourTime ? DateUtils.FORMAT_24HOUR
                        : DateUtils.FORMAT_12HOUR);

        // only add the date heading on the grid view
        if (mDay > 0) {
            // setJulianDay moves the Time to the start of that day, and toMillis gives the instant
            // that DateFormat formats.
            Time t = new Time();
            t.setJulianDay(mDay);
            long dayInMillis = t.toMillis(false);
            ActionItem heading = new ActionItem();
            heading.setOrientation(1);
            SpannableStringBuilder result = new SpannableStringBuilder();
            // Weekday name and two-digit day of month, followed by whatever suffix MoreDateUtils
            // returns for monthDay.
            result.append(DateFormat.format("EEEE dd", dayInMillis)
                    + MoreDateUtils.getDayOfMonthSuffix(t.monthDay));
            result.setSpan(new StyleSpan(Typeface.BOLD), 0, result.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Html.toHtml wraps the bold text in a paragraph tag whose form varies with text
            // direction and quoting. Every variant is removed so only the inline bold markup
            // reaches the title.
            heading.setTitle(Html.toHtml(result).replace("<p>", "").replace("</p>", "")
                    .replace("<p dir=ltr>", "").replace("<p dir=rtl>", "")
                    .replace("<p dir=\"ltr\">", "").replace("<p dir=\"rtl\">", ""));
            // Tapping the heading takes the same path as the open-calendar button.
            heading.setActionId(OPEN_EVENTS);
            quickAction.addActionItem(heading);
        }
        // put rows into actionitem
        for (DateRow row : mRows) {
            // Time.set(millis) fills the fields in the default time zone, and that zone id is
            // passed to the formatter below.
            Time t = new Time();
            t.set(row.date);

            ActionItem item = new ActionItem();
            item.setOrientation(1);

            StringBuilder description = new StringBuilder();
            // Rows whose date counts as midnight for MoreDateUtils show only their description.
            // Other rows become the formatted time, then ": ", then the description.
            if (!MoreDateUtils.isMidnight(row.date)) {
                description.append(mWidgetFormatter.formatDateRangeWithDateUtils(row.date,
                        row.date, false, formatFlags, t.timezone, true, true));
                Log.d(TAG, "time:" + description + " date:" + row.date);
                // The separator is added only if formatting produced text, so an empty time leaves
                // no leading ": ".
                if (description.length() > 0) {
                    description.append(": ");
                }
            }

            description.append(row.description);

            item.setTitle(description.toString());
            item.setActionId(ROW_CLICK);
            // add extras so the event can be handled in onItemClick Listener
            Bundle b = new Bundle();
            // The row travels with its item, so onItemClick reads it from the item's extras. It
            // does not map pos back into mRows, whose indices are offset by the button and heading
            // items.
            b.putParcelable(EXTRA_ROW, row);
            item.setExtras(b);
            quickAction.addActionItem(item);
        }
    }

    /**
     * Builds the popup in a fixed order. First come the add-event and open-calendar buttons, then
     * the task buttons (only when the click helper reports a task provider), then the heading and
     * rows.
     */
    private void prepareQuickAction() {
        // if dateRows == null, there are no rows in the database to be shown
        QuickAction quickAction;
        if (mRows != null) {
            // get formatter for the row times
            mWidgetFormatter = new SimpleEventFormatter(this, mAppWidgetId);
            // The second constructor argument is 2 when rows are present and 0 otherwise.
            // mWidgetFormatter is created here because addRows needs it.
            quickAction = new QuickAction(this, 2);
        } else {
            quickAction = new QuickAction(this, 0);
        }

        quickAction.addActionItem(getAddEventItem());
        quickAction.addActionItem(getOpenCalendarItem());

        if (mClickHelper.hasTaskProvider()) {
            quickAction.addActionItem(getAddTaskItem());
            quickAction.addActionItem(getOpenTaskItem());
        }

        if (mRows != null) {
            addRows(quickAction);
        }

        // Every branch except ROW_CLICK finishes this activity after starting its intent. The two
        // add actions pass the click location as the source bounds.
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {

                if (actionId == ADD_EVENT) {
                    Intent intent = mClickHelper.getAddEventIntent(mStartTime);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setSourceBounds(getClickLocation());
                    startActivity(intent);
                    finish();
                } else if (actionId == ADD_TASK) {
                    Intent intent = mClickHelper.getAddTaskIntent();
                    intent.setSourceBounds(getClickLocation());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } else if (actionId == OPEN_TASKS) {
                    // The task branch shows different messages for a missing activity and a
                    // refused permission; the calendar branch below uses one message for both.
                    Intent intent = mClickHelper.getShowIntent(R.string.pref_show_task_application_uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException x) {
                        Toast.makeText(GridQuickActionActivity.this, R.string.cannot_open_task_activity, Toast.LENGTH_SHORT).show();
                    } catch (SecurityException x) {
                        Toast.makeText(GridQuickActionActivity.this, R.string.cannot_open_activity, Toast.LENGTH_SHORT).show();
                    }
                    finish();
                } else if (actionId == OPEN_EVENTS) {
                    Intent intent = mClickHelper.getShowIntent(R.string.pref_show_calendar_uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException | SecurityException x) {
                        Toast.makeText(GridQuickActionActivity.this, R.string.cannot_open_activity, Toast.LENGTH_SHORT).show();
                    }
                    finish();
                } else if (actionId == ROW_CLICK) {
                    ActionItem item = source.getActionItem(pos);
                    Bundle extras = item.getExtras();
                    // Skips items that carry no row bundle, so only items built in addRows start a
                    // row intent.
                    if (extras != null && extras.containsKey(EXTRA_ROW)) {
                        DateRow row = extras.getParcelable(EXTRA_ROW);
                        startActivity(mClickHelper.getRowClickIntent(row, Intent.ACTION_VIEW));
                    }
                }
            }
        });

        setQuickAction(quickAction);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The popup is shown here rather than in onCreate because it is anchored to R.id.window,
        // which needs the activity window to be attached. getQuickAction is null if setQuickAction
        // was never reached.
        if (getQuickAction() != null) {
            getQuickAction().show(findViewById(R.id.window), getClickLocation());
        }

    }

}
