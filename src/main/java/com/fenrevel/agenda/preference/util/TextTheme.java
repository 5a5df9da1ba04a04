/*
 * Writes a theme preset's text colours into an editor without committing it. Each key in
 * ROW_TEXT_PREFERENCES gets an int under the key plus "_color". The light preset takes the old
 * defaults. The other presets look the key up in COLORS and fall back to white or black.
 */
package com.fenrevel.agenda.preference.util;

import android.content.SharedPreferences.Editor;
import android.graphics.Color;

import com.fenrevel.agenda.preference.AgendaWidgetPreferenceHelper;

/**
 * The text colours of a theme preset, put into an editor (not committed) for every kind of row
 * text: 0 colourful text for black rows, 1 dark text for light rows, 2 light text for dark rows
 * (the widget's own defaults).
 */
public class TextTheme {
	public static final int COLORFUL = 0;
	public static final int DARK = 1;
	public static final int LIGHT = 2;

	/**
	 * Colourful and dark colours, one pair per text kind; a kind missing here is white (colourful)
	 * or black (dark).
	 */
	private static final Object[][] COLORS = {
		{ AgendaWidgetPreferenceHelper.PREF_ALLDAY_EVENT_TEXT, 0xFF81D4FA, Color.BLACK },
		{ AgendaWidgetPreferenceHelper.PREF_CONTACT_BIRTHDAY_TEXT, 0xFFF48FB1, Color.BLACK },
		{ AgendaWidgetPreferenceHelper.PREF_HIGHLIGHT_ALLDAY_EVENT_TEXT, 0xFF81D4FA, 0xFF1565C0 },
		{ AgendaWidgetPreferenceHelper.PREF_HIGHLIGHT_TODAYS_EVENT_TEXT, 0xFFA5D6A7, 0xFF2E7D32 },
		{ AgendaWidgetPreferenceHelper.PREF_HIGHLIGHT_EVENT_TEXT, 0xFFFFD54F, 0xFFE65100 },
		{ AgendaWidgetPreferenceHelper.PREF_TASK_TEXT, 0xFFFFB74D, 0xFF6D4C41 },
		{ AgendaWidgetPreferenceHelper.PREF_OVERDUE_TASK_TEXT, 0xFFE57373, Color.RED },
		{ AgendaWidgetPreferenceHelper.PREF_ROW_TIME_TEXT, 0xFFB0BEC5, Color.DKGRAY },
		{ AgendaWidgetPreferenceHelper.PREF_ROW_DATE_TEXT, 0xFFFFD54F, Color.BLACK },
		{ AgendaWidgetPreferenceHelper.PREF_COUNTDOWN_TEXT, 0xFFA5D6A7, Color.DKGRAY },
		{ AgendaWidgetPreferenceHelper.PREF_LOCATION_TEXT, 0xFFB0BEC5, Color.DKGRAY },
		{ AgendaWidgetPreferenceHelper.PREF_HIGHLIGHT_PAST_EVENT_TEXT, 0xFF6B6B6B, 0xFF9E9E9E },
	};

	public static void applyTextTheme(Editor editor, int theme) {
		for (String key : AgendaWidgetPreferenceHelper.ROW_TEXT_PREFERENCES) {
			// Example: PREF_TASK_TEXT with DARK stores 0xFF6D4C41 under PREF_TASK_TEXT + "_color".
			editor.putInt(key + "_color", getColor(key, theme));
		}
	}

	/**
	 * Any theme value other than COLORFUL or LIGHT takes the dark column, so an unknown value such
	 * as 5 acts as DARK.
	 */
	private static int getColor(String key, int theme) {
		if (theme == LIGHT)
			return AgendaWidgetPreferenceHelper.OldDefaults.getDefaultTextColor(key);
		for (Object[] color : COLORS) {
			// This is a linear scan of COLORS, and the first row whose key matches decides the
			// colour.
			if (color[0].equals(key))
				return (Integer) color[theme == COLORFUL ? 1 : 2];
		}
		// A key that has no row in COLORS gets white under COLORFUL and black under DARK.
		return theme == COLORFUL ? Color.WHITE : Color.BLACK;
	}
}
