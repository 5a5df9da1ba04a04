/*
 * A theme preset that can write its widget settings into a SharedPreferences editor. The Builder
 * collects only the settings a theme sets, in boxed fields where null means not set.
 * updatePreferences writes every non-null one under its resource-string key and leaves the other
 * stored values alone. fontSize is the exception: it writes the same size to "<key>_size" for
 * every key in ROW_TEXT_PREFERENCES. The theme keeps the builder itself, not a copy, so changing
 * the builder after build changes what the theme writes.
 */
package com.fenrevel.agenda.preference.util;

import android.content.Context;
import android.content.SharedPreferences.Editor;

import com.fenrevel.agenda.R;
import com.fenrevel.agenda.preference.AgendaWidgetPreferenceHelper;

/**
 * A theme preset's widget settings: skin, toolbars, right-hand buttons, row headers, rows and
 * text size. Built with a Builder; updatePreferences puts every setting the builder was given
 * into an editor and leaves the others as they are. It does not commit.
 */
public class PreferenceTheme {
	/**
	 * The same Builder passed to build, which the theme reads at write time.
	 */
	private final Builder b;

	private PreferenceTheme(Builder builder) {
		b = builder;
	}

	/**
	 * Only puts values into editor. The caller must commit or apply, and it can combine this with
	 * other edits first.
	 */
	public void updatePreferences(Context context, Editor editor) {
		putString(context, editor, R.string.current_skin_uri, b.currentSkin);
		putBoolean(context, editor, R.string.skin_customization_uri, b.customSkin);
		putInt(context, editor, R.string.custom_skin_center_background_uri, b.centerBackground);
		putInt(context, editor, R.string.custom_skin_footer_background_uri, b.footerBackground);
		putInt(context, editor, R.string.custom_skin_header_background_uri, b.headerBackground);
		putString(context, editor, R.string.disable_skin_elements_uri, b.skinElements);
		putBoolean(context, editor, R.string.show_primary_toolbar_uri, b.primaryToolbar);
		putString(context, editor, R.string.primary_toolbar_elements_uri, b.primaryToolbarElements);
		putBoolean(context, editor, R.string.show_secondary_toolbar_uri, b.secondaryToolbar);
		putString(context, editor, R.string.secondary_toolbar_elements_uri, b.secondaryToolbarElements);
		putInt(context, editor, R.string.right_button_color_uri, b.rightButtonColor);
		putInt(context, editor, R.string.right_button_transparency_uri, b.rightButtonTransparency);
		putBoolean(context, editor, R.string.show_right_button_one_uri, b.rightButtonOne);
		putInt(context, editor, R.string.right_button_one_click_action_uri, b.rightButtonOneAction);
		putBoolean(context, editor, R.string.show_right_button_two_uri, b.rightButtonTwo);
		putInt(context, editor, R.string.right_button_two_click_action_uri, b.rightButtonTwoAction);
		putInt(context, editor, R.string.row_header_color_uri, b.rowheaderColor);
		putInt(context, editor, R.string.row_header_transparency_uri, b.rowHeaderTransparency);
		putInt(context, editor, R.string.day_header_background_uri, b.rowheaderBackground);
		putString(context, editor, R.string.row_height_uri, b.rowHeight);
		putString(context, editor, R.string.date_display_uri, b.rowStyle);
		putBoolean(context, editor, R.string.text_single_line_uri, b.textSingleLine);
		putBoolean(context, editor, R.string.alternate_row_layout_uri, b.twoLineLayout);
		putInt(context, editor, R.string.global_color_symbol_uri, b.globalBullet);
		putBoolean(context, editor, R.string.top_row_todays_date_uri, b.topRowTodaysDate);
		putBoolean(context, editor, R.string.use_row_background_skin_uri, b.useRowBackground);
		// Sets the size of every row text setting at once, under raw "<key>_size" keys, the same
		// ones applyTextSize reads.
		if (b.fontSize != null) {
			for (String key : AgendaWidgetPreferenceHelper.ROW_TEXT_PREFERENCES) {
				editor.putInt(key + "_size", b.fontSize);
			}
		}
	}

