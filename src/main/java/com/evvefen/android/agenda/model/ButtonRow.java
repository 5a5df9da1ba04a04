/*
 * Holds one button choice that is compared by its title, icon and the intent's filter fields. It
 * is written to a parcel as title, icon and then the intent, and read back in the same order.
 */
package com.evvefen.android.agenda.model;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One choice of a button list: the title and icon it is shown with and the intent it starts.
 * Rows travel to the list screen as a parcelable extra. Two rows are equal when title and icon
 * match and their intents match as intent filters (extras are not compared).
 */
public class ButtonRow implements Parcelable {

    public String title;
    public int iconResourceId;
    public Intent intent;

    public ButtonRow(String title, int iconResourceId, Intent intent) {
        this.title = title;
        this.iconResourceId = iconResourceId;
        this.intent = intent;
    }

    /**
     * The reads must follow writeToParcel's order exactly; a change to one needs the same change
     * to the other.
     */
    private ButtonRow(Parcel in) {
        title = in.readString();
        iconResourceId = in.readInt();
        intent = Intent.CREATOR.createFromParcel(in);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof ButtonRow))
            return false;
        ButtonRow other = (ButtonRow) o;
        // intent must not be null, because it is dereferenced here and in hashCode and
        // writeToParcel.
        return iconResourceId == other.iconResourceId
                && (title == null ? other.title == null : title.equals(other.title))
                && intent.filterEquals(other.intent);
    }

    @Override
    public int hashCode() {
        // Combines the same three parts that equals compares, so equal rows always share a hash
        // code.
        return ((title == null ? 0 : title.hashCode()) * 31 + iconResourceId) * 31
                + intent.filterHashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeInt(iconResourceId);
        intent.writeToParcel(out, flags);
    }

    public static final Parcelable.Creator<ButtonRow> CREATOR = new Parcelable.Creator<ButtonRow>() {
        @Override
        public ButtonRow createFromParcel(Parcel in) {
            return new ButtonRow(in);
        }

        @Override
        public ButtonRow[] newArray(int size) {
            return new ButtonRow[size];
        }
    };
}
