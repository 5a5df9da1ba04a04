/*
 * A task that comes from the NotePad provider and carries a list id and note text on top of the
 * base Task fields. It builds the intent that opens the note, using the provider's task URI with
 * the row id appended and its MIME type. It also builds the intent that marks the note complete,
 * keyed by id. Parceling writes the base fields, then listId, then note, and the Parcel
 * constructor reads them back in that same order. The flattened string adds only listId.
 */
package com.evvefen.android.provider.task.impl;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.provider.task.Task;
import com.evvefen.android.provider.task.TaskProvider;

public class NotePadTask extends Task {
    private static final String TAG = "NotePadTask";

    public static final int LIST_ID = 4;

    public static final String PAID_VERSION_PACKAGE = "com.nononsenseapps.donate.NotePad";

    public int listId;
    public String note;

    public NotePadTask(String description, int color, long date, int id, int listId, String note, TaskProvider taskProvider) {
		super(description, color, date, id, taskProvider);

        this.listId = listId;
        this.note = note;
    }

    @Override
    public boolean hasDeadline() {
        // Any date below 1, including 0 and negative values, counts as no deadline.
        if (date < 1) {
            return false;
        }

        return true;
    }

    @Override
    public Intent getOnClickIntent(String action) {
        Intent showTasksIntent = new Intent(action);
        showTasksIntent.setType(taskProvider.getMimeType());
        Uri notepadTaskUri = Uri.parse(taskProvider.getTaskUri());
        // The row id is appended as the last path segment, so an id of 42 yields the task URI
        // followed by "/42".
        showTasksIntent.setData(ContentUris.withAppendedId(notepadTaskUri, id));
        // The int is cast so the extra is stored as a long value rather than an int.
        showTasksIntent.putExtra("list", (long) listId);
        showTasksIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return showTasksIntent;
    }

    @Override
    public boolean isCompletable() {
        return true;
    }

    @Override
    public Intent getCompleteIntent() {
        Intent intent = new Intent();
        intent.setAction("com.nononsenseapps.completenote");
        intent.putExtra("_id", (long) id);
        return intent;
    }

	/**
	 * Static form that takes the ids directly and always uses the NOTEPAD provider with
	 * ACTION_EDIT, whatever provider an instance holds.
	 */
	public static Intent getClickIntent(long id, long listId) {
    	Intent showTasksIntent = new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(Uri.parse(TaskProvider.NOTEPAD.getTaskUri()), id));
    	// setDataAndType is needed because setType on its own clears the data URI set by the
    	// constructor.
    	showTasksIntent.setDataAndType(showTasksIntent.getData(), TaskProvider.NOTEPAD.getMimeType());
    	showTasksIntent.putExtra("list", listId);
        showTasksIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return showTasksIntent;
    }

    @Override
    public boolean getAllDay() {
        return false;
    }

    @Override
    public String flattenToString() {
        // Only listId is added after the base string, comma-separated; the note text is left out.
        return super.flattenToString() + "," + listId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the Parcel constructor: base fields first, then listId, then
        // note.
        super.writeToParcel(out, flags);
        out.writeInt(listId);
        out.writeString(note);
    }

    /**
     * Declared as Creator<DateRow>, yet it returns NotePadTask, which covariant return types
     * allow.
     */
    public static final Parcelable.Creator<DateRow> CREATOR = new Parcelable.Creator<DateRow>() {
        @Override
        public NotePadTask createFromParcel(Parcel in) {
            return new NotePadTask(in);
        }

        @Override
        public NotePadTask[] newArray(int size) {
            return new NotePadTask[size];
        }
    };

    protected NotePadTask(Parcel in) {
        super(in);

        listId = in.readInt();
        note = in.readString();
    }
}