	/**
	 * key is a string resource id, turned into the stored preference name. A null value means the
	 * theme leaves that setting alone.
	 */
	private static void putString(Context context, Editor editor, int key, String value) {
		if (value != null)
			editor.putString(context.getString(key), value);
	}

	private static void putBoolean(Context context, Editor editor, int key, Boolean value) {
		if (value != null)
			editor.putBoolean(context.getString(key), value);
	}

	private static void putInt(Context context, Editor editor, int key, Integer value) {
		if (value != null)
			editor.putInt(context.getString(key), value);
	}

	/**
	 * Setters take primitives and store them boxed, so any field never set stays null and is
	 * skipped on write.
	 */
	public static class Builder {
		private String currentSkin;
		private Boolean customSkin;
		private Integer centerBackground;
		private Integer footerBackground;
		private Integer headerBackground;
		private String skinElements;
		private Integer fontSize;
		private Boolean primaryToolbar;
		private String primaryToolbarElements;
		private Boolean secondaryToolbar;
		private String secondaryToolbarElements;
		private Integer rightButtonColor;
		private Integer rightButtonTransparency;
		private Boolean rightButtonOne;
		private Integer rightButtonOneAction;
		private Boolean rightButtonTwo;
		private Integer rightButtonTwoAction;
		private Integer rowheaderColor;
		private Integer rowHeaderTransparency;
		private Integer rowheaderBackground;
		private String rowHeight;
		private String rowStyle;
		private Boolean textSingleLine;
		private Boolean twoLineLayout;
		private Integer globalBullet;
		private Boolean topRowTodaysDate;
		private Boolean useRowBackground;

		/**
		 * Each setter returns this for chaining. Calling one twice keeps the last value.
		 */
		public Builder currentSkin(String skin) { currentSkin = skin; return this; }
		public Builder customSkin(boolean custom) { customSkin = custom; return this; }
		public Builder centerBackground(int background) { centerBackground = background; return this; }
		public Builder footerBackground(int background) { footerBackground = background; return this; }
		public Builder headerBackground(int background) { headerBackground = background; return this; }
		public Builder skinElements(String elements) { skinElements = elements; return this; }
		public Builder fontSize(int size) { fontSize = size; return this; }
		public Builder primaryToolbar(boolean show) { primaryToolbar = show; return this; }
		public Builder primaryToolbarElements(String elements) { primaryToolbarElements = elements; return this; }
		public Builder secondaryToolbar(boolean show) { secondaryToolbar = show; return this; }
		public Builder secondaryToolbarElements(String elements) { secondaryToolbarElements = elements; return this; }
		public Builder rightButtonColor(int color) { rightButtonColor = color; return this; }
		public Builder rightButtonTransparency(int alpha) { rightButtonTransparency = alpha; return this; }
		public Builder rightButtonOne(boolean show) { rightButtonOne = show; return this; }
		public Builder rightButtonOneAction(int action) { rightButtonOneAction = action; return this; }
		public Builder rightButtonTwo(boolean show) { rightButtonTwo = show; return this; }
		public Builder rightButtonTwoAction(int action) { rightButtonTwoAction = action; return this; }
		public Builder rowheaderColor(int color) { rowheaderColor = color; return this; }
		public Builder rowHeaderTransparency(int alpha) { rowHeaderTransparency = alpha; return this; }
		public Builder rowheaderBackground(int background) { rowheaderBackground = background; return this; }
		public Builder rowHeight(String height) { rowHeight = height; return this; }
		public Builder rowStyle(String style) { rowStyle = style; return this; }
		public Builder textSingleLine(boolean singleLine) { textSingleLine = singleLine; return this; }
		public Builder twoLineLayout(boolean twoLines) { twoLineLayout = twoLines; return this; }
		public Builder globalBullet(int symbol) { globalBullet = symbol; return this; }
		public Builder topRowTodaysDate(boolean show) { topRowTodaysDate = show; return this; }
		public Builder useRowBackground(boolean use) { useRowBackground = use; return this; }

		/**
		 * Passes this builder itself to the theme.
		 */
		public PreferenceTheme build() {
			return new PreferenceTheme(this);
		}
	}
}
