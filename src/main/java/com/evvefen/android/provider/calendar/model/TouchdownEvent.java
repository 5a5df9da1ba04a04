/*
 * Extends Event with a uid string that both constructors set and that travels through the flat
 * string and the parcel. Its parcel layout is Event's followed by the uid, so the Parcel
 * constructor reads the uid last, after super(in) has consumed Event's fields; writeToParcel
 * writes it in that same position.
 */
package com.evvefen.android.provider.calendar.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvefen.android.domain.DateRow;
import com.evvefen.android.domain.SyncType;
import com.evvefen.android.provider.calendar.CalendarProvider;

/**
 * An event from Touchdown's store, which also names it by a uid.
 */
public class TouchdownEvent extends Event {
	public String uid;

	public TouchdownEvent(String title, long begin, long end, int color, int eventId, int allDay, String location,
			String rrule, int startDay, int endDay, CalendarProvider provider, SyncType syncType, String uid) {
		super(title, begin, end, color, eventId, allDay, location, rrule, startDay, endDay, provider, syncType);
		this.uid = uid;
	}

	public TouchdownEvent(String title, long begin, long end, int color, int eventId, CalendarProvider provider,
			String uid) {
		super(title, begin, end, color, eventId, provider);
		this.uid = uid;
	}

	protected TouchdownEvent(Parcel in) {
		super(in);
		uid = in.readString();
	}

	@Override
	public String flattenToString() {
		// The uid becomes a sixth comma-separated field after the provider name; a null uid is
		// written as the text null.
		return super.flattenToString() + "," + uid;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(uid);
	}

	public static final Parcelable.Creator<DateRow> CREATOR = new Parcelable.Creator<DateRow>() {
		@Override
		public TouchdownEvent createFromParcel(Parcel in) {
			return new TouchdownEvent(in);
		}

		@Override
		public TouchdownEvent[] newArray(int size) {
			return new TouchdownEvent[size];
		}
	};
}
