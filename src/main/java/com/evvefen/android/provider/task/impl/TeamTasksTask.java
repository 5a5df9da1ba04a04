/*
 * A task from the TeamTasks provider that carries a list id, indent, notes and a completion flag.
 * Day tests work on UTC days and ignore the locale Time they are passed. isBeforeDay uses
 * Time.getJulianDay with a zero offset, and isOnDay divides the millis by the day length. Click
 * intents choose the free or paid TeamTasks action by provider. The complete intent carries the
 * flattened row and the id. Parceling adds listId, indent, notes and the flag after the base
 * fields, and the Parcel constructor reads them back in that order.
 */
package com.evvefen.android.provider.task.impl;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.task.Task;
import com.evvefen.android.provider.task.TaskProvider;

public class TeamTasksTask extends Task implements Parcelable {
    public int listId;
    public int indent;
    public String notes;
    public boolean isCompleted;
    public static final int LIST_ID = 4;

    public TeamTasksTask(String description, int color, long date, int id, int listId, String notes, boolean isCompleted, int indent, TaskProvider taskProvider) {
        super(description, color, date, id, taskProvider);
        this.listId = listId;
        this.isCompleted = isCompleted;
        this.indent = indent;
        this.notes = notes;
    }

    @Override
    public boolean isBeforeDay(int julianDay, Time localeTime) {
        // A GMT offset of 0 makes this a UTC day number, and localeTime is not used. The result is
        // true only when the requested day comes strictly after the task's day.
        int taskDay = Time.getJulianDay(date, 0);
        if (julianDay > taskDay) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isOnDay(int julianDay, Time localeTime) {
        // days since the epoch, shifted to the Julian day number of 1970-01-01
        long timeOffset = 0;
        // Integer division truncates toward zero. For example, date 86400000 gives jd 1, so
        // taskDay is EPOCH_JULIAN_DAY + 1. A date of -1 ms gives jd 0, which is the epoch day
        // itself.
        long jd = (date + timeOffset) / DateUtils.DAY_IN_MILLIS;
        int taskDay = (int) jd + Time.EPOCH_JULIAN_DAY;

        if (julianDay == taskDay) {
            return true;
        }
        return false;
    }


    @Override
    public boolean isCompletable() {
        return true;
    }

    @Override
    public Intent getCompleteIntent() {
        // The id extra is put as an int here, unlike the long id used in getOnClickIntent.
        Intent completeIntent = new Intent("com.evvefen.android.agenda.ACTION_COMPLETE_TASK");
        completeIntent.putExtra("com.evvefen.android.agenda.EXTRA_DATE_ROW", flattenToString());
        completeIntent.putExtra("com.evvefen.android.agenda.EXTRA_DATE_ROW_ID", id);
        return completeIntent;
    }


    /**
     * The ACTION_VIEW passed to the constructor is replaced by the provider's getMimeData string,
     * picked by the paid flag.
     */
    public static Intent getClickIntent(boolean paid) {
        Intent showTasksIntent = new Intent(Intent.ACTION_VIEW);
        if (paid) {
            showTasksIntent.setAction(TaskProvider.TEAM_TASKS_PAID.getMimeData());
        } else {
            showTasksIntent.setAction(TaskProvider.TEAM_TASKS.getMimeData());
        }
        showTasksIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return showTasksIntent;
    }

    @Override
    public boolean hasDeadline() {
        // A zero or negative date means no deadline.
        if (date <= 0) {
            return false;
        }
        return true;
    }

    @Override
    public Intent getOnClickIntent(String action) {
        Intent showTasksIntent = new Intent();
        showTasksIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Any provider other than TEAM_TASKS, including the paid one, gets the paid edit action.
        if (taskProvider == TaskProvider.TEAM_TASKS) {
            showTasksIntent.setAction("ch.teamtasks.tasks.EDIT_TASK");
        } else {
            showTasksIntent.setAction("ch.teamtasks.tasks.paid.EDIT_TASK");
        }
        showTasksIntent.putExtra("ch.teamtasks.tasks.arguments.externalTaskId", (long) id);
        return showTasksIntent;
    }

    @Override
    public boolean getAllDay() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(listId);
        out.writeInt(indent);
        out.writeString(notes);
        // The flag is written as a one-element array, and the reading side fills a one-element
        // array, so both sides must keep length one.
        out.writeBooleanArray(new boolean[]{isCompleted});
    }

    /**
     * The raw Creator is assigned to Creator<DateRow>, which is why unchecked warnings are
     * suppressed.
     */
    @SuppressWarnings("unchecked")
    public static final Creator<DateRow> CREATOR = new Creator() {
        public TeamTasksTask createFromParcel(Parcel in) {
            return new TeamTasksTask(in);
        }

        public TeamTasksTask[] newArray(int size) {
            return new TeamTasksTask[size];
        }
    };

    protected TeamTasksTask(Parcel in) {
        super(in);
        listId = in.readInt();
        indent = in.readInt();
        notes = in.readString();
        // Only the array's length matters here, because readBooleanArray overwrites its element.
        boolean[] completedArray = {isCompleted};
        in.readBooleanArray(completedArray);
        isCompleted = completedArray[0];
    }

    @Override
    public String flattenToString() {
        // Only listId is added, so indent, notes and the completion flag are not part of the
        // flattened string.
        return super.flattenToString() + "," + listId;
    }
}
