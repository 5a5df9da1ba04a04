/*
 * Checks, under Robolectric, that each task app the widget supports is read into agenda rows. For
 * each app it registers a DeviceProvider at the app's authority, inserts open tasks laid out in
 * that app's own columns, and compares what the app's TaskProviderService returns. addTask tells
 * the provider its column set through a "columns" call before inserting. choose writes the app's
 * key into the settings stored under -9, which widgetRows then reads through RowLoader for widget
 * 5. Further tests cover tag and folder filters, the colour override, click intents, completing a
 * task through its broadcast, and a placed widget that lists tasks among events.
 */
package com.evvefen.android.provider.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.evvefen.android.agenda.RowLoader;
import com.evvefen.android.agenda.model.RowFilter;
import com.evvefen.android.agenda.model.SortFlags;
import com.evvefen.android.domain.DateRow;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.evvefen.android.provider.service.TaskProviderService;
import com.evvefen.android.provider.task.impl.NotePadTask;
import com.evvefen.android.provider.task.impl.TeamTasksTask;
import com.evvefen.android.provider.task.service.impl.TouchdownTaskProviderService;
import com.fenrevel.agenda.widget.AgendaWidget_4_2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import standin.DeviceProvider;
import standin.Launcher;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class TaskAppsTest {
    /**
     * Milliseconds in one day; dividing the current time by it and multiplying back truncates to a
     * UTC midnight, as the tests below do.
     */
    private static final long DAY = 86400000L;
    /**
     * Per-widget settings that tests write under this id are the ones widgetRows reads.
     */
    private static final int WIDGET_ID = 5;
    /** DTG GTD is read without a projection: its provider's own column order, after _id. */
    private static final String[] DTG_GTD_COLUMNS = { "name", "due", "priority", "priority_color", "folder_id",
            "parent_id", "level", "importance", "importance_color", "tag_id", "note" };

    private Context context;

    @Before
    public void setUp() {
        // A fresh application context per test; the calendar provider is set up before any task
        // provider is registered.
        context = RuntimeEnvironment.getApplication();
        Phone.setUpCalendarProvider();
    }

    /**
     * The columns of an open task of the app: its title, its due date, then column and value
     * pairs that mark it open.
     */
    private static Object[] taskColumns(TaskProvider app) {
        // Entries after the first two come in pairs of column name and Integer value, because
        // addTask casts every such value to Integer; a text value here would throw
        // ClassCastException. Only apps with a case here can be passed to addTask, since for the
        // others the switch answers null. Team Tasks' list_id 3 is the list that
        // completingATeamTasksTaskMarksItsRowDone later chooses.
        switch (app) {
        case ASTRID: case ASTRID_3: case GOT_TO_DO: return new Object[] { "name", "preferredDueDate" };
        case SSI_GTASK: case NOTEPAD: case NOTEPAD_DONATE: return new Object[] { "title", "due" };
        case DATO_GTASK: return new Object[] { "TITLE", "DUEDATE", "COMPLETED", 0 };
        case TOUCHDOWN: case TOUCHDOWN_2: case TOUCHDOWN_TAB: return new Object[] { "name", "preferred_due_date" };
        case GTO: return new Object[] { "name", "task_date", "completed", 0 };
        case CALENGOO: return new Object[] { "title", "dueDate", "completed", 0 };
        case DUE_TODAY: return new Object[] { "name", "due_date_and_time" };
        case POCKET_INFORMANT: return new Object[] { "subject", "date_end", "status", 0 };
        case ULTIMATE_TODO: case ULTIMATE_TODO_TAB: return new Object[] { "title", "due_date", "completed", 0 };
        case TASK_SYNC: return new Object[] { "Subject", "DueDate" };
        case TEAM_TASKS: case TEAM_TASKS_PAID: return new Object[] { "title", "due_date", "is_completed", 0, "list_id", 3 };
        case DTG_GTD: return new Object[] { "name", "due" };
        default: return null;
        }
    }

    /**
     * Puts an open task into the app's stand-in provider, which has the columns of the app's
     * projection, with further column and value pairs (a number or text). Ultimate To-Do lists
     * its tasks under its task URI, the others under their provider URI.
     */
    private Uri addTask(TaskProvider app, String title, long due, Object... more) {
        // For Ultimate To-Do both the column call and the insert go to getTaskUri, so the URI
        // returned to callers is also the one to query back.
        boolean ultimate = app == TaskProvider.ULTIMATE_TODO || app == TaskProvider.ULTIMATE_TODO_TAB;
        Uri uri = Uri.parse(ultimate ? app.getTaskUri() : app.getProviderUri());
        Bundle columns = new Bundle();
        // A null projection falls back to DTG_GTD_COLUMNS, so the provider still learns which
        // columns to hold.
        columns.putStringArray("columns", app.getProjection() == null ? DTG_GTD_COLUMNS : app.getProjection());
        // The call has to come before the insert so the row is laid out in these columns; the URI
        // string goes as its argument.
        context.getContentResolver().call(uri, "columns", uri.toString(), columns);
        Object[] c = taskColumns(app);
        ContentValues values = new ContentValues();
        values.put((String) c[0], title);
        values.put((String) c[1], due);
        // Steps in twos over the name and value pairs from taskColumns; for DATO_GTASK this sets
        // COMPLETED to 0.
        for (int i = 2; i < c.length; i += 2)
            values.put((String) c[i], (Integer) c[i + 1]);
        // The caller's extras are stored as text through toString, so folder_id 4 becomes "4" and
        // a colour int its decimal string; an odd-length array throws
        // ArrayIndexOutOfBoundsException on more[i + 1].
        for (int i = 0; i < more.length; i += 2)
            values.put((String) more[i], more[i + 1].toString());
        context.getContentResolver().insert(uri, values);
        return uri;
    }

    /** The app alone is chosen in the settings that all widgets share. */
    private void choose(TaskProvider app) {
        // clear() runs for each matching key, so every earlier shared setting, tag keys included,
        // is wiped; tests therefore write a tag key only after calling choose.
        for (Map.Entry<String, TaskProvider> entry : TaskProviderUtils.getTaskProviderMap().entrySet()) {
            if (entry.getValue() == app)
                SharedPreferencesManager.preferences(context, -9).edit().clear().putBoolean(entry.getKey(), true).commit();
        }
    }

    /**
     * Loads rows for widget 5 with both events and tasks enabled and no sort flags; 20 and null
     * are passed as they stand.
     */
    private List<DateRow> widgetRows() {
        return new RowLoader(context, SharedPreferencesManager.preferences(context, WIDGET_ID), WIDGET_ID).getRows(20,
                null, EnumSet.of(RowFilter.SHOW_EVENTS, RowFilter.SHOW_TASKS), EnumSet.noneOf(SortFlags.class));
    }

    /**
     * Every app the factory maps, as RowLoader asks it for the tasks of all its lists.
     */
    @Test
    public void everyTaskAppsOpenTasksComeBackAsItsTasks() {
        // Example: at 10:00 UTC on day n this gives midnight UTC at the start of day n+1.
        long dateOnly = (System.currentTimeMillis() / DAY + 1) * DAY; // UTC midnight: a due day without a time
        // Worked: dateOnly + 86,400,000 + 36,000,000 + 30,000 ms, which is day n+2 at 10:00:30
        // UTC.
        long timed = dateOnly + DAY + 10 * 3600000L + 30000L; // Astrid marks a due time by its seconds
        // Counts the apps the factory gives a service for; the total is checked once the loop
        // ends.
        int served = 0;
        for (TaskProvider app : TaskProvider.values()) {
            TaskProviderService service = TaskProviderServiceFactory.getTaskProviderService(context,
                    SharedPreferencesManager.preferences(context, WIDGET_ID), app);
            // Apps without a service are skipped and not counted.
            if (service == null)
                continue;
            served++;
            // Only the paid Team Tasks edition needs its package installed through the
            // PackageManager shadow before it is read.
            if (app == TaskProvider.TEAM_TASKS_PAID) {
                PackageInfo paid = new PackageInfo(); // the service reads the paid app's provider when it is installed
                paid.packageName = app.getPackageName();
                paid.applicationInfo = new ApplicationInfo();
                paid.applicationInfo.packageName = app.getPackageName();
                shadowOf(context.getPackageManager()).installPackage(paid);
            }
            // Registered before addTask, whose call and insert need a provider at this authority.
            Robolectric.setupContentProvider(DeviceProvider.class, Uri.parse(app.getProviderUri()).getAuthority());
            addTask(app, "Soon", dateOnly);
            addTask(app, "Later", timed);
            // Set before getTasks, which reads it, so the expected count depends only on the two
            // dated inserts.
            service.setNoDateTasks(false);

            // Rows have to come back in due order: "Soon" (date only) before "Later" (timed).
            List<DateRow> rows = service.getTasks(null);

            // Astrid 3 shares Astrid's tasks; Notepad's donate build is told apart by its package
            TaskProvider expected = app == TaskProvider.ASTRID_3 ? TaskProvider.ASTRID
                    : app == TaskProvider.NOTEPAD_DONATE ? TaskProvider.NOTEPAD : app;
            // The app's name is the assertion message, so a failure names the app that broke.
            assertEquals(app.toString(), 2, rows.size());
            assertEquals(app.toString(), "Soon", rows.get(0).description);
            // Dates are compared exactly, so the service must hand back both the midnight value
            // and the timed value unchanged.
            assertEquals(app.toString(), dateOnly, rows.get(0).date);
            assertEquals(app.toString(), "Later", rows.get(1).description);
            assertEquals(app.toString(), timed, rows.get(1).date);
            for (DateRow row : rows)
                assertEquals(app.toString(), expected, ((Task) row).taskProvider);
        }
        // Ties the test to the number of apps the factory serves; adding or dropping one changes
        // this 20.
        assertEquals(20, served);
    }

    /**
     * The chosen lists of an app keep their tasks: Pocket Informant's untagged tasks under "No
     * tag", alone or with a category; DTG GTD's in the chosen folder take the widget's task colour
     * when it overrides the apps' colours; Touchdown's rows that bring their uid.
     */
    @Test
    public void chosenListsKeepTheirTasksInTheWidgetsTaskColour() {
        long tomorrow = (System.currentTimeMillis() / DAY + 1) * DAY;
        // Written as the tag value below, this localized label selects tasks that have no
        // category.
        String noTag = context.getString(R.string.no_tag);
        Robolectric.setupContentProvider(DeviceProvider.class, "net.webis.pocketinformant.provider.database");
        addTask(TaskProvider.POCKET_INFORMANT, "Untagged", tomorrow);
        // Only this task carries the category "Work", through its "categories" column.
        addTask(TaskProvider.POCKET_INFORMANT, "Filed", tomorrow + DAY, "categories", "Work");
        ContentValues category = new ContentValues();
        // Id 7 is the value the tag preference names below.
        category.put("_id", 7);
        category.put("category_id", 7);
        category.put("name", "Work");
        context.getContentResolver().insert(Uri.parse(TaskProvider.POCKET_INFORMANT.getTagUri()), category);
        choose(TaskProvider.POCKET_INFORMANT);
        String key = TaskProviderUtils.getTaskTagPreferenceKey(TaskProvider.POCKET_INFORMANT);
        // Written after choose, whose clear() would otherwise remove it.
        SharedPreferencesManager.preferences(context, -9).edit().putString(key, noTag).commit();
        List<DateRow> rows = widgetRows();
        // Only "Untagged" passes the no-tag filter; "Filed", in category Work, is left out.
        assertEquals(rows.toString(), 1, rows.size());
        assertEquals("Untagged", rows.get(0).description);
        // Values are joined with ";": 7 adds category Work to no tag, so both tasks now pass.
        SharedPreferencesManager.preferences(context, -9).edit().putString(key, "7;" + noTag).commit();
        assertEquals(2, widgetRows().size());

        Robolectric.setupContentProvider(DeviceProvider.class, "dgt.gtd.plugin.pure.dataprovider");
        // folder_id 4 matches the folder chosen below; priority_color gives the row a colour of
        // its own for the override to replace.
        addTask(TaskProvider.DTG_GTD, "Call Ann", tomorrow, "folder_id", 4, "priority_color", 0xFF00FF00);
        choose(TaskProvider.DTG_GTD);
        SharedPreferencesManager.preferences(context, -9).edit()
                .putString(TaskProviderUtils.getTaskTagPreferenceKey(TaskProvider.DTG_GTD), "4").commit();
        // With always_override_task_colors on widget 5, ssi_gtask_colour becomes the row colour
        // whatever the app's column holds.
        SharedPreferencesManager.preferences(context, WIDGET_ID).edit().putBoolean("always_override_task_colors", true)
                .putInt("ssi_gtask_colour", 0xFF3F51B5).commit();
        rows = widgetRows();
        assertEquals(1, rows.size());
        assertEquals(0xFF3F51B5, rows.get(0).color);

        Robolectric.setupContentProvider(DeviceProvider.class, "com.nitrodesk.dataproviders.TouchDownExt");
        // The Touchdown task is filed under list "Work" through tags_id and carries a task_uid.
        Uri uri = addTask(TaskProvider.TOUCHDOWN, "Reply", tomorrow, "tags_id", "Work", "task_uid", "AB12");
        // The query asks for identifier and task_uid beside the display columns, the form that
        // getTasksFromList reads.
        String[] columns = { "name", "importance_color", "preferred_due_date", "identifier", "tags_id", "task_uid" };
        Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null);
        // Called directly with "Work" as the only chosen list, so the row must be kept by its
        // tags_id.
        rows = new TouchdownTaskProviderService(context).getTasksFromList(cursor, new String[] { "Work" });
        cursor.close();
        assertEquals(1, rows.size());
        assertEquals("Reply", rows.get(0).description);
    }

    /**
     * The intents that open a task app's list or a note: each Team Tasks edition its own list, a
     * note of Notepad by its URI and type.
     */
    @Test
    public void taskAppIntentsOpenTheirOwnAppAndNote() {
        // false and true pick the free and paid editions, each with its own list action.
        assertEquals("ch.teamtasks.tasks.VIEW_TASK_LIST", TeamTasksTask.getClickIntent(false).getAction());
        assertEquals("ch.teamtasks.tasks.paid.VIEW_TASK_LIST", TeamTasksTask.getClickIntent(true).getAction());
        // 5 becomes the task id at the end of the note URI; 2 does not appear in the asserted
        // data.
        Intent edit = NotePadTask.getClickIntent(5, 2);
        assertEquals("content://com.nononsenseapps.NotePad/task/5", String.valueOf(edit.getData()));
        assertEquals("vnd.android.cursor.item/vnd.nononsenseapps.note", edit.getType());
    }

    @Test
    public void completingATeamTasksTaskMarksItsRowDone() {
        // The task gets list_id 3 through taskColumns, the list chosen below.
        Robolectric.setupContentProvider(DeviceProvider.class, "ch.teamtasks.tasks.provider");
        Uri uri = addTask(TaskProvider.TEAM_TASKS, "Send report", (System.currentTimeMillis() / DAY + 1) * DAY);
        choose(TaskProvider.TEAM_TASKS);
        SharedPreferencesManager.preferences(context, -9).edit() // its list, 3, is the one chosen
                .putString(TaskProviderUtils.getTaskTagPreferenceKey(TaskProvider.TEAM_TASKS), "3").commit();
        // Cast to Task, which getCompleteIntent and isCompletable need.
        Task task = (Task) widgetRows().get(0);
        assertTrue(task.isCompletable());

        // The complete intent goes out as a broadcast; idling the main looper lets its receiver
        // run before the query.
        context.sendBroadcast(task.getCompleteIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // Queries by the task's id at the same URI that addTask wrote to.
        Cursor cursor = context.getContentResolver().query(uri, new String[] { "is_completed" }, "_id = ?",
                new String[] { String.valueOf(task.id) }, null);
        assertTrue(cursor.moveToFirst());
        // is_completed has gone from the 0 that addTask wrote to 1.
        assertEquals(1, cursor.getInt(0));
        cursor.close();
        // A completed task is no longer open, so the widget now has no rows at all.
        assertEquals(0, widgetRows().size());
    }

    @Test
    public void placedWidgetShowsTheChosenAppsTasksAmongItsEvents() throws Exception {
        Phone.chooseCalendar("Work");
        long tomorrow = (System.currentTimeMillis() / DAY + 1) * DAY;
        // The event is tomorrow at noon UTC.
        Phone.addEvent("Dentist", tomorrow + 12 * 3600000L);
        Robolectric.setupContentProvider(DeviceProvider.class, "com.tinjasoft.tasks.taskprovider");
        // Due two days after the event, so the task sorts to the last line.
        addTask(TaskProvider.GTO, "Buy milk", tomorrow + 2 * DAY);
        choose(TaskProvider.GTO);

        Launcher launcher = new Launcher();
        int id = launcher.place(AgendaWidget_4_2.class);
        List<String> lines = Launcher.lines(launcher.show(id, 320, 200));
        assertTrue(lines.toString(), lines.get(2).endsWith("Dentist"));
        assertEquals(lines.toString(), "Buy milk", lines.get(lines.size() - 1));
    }
}
