/*
 * A dialog that shows one NumberPicker between fixed bounds and, on OK, passes the picked number
 * to the listener set with setOnNumberSetListener. The dialog registers itself as the OK button's
 * click listener. The cancel button has no listener, so it only closes the dialog. The picker is
 * built once in the constructor and read only when OK is pressed.
 */
package com.belvelio.android.picker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

/**
 * A dialog that picks a whole number between a lowest and a highest value. OK hands the number
 * to the OnNumberSetListener; cancel hands nothing.
 */
public class NumberPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    /**
     * Implemented by NumberPickerPreference, which stores the number it receives.
     */
    public interface OnNumberSetListener {
        void onNumberSet(int number);
    }

    private final NumberPicker mPicker;
    private OnNumberSetListener mListener;

    /**
     * @param theme        the dialog's theme, or -1 for the default one
     * @param initialValue the number shown first
     * @param min          the lowest number
     * @param max          the highest number
     */
    public NumberPickerDialog(Context context, int theme, int initialValue, int min, int max) {
        // A theme below zero becomes 0, which AlertDialog takes as its default dialog theme.
        super(context, theme < 0 ? 0 : theme);
        mPicker = new NumberPicker(context);
        mPicker.setMinValue(min);
        mPicker.setMaxValue(max);
        // The first value is clamped into range. For example, 250 with bounds 0 to 200 shows 200,
        // and -5 shows 0.
        mPicker.setValue(Math.max(min, Math.min(max, initialValue)));
        // Scrolling stops at the bounds instead of wrapping from max back to min.
        mPicker.setWrapSelectorWheel(false);
        setView(mPicker);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        // With a null listener this button only dismisses the dialog, so onClick below runs for OK
        // alone.
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }

    public void setOnNumberSetListener(OnNumberSetListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mListener != null) {
            // a number typed into the picker counts only once it loses focus
            mPicker.clearFocus();
            mListener.onNumberSet(mPicker.getValue());
        }
    }
}
