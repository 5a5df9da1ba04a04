/*
 * Keeps one checked flag and pushes each change down the view tree. setChecked stores the flag and
 * walks the descendants, setting every Checkable it meets. It then asks for a new drawable state,
 * so onCreateDrawableState can add state_checked to the row's own background.
 */
package com.evvefen.android.agenda.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * A list row that a multiple-choice ListView can check: the row's state is handed to the
 * checkable views inside it, so their check marks show it.
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean mChecked;

	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isChecked() {
		return mChecked;
	}

	public void setChecked(boolean checked) {
		// Unchanged values return early, so the list setting the same state again neither walks
		// the tree nor redraws.
		if (mChecked != checked) {
			mChecked = checked;
			setChildrenChecked(this, checked);
			refreshDrawableState();
		}
	}

	public void toggle() {
		setChecked(!mChecked);
	}

	private static void setChildrenChecked(ViewGroup group, boolean checked) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// A Checkable child is set but not searched further; only non-checkable groups are
			// descended into.
			if (child instanceof Checkable) {
				((Checkable) child).setChecked(checked);
			} else if (child instanceof ViewGroup) {
				setChildrenChecked((ViewGroup) child, checked);
			}
		}
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved so mergeDrawableStates has room to add state_checked.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (mChecked) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}
}
