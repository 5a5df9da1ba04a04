/*
 * Builds action-bar views for the settings screens. Currently this is only the checkbox that shows
 * the expert settings.
 */
package com.fenrevel.agenda.activity;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Views the settings screens put into their action bars.
 */
public class ActivityUtils {

	/**
	 * The "more settings" switch: a checkbox with its title, ticked as given, that tells the
	 * listener when the user ticks or unticks it.
	 */
	public static CheckBox getExpertCheckbox(Activity activity, CompoundButton.OnCheckedChangeListener listener,
			boolean checked, String title) {
		CheckBox checkBox = new CheckBox(activity);
		checkBox.setText(title);
		checkBox.setChecked(checked);
		// The listener is attached after setChecked, so the initial tick does not call it.
		checkBox.setOnCheckedChangeListener(listener);
		return checkBox;
	}
}
