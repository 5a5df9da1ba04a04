/*
 * Stand-in for the colour picker dialog library (com.att.preference.colorpicker): a small
 * replacement written for this project with just the members its code calls. The dialog shows
 * the colour being chosen over sliders for red, green, blue and, when asked for, alpha; OK hands
 * the colour to the listener.
 */
package com.att.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private final View mPreview;
    private final SeekBar mAlpha;
    private final SeekBar mRed;
    private final SeekBar mGreen;
    private final SeekBar mBlue;
    private OnColorChangedListener mListener;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        mPreview = new View(context);
        layout.addView(mPreview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3 * padding));
        mAlpha = addSlider(layout, Color.alpha(initialColor));
        mRed = addSlider(layout, Color.red(initialColor));
        mGreen = addSlider(layout, Color.green(initialColor));
        mBlue = addSlider(layout, Color.blue(initialColor));
        setView(layout);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.onColorChanged(getColor());
                }
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
        onProgressChanged(null, 0, false);
    }

    private SeekBar addSlider(LinearLayout layout, int value) {
        SeekBar slider = new SeekBar(getContext());
        slider.setMax(255);
        slider.setProgress(value);
        slider.setOnSeekBarChangeListener(this);
        layout.addView(slider);
        return slider;
    }

    /**
     * Without the alpha slider the colour is opaque.
     */
    public void setAlphaSliderVisible(boolean visible) {
        mAlpha.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
            mAlpha.setProgress(255);
        }
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mListener = listener;
    }

    public int getColor() {
        return Color.argb(mAlpha.getProgress(), mRed.getProgress(), mGreen.getProgress(), mBlue.getProgress());
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mPreview.setBackgroundColor(getColor());
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
