/*
 * A contact birthday that copies its event date into a birthday field. It also holds the parser
 * that turns any flattened contact row back into the right subclass. unpackString splits on
 * commas, reads the seven fields every contact row has and lets the type pick the class. It reads
 * a label only for USER_ANNIVERSARY.
 */
package com.evvefen.android.domain;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A contact's birthday.
 */
public class Birthday extends AbstractContactData {

    /**
     * The date of birth, the same RFC 3339 date as eventDate.
     */
    public String birthday;

    public Birthday(String name, int color, long date, int contactId, String eventDate, String lookupKey) {
        super(RowType.BIRTHDAY, name, color, date, contactId, eventDate, lookupKey);
        // birthday is never written to the string or the parcel; both constructors rebuild it from
        // eventDate.
        birthday = eventDate;
    }

    /**
     * Rebuilds a contact row from its flattenToString() form:
     * type,date,contactId,color,lookupKey,eventDate,name and, for USER_ANNIVERSARY, label. The
     * type in field 0 picks Birthday, Anniversary or UserAnniversary.
     */
    public static DateRow unpackString(String flatRow) {
        DateRow retval = null;
        // A limit of -1 keeps trailing empty fields, such as an empty label.
        String elements[] = flatRow.split(",", -1);
        // valueOf throws on an unknown type name, and the parse calls throw on non-numeric fields,
        // so a malformed row fails with an exception rather than returning null.
        RowType rowType = RowType.valueOf(elements[0]);
        long date = Long.parseLong(elements[1]);
        int contactId = Integer.parseInt(elements[2]);
        int color = Integer.parseInt(elements[3]);
        String lookupKey = Uri.decode(elements[4]);
        String eventDate = Uri.decode(elements[5]);
        String name = Uri.decode(elements[6]);
        // Types without a case, such as EVENT or TASK, leave retval null.
        switch (rowType) {
        case BIRTHDAY: retval = new Birthday(name, color, date, contactId, eventDate, lookupKey); break;
        case ANNIVERSARY: retval = new Anniversary(name, color, date, contactId, eventDate, lookupKey); break;
        case USER_ANNIVERSARY:
            retval = new UserAnniversary(name, color, date, contactId, eventDate,
                    Uri.decode(elements[7]), lookupKey);
            break;
        }
        return retval;
    }

    public static final Parcelable.Creator<DateRow> CREATOR = new Parcelable.Creator<DateRow>() {
        @Override
        public Birthday createFromParcel(Parcel in) {
            return new Birthday(in);
        }

        @Override
        public Birthday[] newArray(int size) {
            return new Birthday[size];
        }
    };

    protected Birthday(Parcel in) {
        super(in);
        birthday = eventDate;
    }
}
