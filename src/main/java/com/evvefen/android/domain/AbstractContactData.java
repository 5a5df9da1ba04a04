/*
 * Shared base of the contact date rows. It adds the contact's event date and lookup key to DateRow
 * and keeps them in step across three forms: the click intent, the flattened string and the
 * parcel. Subclasses add their own fields after these in both the string and the parcel, so the
 * order here fixes where their fields begin.
 */
package com.evvefen.android.domain;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.provider.ContactsContract;

/**
 * A date stored on a contact. The description is the contact's name and the id is the contact id.
 */
public abstract class AbstractContactData extends DateRow {

    /**
     * The contact's event date as an RFC 3339 date, from which the years are counted.
     */
    public String eventDate;
    public String lookupKey;

    protected AbstractContactData(RowType type, String name, int color, long date, int contactId,
            String eventDate, String lookupKey) {
        super(type, name, color, date, contactId);
        this.eventDate = eventDate;
        this.lookupKey = lookupKey;
    }

    protected AbstractContactData(Parcel in) {
        super(in);
        eventDate = in.readString();
        lookupKey = in.readString();
    }

    /**
     * Opens the contact, whatever the action.
     */
    @Override
    public Intent getOnClickIntent(String action) {
        // getLookupUri builds the contact URI from both the contact id and the lookup key.
        Intent intent = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.getLookupUri(id, lookupKey));
        // NEW_TASK lets the intent be started from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * The parent's fields, then color, lookup key, event date and name. The strings are
     * URI-encoded, so they hold no comma. Birthday.unpackString reads this form back.
     */
    @Override
    public String flattenToString() {
        // A birthday with date 0, id 7, color -1, key k1, event date 1980-05-03 and name "Ann Lee"
        // flattens to BIRTHDAY,0,7,-1,k1,1980-05-03,Ann%20Lee.
        return super.flattenToString() + "," + color + "," + Uri.encode(lookupKey) + ","
                + Uri.encode(eventDate) + "," + Uri.encode(description);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match the Parcel constructor.
        super.writeToParcel(out, flags);
        // The lookup key is written after the event date here, the reverse of the flattened
        // string's order, and the Parcel constructor reads it back in this same order.
        out.writeString(eventDate);
        out.writeString(lookupKey);
    }
}
