/*
 * Holds resource id tables for widget rows, read by position: the row layout for each of three
 * heights, and the view ids that a scrolling row fills.
 */
package com.fenrevel.agenda.widget;

import com.fenrevel.agenda.R;

public class WidgetConstants {

	/**
	 * The row layout of each row height (standard, medium, tall); the height comes from the text
	 * layout put in it.
	 */
	public static final int[] ROW_LAYOUT_RESOURCES = { R.layout.row_flexible, R.layout.row_flexible,
			R.layout.row_flexible };

	/**
	 * The views of a scrolling widget's row: text container, text, colour symbol, header
	 * background, row background and date icon.
	 */
	public static final int[] SCROLLING_WIDGET_RESOURCES = { R.id.row_text_container, R.id.time_description,
			R.id.row_color, R.id.row_background_header, R.id.row_background, R.id.date_icon };
}
