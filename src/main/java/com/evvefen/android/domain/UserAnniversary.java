/*
 * A contact event with a user label. It extends both the parent's string and its parcel by one
 * trailing field. That order matters: Birthday.unpackString reads the label as the eighth field,
 * and the Parcel constructor reads it after the parent's fields.
 */
package com.evvefen.android.domain;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A contact event of the custom type, with the label the user gave it.
 */
public class UserAnniversary extends AbstractContactData {

    /**
     * The user's label for the event.
     */
    public String anniversaryType;

    public UserAnniversary(String name, int color, long date, int contactId, String eventDate, String label,
            String lookupKey) {
        super(RowType.USER_ANNIVERSARY, name, color, date, contactId, eventDate, lookupKey);
        anniversaryType = label;
    }

    /**
     * The parent's flattened form followed by ",label", URI-encoded.
     */
    @Override
    public String flattenToString() {
        // Encoding stops a comma in the label from splitting it, so a label of "a,b" is stored as
        // a%2Cb.
        return super.flattenToString() + "," + Uri.encode(anniversaryType);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(anniversaryType);
    }

    public static final Parcelable.Creator<DateRow> CREATOR = new Parcelable.Creator<DateRow>() {
        @Override
        public UserAnniversary createFromParcel(Parcel in) {
            return new UserAnniversary(in);
        }

        @Override
        public UserAnniversary[] newArray(int size) {
            return new UserAnniversary[size];
        }
    };

    protected UserAnniversary(Parcel in) {
        super(in);
        // Read last, matching writeToParcel, which writes the label after all the parent's fields.
        anniversaryType = in.readString();
    }
}
