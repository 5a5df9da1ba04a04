/*
 * Stand-in for the colour picker library's preference (com.att.preference.colorpicker): a small
 * replacement written for this project. It stores a colour as an int and lets the user choose it
 * in the library's ColorPickerDialog; its change listener gets the new colour as an Integer.
 */
package com.att.preference.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;

public class ColorPickerPreference extends Preference implements ColorPickerDialog.OnColorChangedListener {
    private int mValue = Color.BLACK;

    public ColorPickerPreference(Context context) {
        super(context);
    }

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getValue() {
        return mValue;
    }

    private void setValue(int color) {
        mValue = color;
        persistInt(color);
        notifyChanged();
    }

    @Override
    protected void onClick() {
        ColorPickerDialog dialog = new ColorPickerDialog(getContext(), mValue);
        dialog.setTitle(getTitle());
        dialog.setAlphaSliderVisible(true);
        dialog.setOnColorChangedListener(this);
        dialog.show();
    }

    @Override
    public void onColorChanged(int color) {
        if (callChangeListener(Integer.valueOf(color))) {
            setValue(color);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, Color.BLACK);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setValue(restorePersistedValue ? getPersistedInt(mValue) : (Integer) defaultValue);
    }
}
