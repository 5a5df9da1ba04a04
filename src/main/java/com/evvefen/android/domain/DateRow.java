/*
 * Base of every agenda row, holding type, time, color, description and id. Rows travel in three
 * ways: flattenToString for comma-separated storage, the Parcel constructor with writeToParcel for
 * parcels, and compareTo with equals for sorting and removing duplicates. Subclasses append their
 * own fields to the string and the parcel. They may also override getSortTime, which drives both
 * ordering and the day checks. The static offset helpers convert between times stored in UTC and
 * local wall-clock times.
 */
package com.evvefen.android.domain;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

/**
 * One dated row of the agenda: an event, a task or a contact date. Rows sort by their time and
 * are equal when type, time and description match, which is how duplicates across calendars are
 * found.
 */
public abstract class DateRow implements Parcelable, Comparable<DateRow> {

    public RowType type;
    public long date;
    public int color;
    public String description;
    public int id;

    protected DateRow(RowType type, String description, int color, long date, int id) {
        this.type = type;
        this.description = description;
        this.color = color;
        this.date = date;
        this.id = id;
    }

    /**
     * Reads in exactly the order writeToParcel writes: type name, date, color, description, id.
     */
    protected DateRow(Parcel in) {
        type = RowType.valueOf(in.readString());
        date = in.readLong();
        color = in.readInt();
        description = in.readString();
        id = in.readInt();
    }

    /**
     * The intent that a click on this row with the given action starts.
     */
    public abstract Intent getOnClickIntent(String action);

    /**
     * The time this row sorts and is placed by.
     */
    protected long getSortTime() {
        // compareTo and the day checks all go through this rather than date, so one override
        // changes both.
        return date;
    }

    /**
     * The row in its comma-separated form: type, time and id, then what a subclass adds.
     */
    public String flattenToString() {
        // Color and description are left to subclasses to append, as AbstractContactData does.
        return type.name() + "," + date + "," + id;
    }

    public int getJulianDay(Time localeTime) {
        // The Time's gmtoff shifts the instant into that zone before days are counted, so one
        // instant can fall on different days in different zones.
        return Time.getJulianDay(getSortTime(), localeTime.gmtoff);
    }

    public boolean isOnDay(int julianDay, Time localeTime) {
        return getJulianDay(localeTime) == julianDay;
    }

    public boolean isBeforeDay(int julianDay, Time localeTime) {
        return getJulianDay(localeTime) < julianDay;
    }

    /**
     * A row counts as one day unless a subclass overrides this.
     */
    public boolean isMultiDay() {
        return false;
    }

    /**
     * Local midnight of the day that millis falls on in UTC: all-day times are stored at UTC
     * midnight.
     */
    public static long getOffsetTime(long millis) {
        Time t = new Time();
        // Julian day at offset 0 gives the UTC date, and setting it on a local Time gives local
        // midnight of that date. An all-day time stored at UTC midnight in a zone behind UTC would
        // otherwise land on the evening before.
        t.setJulianDay(Time.getJulianDay(millis, 0));
        return t.toMillis(false);
    }

    /**
     * The local time that shows the same wall-clock time as millis does in UTC.
     */
    public static long getOffsetNew(long millis) {
        Time utc = new Time(Time.TIMEZONE_UTC);
        utc.set(millis);
        Time local = new Time();
        // Copying the UTC fields into a local Time keeps the clock reading, so 09:00 UTC becomes
        // 09:00 local.
        local.set(utc.second, utc.minute, utc.hour, utc.monthDay, utc.month, utc.year);
        return local.toMillis(false);
    }

    @Override
    public int compareTo(DateRow another) {
        long mine = getSortTime();
        long theirs = another.getSortTime();
        // Explicit comparisons avoid the int overflow that subtracting two longs and casting could
        // cause.
        return mine < theirs ? -1 : mine > theirs ? 1 : 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof DateRow))
            return false;
        DateRow other = (DateRow) o;
        // id and color are ignored, so the same entry coming from two calendars counts as equal.
        return type == other.type && date == other.date
                && (description == null ? other.description == null : description.equals(other.description));
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal rows hash alike.
        return (type.hashCode() * 31 + (int) (date ^ (date >>> 32))) * 31
                + (description == null ? 0 : description.hashCode());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type.name());
        out.writeLong(date);
        out.writeInt(color);
        out.writeString(description);
        out.writeInt(id);
    }

    @Override
    public String toString() {
        return flattenToString();
    }
}
