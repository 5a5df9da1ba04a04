/*
 * Holds one calendar instance read from a provider and derives from it a duration type and
 * local-midnight offsets, which drive the overlap test, sorting and the click intent. Both the
 * field constructors and the Parcel constructor end with init(), so durationType and the offsets
 * are recomputed each time rather than carried in the parcel. The parcel holds DateRow's fields,
 * then endDate, allDay, location, rrule, the two day numbers and the two enum names; writeToParcel
 * and the Parcel constructor must keep that same order.
 */
package com.evvefen.android.provider.calendar.model;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

import com.evvefen.android.agenda.util.MoreDateUtils;
import com.evvefen.android.domain.DateRow;
import com.evvefen.android.domain.DurationType;
import com.evvefen.android.domain.RowType;
import com.evvefen.android.domain.SyncType;
import com.evvefen.android.provider.calendar.CalendarProvider;

/**
 * One instance of a calendar event. All-day events are stored from UTC midnight to UTC midnight;
 * mBeginAllDayOffset and mEndAllDayOffset hold those days as local midnights.
 */
public class Event extends DateRow {
	/**
	 * Milliseconds in one day; an all-day span of exactly this length counts as a one-day event.
	 */
	private static final long DAY = 86400000L;

	public long endDate;
	public boolean allDay;
	public String location;
	public String rrule;
	public int startDay;
	public int endDay;
	public CalendarProvider provider;
	public SyncType syncType;
	public DurationType durationType;
	public long mBeginAllDayOffset;
	public long mEndAllDayOffset;

	public Event(String title, long begin, long end, int color, int eventId, int allDay, String location,
			String rrule, int startDay, int endDay, CalendarProvider provider, SyncType syncType) {
		super(RowType.EVENT, title, color, begin, eventId);
		this.endDate = end;
		this.allDay = allDay != 0;
		this.location = location;
		this.rrule = rrule;
		this.startDay = startDay;
		this.endDay = endDay;
		this.provider = provider;
		this.syncType = syncType;
		init();
	}

	public Event(String title, long begin, long end, int color, int eventId, CalendarProvider provider) {
		// The short form makes a timed, non-recurring event with SyncType.GOOGLE, whose day
		// numbers are derived from begin and end.
		this(title, begin, end, color, eventId, 0, null, null, julianDay(begin), julianDay(end), provider,
				SyncType.GOOGLE);
	}

	protected Event(Parcel in) {
		super(in);
		endDate = in.readLong();
		allDay = in.readInt() != 0;
		location = in.readString();
		rrule = in.readString();
		startDay = in.readInt();
		endDay = in.readInt();
		// Enum.valueOf throws if the stored name is no longer a constant of the enum.
		provider = CalendarProvider.valueOf(in.readString());
		syncType = SyncType.valueOf(in.readString());
		init();
	}

	/**
	 * Time.set fills gmtoff with the local offset at that instant, so the Julian day is the local
	 * calendar day rather than the UTC one.
	 */
	private static int julianDay(long millis) {
		Time t = new Time();
		t.set(millis);
		return Time.getJulianDay(millis, t.gmtoff);
	}

	/**
	 * All-day events of no length, of one day or of several; timed events within a day or over
	 * several days.
	 */
	private void init() {
		if (allDay) {
			// Example: UTC midnight to the next UTC midnight gives 86400000, equal to DAY, so
			// ALL_DAY_DURATION_ONE; two days give 172800000 and MULTI; an end equal to the begin
			// gives ZERO.
			long length = endDate - date;
			durationType = length <= 0 ? DurationType.ALL_DAY_DURATION_ZERO
					: length <= DAY ? DurationType.ALL_DAY_DURATION_ONE : DurationType.ALL_DAY_DURATION_MULTI;
		} else {
			// Timed events compare day numbers, so 23:00 to 01:00 the next day is multi-day
			// although it lasts only two hours.
			durationType = startDay == endDay ? DurationType.STANDARD : DurationType.DURATION_MULTI_DIFF_TIME;
		}
		// Offsets are computed for every event, timed or not; only rows for which shouldOffset
		// holds read them.
		mBeginAllDayOffset = getOffsetTime(date);
		mEndAllDayOffset = getOffsetTime(endDate);
	}

	/**
	 * All-day rows, except Touchdown's, whose start is not local midnight are shown on their UTC
	 * day.
	 */
	public boolean shouldOffset() {
		return (allDay || durationType == DurationType.ALL_DAY_DURATION_MULTI) && provider != CalendarProvider.TOUCHDOWN
				&& !MoreDateUtils.isMidnight(date);
	}

	public boolean overlaps(long time) {
		if (shouldOffset())
			return mBeginAllDayOffset <= time && mEndAllDayOffset >= time;
		return date <= time && endDate >= time;
	}

	@Override
	protected long getSortTime() {
		return shouldOffset() ? mBeginAllDayOffset : date;
	}

	@Override
	public boolean isMultiDay() {
		return durationType == DurationType.ALL_DAY_DURATION_MULTI
				|| durationType == DurationType.DURATION_MULTI_DIFF_TIME;
	}

	@Override
	public Intent getOnClickIntent(String action) {
		return getOnClickIntent(action, false);
	}

	/**
	 * Opens this event in the calendar app; with offset, all-day times are given as local days.
	 */
	public Intent getOnClickIntent(String action, boolean offset) {
		Intent intent = new Intent(action);
		intent.setData(Uri.parse(provider.getEventUri() + "/" + id));
		// Offset times go out only when the caller asks for them and the row is offset; otherwise
		// the stored times are sent.
		boolean useOffset = offset && shouldOffset();
		intent.putExtra("beginTime", useOffset ? mBeginAllDayOffset : date);
		intent.putExtra("endTime", useOffset ? mEndAllDayOffset : endDate);
		intent.putExtra("allDay", allDay);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	@Override
	public String flattenToString() {
		// Comma-separated row type, begin, end, id and provider; TouchdownEvent appends its uid
		// after these.
		return type.name() + "," + date + "," + endDate + "," + id + "," + provider.name();
	}

	@Override
	public boolean equals(Object o) {
		// Adds the end time to DateRow's comparison, and hashCode folds endDate in the same way,
		// so equal events hash alike.
		return super.equals(o) && endDate == ((Event) o).endDate;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit end time into 32 bits by XOR of its high and low halves, as
		// Long.hashCode does.
		return super.hashCode() * 31 + (int) (endDate ^ (endDate >>> 32));
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeLong(endDate);
		out.writeInt(allDay ? 1 : 0);
		out.writeString(location);
		out.writeString(rrule);
		out.writeInt(startDay);
		out.writeInt(endDay);
		out.writeString(provider.name());
		out.writeString(syncType.name());
	}

	public static final Parcelable.Creator<DateRow> CREATOR = new Parcelable.Creator<DateRow>() {
		@Override
		public Event createFromParcel(Parcel in) {
			return new Event(in);
		}

		@Override
		public Event[] newArray(int size) {
			return new Event[size];
		}
	};
}
