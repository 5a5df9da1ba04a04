/*
 * A preference that stores an int and, when tapped, opens a NumberPickerDialog with its bounds and
 * current value. The dialog calls onNumberSet back on this object. That offers the number to the
 * change listener and, if it is accepted, saves it. Its starting value comes from the stored int
 * or from the XML default, through the preference framework's initial-value callbacks.
 */
package com.belvelio.android.picker;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A preference holding a whole number between a lowest and a highest value, stored as an int and
 * chosen in a NumberPickerDialog. Its change listener gets the new number as an Integer.
 */
public class NumberPickerPreference extends Preference implements NumberPickerDialog.OnNumberSetListener {
    /**
     * Bounds given to the dialog; the stored value itself is never checked against them here.
     */
    private final int mMin;
    private final int mMax;
    private int mValue;

    public NumberPickerPreference(Context context, int min, int max) {
        super(context);
        mMin = min;
        mMax = max;
    }

    /**
     * From a preference XML, between its android:min and android:max (0 and 100 when not given).
     */
    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read from the android namespace, so the XML uses android:min and android:max.
        mMin = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "min", 0);
        mMax = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
    }

    /**
     * The stored number; 0 while none is stored and the preference has no default.
     */
    public int getValue() {
        return mValue;
    }

    /**
     * Saves under the preference's key and refreshes the shown preference, in that order, every
     * time a value is set.
     */
    private void setValue(int value) {
        mValue = value;
        persistInt(value);
        notifyChanged();
    }

    @Override
    protected void onClick() {
        // -1 gives the default dialog theme; the dialog clamps mValue into the bounds before
        // showing it.
        NumberPickerDialog dialog = new NumberPickerDialog(getContext(), -1, mValue, mMin, mMax);
        dialog.setTitle(getTitle());
        dialog.setOnNumberSetListener(this);
        dialog.show();
    }

    @Override
    public void onNumberSet(int number) {
        // A change listener that returns false leaves the old value both in memory and in storage.
        if (callChangeListener(Integer.valueOf(number))) {
            setValue(number);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Used when the XML gives android:defaultValue; a value that is not an int there falls
        // back to the lowest bound.
        return a.getInt(index, mMin);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the current mValue (0 on a new object) is the fallback if nothing is
        // stored yet. Otherwise the XML default is stored at once.
        setValue(restorePersistedValue ? getPersistedInt(mValue) : (Integer) defaultValue);
    }
}
