/*
 * Marks a contact date as an anniversary through its row type and adds no fields. CREATOR rebuilds
 * it from a parcel in the parent's reading order.
 */
package com.evvefen.android.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A contact's anniversary.
 */
public class Anniversary extends AbstractContactData {

    public Anniversary(String name, int color, long date, int contactId, String eventDate, String lookupKey) {
        super(RowType.ANNIVERSARY, name, color, date, contactId, eventDate, lookupKey);
    }

    /**
     * Declared as a creator of DateRow while its methods return Anniversary, which covariant
     * return types allow.
     */
    public static final Parcelable.Creator<DateRow> CREATOR = new Parcelable.Creator<DateRow>() {
        @Override
        public Anniversary createFromParcel(Parcel in) {
            return new Anniversary(in);
        }

        @Override
        public Anniversary[] newArray(int size) {
            return new Anniversary[size];
        }
    };

    protected Anniversary(Parcel in) {
        super(in);
    }
}
