/*
 * Supplies the item layout and the view-to-column mapping for the row and inline date displays. It
 * has no date icon; it binds a padding text column and a separate day header background.
 */
package com.fenrevel.agenda.scrolling.impl;

import android.content.Context;
import android.content.Intent;

import com.fenrevel.agenda.R;
import com.fenrevel.agenda.provider.ScrollingInlineDataProvider.DataProviderColumns;
import com.fenrevel.agenda.scrolling.AbstractWidgetListViewService;

/**
 * Launcher list for the row and inline date displays: the date goes in the text or in its own
 * padding column, and day headers get their own background.
 */
public class InlineWidgetListViewService extends AbstractWidgetListViewService {

	public InlineWidgetListViewService(Context context, Intent intent) {
		super(context, intent);
	}

	@Override
	protected int getItemLayout() {
		return R.layout.widget_inline_list_element;
	}

	@Override
	protected int[][] getMapping() {
		// The padding view shows inline_padding as text, and row_background_header is an image
		// blob for day header rows. Only row_color has a default resource.
		return new int[][] {
				{ R.id.time_description, TYPE_TEXTVIEW, DataProviderColumns.date.ordinal(), 0 },
				{ R.id.padding, TYPE_TEXTVIEW, DataProviderColumns.inline_padding.ordinal(), 0 },
				{ R.id.row_color, TYPE_IMAGEBLOB, DataProviderColumns.img_color.ordinal(), R.drawable.empty_color_nine },
				{ R.id.row_background, TYPE_IMAGEBLOB, DataProviderColumns.row_background.ordinal(), 0 },
				{ R.id.row_background_header, TYPE_IMAGEBLOB, DataProviderColumns.row_background_header.ordinal(), 0 },
				{ R.id.row_divider, TYPE_IMAGEBLOB, DataProviderColumns.row_divider.ordinal(), 0 }
		};
	}
}
