/*
 * Turns a named widget theme into a batch of stored settings. A click on a preference passes its
 * key to applyTheme, which picks one private build method. Each build method fills a
 * PreferenceTheme.Builder with skin, toolbar, button, row header and layout values and has the
 * built theme write them through mEditor. It then picks one of three text themes and writes row
 * background and divider settings directly. All writes go into the one Editor held in mEditor, the
 * text theme step is skipped when mApplyTextTheme is false, and after each click the
 * should_refresh_layout toggle is set.
 */
package com.fenrevel.agenda.preference;

import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import com.evvefen.android.agenda.R;
import com.fenrevel.agenda.preference.util.PreferenceTheme;
import com.fenrevel.agenda.preference.util.TextTheme;
import com.threefiftynice.android.preference.ListPreferenceMultiSelect;

/**
 * Serves as the OnPreferenceClickListener of a preference whose key names a theme; the key must
 * match one of the constants below for a click to change any setting.
 */
public class ThemePreferenceClickListener implements OnPreferenceClickListener
{
	/**
	 * Theme keys compared against Preference.getKey() in applyTheme; ROW_VIEW_THEME and
	 * CLASSIC_SMALL_THEME have no branch there, so passing them writes nothing.
	 */
	public static final String DEFAULT_THEME = "theme_default";
	public static final String NEBULA_THEME = "theme_nuthin_but_nebula";
	public static final String G_CHROME_THEME = "theme_g_chrome_bubble";
	public static final String MINIMALIST_WITH_DATE_THEME = "theme_minimalist_with_date";
	public static final String CLASSIC_THEME = "theme_classic";
	public static final String BLACK_AND_WHITE_THEME = "theme_black_and_white";
	public static final String LARGE_THEME = "theme_large";
	public static final String ROW_VIEW_THEME = "theme_row_view";
	public static final String CLASSIC_SMALL_THEME = "theme_small";
	public static final String BUBBLES_BLUE_THEME = "theme_bubbles_blue";
	
	private static final String TAG = ThemePreferenceClickListener.class.getSimpleName();
	
	/**
	 * Source of the string and integer resources and of the screen configuration read by the build
	 * methods.
	 */
	Context mContext;
	/**
	 * Every write in this class goes into this editor; the build methods call commit after each
	 * put, so values are persisted one at a time rather than in one final batch.
	 */
	Editor mEditor;
	
	private boolean mApplyTextTheme = true;  // whether applying a theme also applies its text theme
	
	// theme's default row divider transparency (52 = 20%, 130 = ~50%)
	private static final int DIVIDER_TRANSPARENCY = 130;
	
	
	/**
	 * The editor is only stored here, not committed or reset; it stays the target of every write
	 * until setEditor replaces it.
	 */
	public ThemePreferenceClickListener(Context context, Editor editor) {
		this.mContext = context;
		this.mEditor = editor;
	}
	
	/**
	 * Returns the same editor instance the build methods write into, so a caller can add its own
	 * writes next to the theme's.
	 */
	public Editor getEditor() {
		return mEditor;
	}
	
	/**
	 * Later applyTheme calls write into the new editor; values already committed through the old
	 * one stay as they are.
	 */
	public void setEditor(Editor editor) {
		this.mEditor = editor;
	}
	
	/**
	 * Pass false to keep the user's current text colors: the three apply...Text helpers then
	 * return without writing, while skin, row and divider values are still applied. Takes effect
	 * on the next applyTheme call.
	 */
	public void setApplyTextTheme(boolean apply) {
		this.mApplyTextTheme = apply;
	}
	
	/**
	 * Large theme: default skin at font size 13 with tall rows and the icon row style, light text,
	 * a black row background at the resource default transparency, and a black divider.
	 */
	private void buildLarge() {
		PreferenceTheme theme = new PreferenceTheme.Builder()
			.currentSkin(mContext.getString(R.string.array_skin_default))
			.customSkin(false)
			.fontSize(13)
			.primaryToolbar(true)
			.primaryToolbarElements(mContext.getString(R.string.primary_toolbar_elements_default))
			.rightButtonColor(1)
			.rightButtonOne(false)
			.rightButtonOneAction(4)
			.rightButtonTransparency(255) 
			.rightButtonTwo(false)
			.rightButtonTwoAction(3)
			.rowheaderColor(0xf2000000)
			.rowHeaderTransparency(225)
			.rowHeight(mContext.getString(R.string.array_row_height_tall))
			.rowStyle(mContext.getString(R.string.array_day_date_icon))
			.secondaryToolbar(true)
			.secondaryToolbarElements(mContext.getString(R.string.secondary_toolbar_elements_default))
			.skinElements(mContext.getString(R.string.disable_skin_elements_default))
			.textSingleLine(false)
			.twoLineLayout(true)
			.globalBullet(6)  
			.topRowTodaysDate(false)
			.useRowBackground(true)
			.build();
		// The builder values are written first, so the text theme and the direct puts after it are
		// the last writes in this call for any key they share with the builder.
		theme.updatePreferences(mContext, mEditor);
		// apply a light text over the dark color theme
		applyLightText();
		// set row bg color to match skin
		mEditor.putInt(mContext.getString(com.fenrevel.agenda.R.string.row_background_colour_uri), Color.BLACK).commit();
		// Transparency comes from an integer resource here, unlike the fixed 255, 190 or 130 used
		// by some other themes.
		mEditor.putInt(mContext.getString(com.fenrevel.agenda.R.string.row_background_transparency_uri), mContext.getResources().getInteger(R.integer.row_background_transparency_default)).commit();
		// set row divider to 'on' and color
		mEditor.putBoolean(mContext.getString(com.fenrevel.agenda.R.string.use_row_divider_uri), true).commit();
		mEditor.putInt(mContext.getString(com.fenrevel.agenda.R.string.row_divider_color_uri), Color.BLACK).commit();
		mEditor.putInt(mContext.getString(com.fenrevel.agenda.R.string.row_divider_transparency_uri), DIVIDER_TRANSPARENCY).commit();
	}
	
	/**
	 * Bubbles blue: bubble skin at font size 11 with standard rows, a translucent blue row header
	 * and right-hand buttons, light text, and no row divider.
	 */
	private void buildBubblesBlue() {
		PreferenceTheme theme = new PreferenceTheme.Builder()
			.currentSkin(mContext.getString(R.string.array_skin_bubble))
			.customSkin(false)
			.fontSize(11)
			.primaryToolbar(true)
			.primaryToolbarElements(mContext.getString(R.string.primary_toolbar_elements_default))
			.rightButtonColor(0xf20029ea)  // translucent blue as color of the right side icon buttons
			.rightButtonOne(false)
			.rightButtonOneAction(3)
			.rightButtonTransparency(225)
			.rightButtonTwo(true)
			.rightButtonTwoAction(4)
			.rowheaderColor(0xf20029ea)  // row header is translucent blue
			.rowHeaderTransparency(225)
			.rowHeight(mContext.getString(R.string.array_row_height_standard))
			.rowStyle(mContext.getString(R.string.array_day_date_row))
			.secondaryToolbar(true)
			.secondaryToolbarElements(mContext.getString(R.string.secondary_toolbar_elements_default))
			.skinElements(mContext.getString(R.string.disable_skin_elements_default))
			.textSingleLine(false)
			.twoLineLayout(true)
			.globalBullet(8)
			.rowheaderBackground(6)
			.topRowTodaysDate(false)
			.useRowBackground(false)
			.build();
		theme.updatePreferences(mContext, mEditor);
		// apply a light text over the dark color theme
		applyLightText();
		// set row bg color to match skin
		mEditor.putInt(mContext.getString(com.fenrevel.agenda.R.string.row_background_colour_uri), Color.BLACK).commit();
		// DIVIDER_TRANSPARENCY is reused here as the row background transparency, giving a black
		// row background at 130 of 255; buildNebula uses the same value.
		mEditor.putInt(mContext.getString(com.fenrevel.agenda.R.string.row_background_transparency_uri), DIVIDER_TRANSPARENCY).commit();
		// turn row divider off
		mEditor.putBoolean(mContext.getString(com.fenrevel.agenda.R.string.use_row_divider_uri), false).commit();
	}
	
	/**
	 * Default theme: the only one that reads the screen size, and, with buildBlackAndWhite, one of
	 * two that put dark text over a white row background.
	 */
	private void buildDefault() {
		PreferenceTheme theme = new PreferenceTheme.Builder()
			.currentSkin(mContext.getString(R.string.array_new_skin))
			.customSkin(false)
			.fontSize(13)
			.primaryToolbar(true)
			.primaryToolbarElements(mContext.getString(R.string.primary_toolbar_elements_default))
			.rightButtonColor(0xffffffff)  // white button bg for icon buttons
			.rightButtonOne(false)
			.rightButtonOneAction(3)
			.rightButtonTransparency(120)
			.rightButtonTwo(true)
			.rightButtonTwoAction(4)
			.rowheaderColor(0xff000000)
			.rowHeaderTransparency(40)
			.rowHeight(mContext.getString(R.string.array_row_height_tall))
			.rowStyle(mContext.getString(R.string.array_day_date_row))
			.secondaryToolbar(false)
			.skinElements(mContext.getString(R.string.disable_skin_elements_default))
			.textSingleLine(false) 
			.twoLineLayout(true)  // 2-line view
			.globalBullet(9)
			.rowheaderBackground(3)
			.topRowTodaysDate(false)
			.useRowBackground(true)
			.build();
		theme.updatePreferences(mContext, mEditor);
		// apply a dark text over the light color theme
		applyDarkText();
		// reset date text color
		mEditor.putInt("row_date_text_color", 0xffffffff).commit();
		// larger current date font on extra large screens
		int dateFontSize = mContext.getResources().getInteger(R.integer.current_date_default_font_size);
		// Masking screenLayout with SCREENLAYOUT_SIZE_MASK gives the size class; only XLARGE
		// replaces the resource default with 19, so small, normal and large screens keep the
		// resource value.
		if ((mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
			dateFontSize = 19;
		// These two keys are literal strings, not resource lookups, and are written after
		// applyDarkText, so they are the last values written under those keys in this call.
		mEditor.putInt("current_date_text_size", dateFontSize).commit();
		mEditor.putInt("current_date_text_color", 0xffffffff).commit();  //reset color too
		// set row bg color to white
		mEditor.putInt(mContext.getString(com.fenrevel.agenda.R.string.row_background_colour_uri), Color.WHITE).commit();
		// 255 makes the white row background fully opaque.
		mEditor.putInt(mContext.getString(com.fenrevel.agenda.R.string.row_background_transparency_uri), 255).commit();
		// set row divider color to white-ish
		mEditor.putBoolean(mContext.getString(com.fenrevel.agenda.R.string.use_row_divider_uri), true).commit();
		// parseColor turns the hex string into an ARGB int with full alpha; the 150 written next
		// sets the divider's transparency as a separate value.
		mEditor.putInt(mContext.getString(com.fenrevel.agenda.R.string.row_divider_color_uri), Color.parseColor("#fdfdfd")).commit();
		mEditor.putInt(mContext.getString(com.fenrevel.agenda.R.string.row_divider_transparency_uri), 150).commit();
	}
	
	/**
	 * Nebula: bubble skin with both toolbars off, medium rows with the inline date style,
	 * single-line text, today's date in the top row, and an empty skinElements string instead of
	 * the resource default.
	 */
	private void buildNebula() {
		PreferenceTheme theme = new PreferenceTheme.Builder()
			.currentSkin(mContext.getString(R.string.array_skin_bubble))
			.customSkin(false)
			.fontSize(13)
			.primaryToolbar(false)
			.primaryToolbarElements(mContext.getString(R.string.primary_toolbar_elements_default))
			.rightButtonColor(0xc9ffffff)  // translucent white as color of the buttons
			.rightButtonOne(true)
			.rightButtonOneAction(4)
			.rightButtonTransparency(255)  
			.rightButtonTwo(true)
			.rightButtonTwoAction(3)
			.rowheaderColor(0xf2000000)
			.rowHeaderTransparency(225)
			.rowHeight(mContext.getString(R.string.array_row_height_medium))
			.rowStyle(mContext.getString(R.string.array_day_date_inline))
			.secondaryToolbar(false)
			.secondaryToolbarElements(mContext.getString(R.string.secondary_toolbar_elements_default))
			.skinElements("")
			.rowheaderBackground(3)
			.textSingleLine(true)
			.globalBullet(9)
			.topRowTodaysDate(true)
			.useRowBackground(false)
			.build();
		theme.updatePreferences(mContext, mEditor);
		// apply a light text over the dark color theme
		applyLightText();
		// set row bg color to match skin
		mEditor.putInt(mContext.getString(com.fenrevel.agenda.R.string.row_background_colour_uri), Color.BLACK).commit();
		// Same 130 row background transparency as buildBubblesBlue; the divider is turned off, so
		// no divider color or transparency is written.
		mEditor.putInt(mContext.getString(com.fenrevel.agenda.R.string.row_background_transparency_uri), DIVIDER_TRANSPARENCY).commit();
		// turn row divider off
		mEditor.putBoolean(mContext.getString(com.fenrevel.agenda.R.string.use_row_divider_uri), false).commit();
	}
	
	/**
	 * Classic: classic skin at font size 11 with medium rows and the icon row style; after the
	 * builder it writes the same light text, row background and divider values as buildLarge.
	 */
	private void buildClassic() {
		PreferenceTheme theme = new PreferenceTheme.Builder()
			.currentSkin(mContext.getString(R.string.array_skin_classic))
			.customSkin(false)
			.fontSize(11)
			.primaryToolbar(true)
			.primaryToolbarElements(mContext.getString(R.string.primary_toolbar_elements_default))
			.rightButtonColor(0xc9ffffff)  // translucent white as color of the buttons
			.rightButtonOne(false)
			.rightButtonOneAction(4)
			.rightButtonTransparency(255)  
			.rightButtonTwo(false)
			.rightButtonTwoAction(3)
			.rowheaderColor(0xf2000000)
			.rowHeaderTransparency(225)
			.rowHeight(mContext.getString(R.string.array_row_height_medium))
			.rowStyle(mContext.getString(R.string.array_day_date_icon))
			.secondaryToolbar(true)
			.secondaryToolbarElements(mContext.getString(R.string.secondary_toolbar_elements_default))
			.skinElements(mContext.getString(R.string.disable_skin_elements_default))
			.textSingleLine(false)
			.topRowTodaysDate(false)
			.twoLineLayout(true)
			.globalBullet(6)
			.useRowBackground(true)
			.build();
		theme.updatePreferences(mContext, mEditor);
		// apply a light text over the dark color theme
		applyLightText();
		// set row bg color to match skin
		mEditor.putInt(mContext.getString(com.fenrevel.agenda.R.string.row_background_colour_uri), Color.BLACK).commit();
		mEditor.putInt(mContext.getString(com.fenrevel.agenda.R.string.row_background_transparency_uri), mContext.getResources().getInteger(R.integer.row_background_transparency_default)).commit();
		// set row divider to 'on' and color
		mEditor.putBoolean(mContext.getString(com.fenrevel.agenda.R.string.use_row_divider_uri), true).commit();
		mEditor.putInt(mContext.getString(com.fenrevel.agenda.R.string.row_divider_color_uri), Color.BLACK).commit();
		mEditor.putInt(mContext.getString(com.fenrevel.agenda.R.string.row_divider_transparency_uri), DIVIDER_TRANSPARENCY).commit();
	}
	
	/**
	 * G chrome: bubble skin with customSkin true and explicit header, center and footer
	 * backgrounds, single-line one-line layout, and the same post-builder text, row and divider
	 * writes as buildLarge and buildClassic.
	 */
	private void buildGChrome() {
		PreferenceTheme theme = new PreferenceTheme.Builder()
			.centerBackground(2)
			.currentSkin(mContext.getString(R.string.array_skin_bubble))
			.customSkin(true)
			.fontSize(13)
			.footerBackground(3)
			.headerBackground(3)
			.primaryToolbar(true)
			.primaryToolbarElements(mContext.getString(R.string.primary_toolbar_elements_default))
			.rightButtonColor(0xc9ffffff)  // translucent white as color of the buttons
			.rightButtonOne(true)
			.rightButtonOneAction(4)
			.rightButtonTransparency(255)  
			.rightButtonTwo(true)
			.rightButtonTwoAction(3)
			.rowheaderColor(0xa7050505)  // row header is dark and translucent
			.rowHeaderTransparency(225)
			.rowHeight(mContext.getString(R.string.array_row_height_standard))
			.rowStyle(mContext.getString(R.string.array_day_date_row))
			.secondaryToolbar(true)
			.secondaryToolbarElements(mContext.getString(R.string.secondary_toolbar_elements_default))
			.skinElements(mContext.getString(R.string.disable_skin_elements_default))
			.textSingleLine(true)
			.twoLineLayout(false)
			.globalBullet(8)
			.rowheaderBackground(3)
			.topRowTodaysDate(false)
			.useRowBackground(false)
			.build();
		theme.updatePreferences(mContext, mEditor);
		// apply a light text over the dark color theme
		applyLightText();
		// set row bg color to match skin
		mEditor.putInt(mContext.getString(com.fenrevel.agenda.R.string.row_background_colour_uri), Color.BLACK).commit();
		mEditor.putInt(mContext.getString(com.fenrevel.agenda.R.string.row_background_transparency_uri), mContext.getResources().getInteger(R.integer.row_background_transparency_default)).commit();
		// set row divider to 'on' and color
		mEditor.putBoolean(mContext.getString(com.fenrevel.agenda.R.string.use_row_divider_uri), true).commit();
		mEditor.putInt(mContext.getString(com.fenrevel.agenda.R.string.row_divider_color_uri), Color.BLACK).commit();
		mEditor.putInt(mContext.getString(com.fenrevel.agenda.R.string.row_divider_transparency_uri), DIVIDER_TRANSPARENCY).commit();
	}
	
	/**
	 * Black and white: default skin made custom with background 4 for header, center and footer,
	 * an opaque near-black row header, dark text, a white row background at 190 of 255, and no
	 * divider.
	 */
	private void buildBlackAndWhite()
	{
		// skinElements here is an encoded list holding one value, the header background string,
		// built with ListPreferenceMultiSelect.generateEncodedValue instead of the default
		// resource string used by most other themes.
		PreferenceTheme theme = new PreferenceTheme.Builder()
			.currentSkin(mContext.getString(R.string.array_skin_default))
			.centerBackground(4)
			.footerBackground(4)
			.headerBackground(4)
			.customSkin(true)
			.fontSize(13)
			.primaryToolbar(true)
			.primaryToolbarElements(mContext.getString(R.string.primary_toolbar_elements_default))
			.rightButtonColor(0xffffffff)  // white bg for the little icon
			.rightButtonOne(true)
			.rightButtonOneAction(4)
			.rightButtonTransparency(150)
			.rightButtonTwo(true)
			.rightButtonTwoAction(3)
			.rowheaderColor(0xff030303)  // near-black
			.rowHeaderTransparency(255)
			.rowHeight(mContext.getString(R.string.array_row_height_tall))
			.rowStyle(mContext.getString(R.string.array_day_date_row))
			.secondaryToolbar(true)
			.secondaryToolbarElements(mContext.getString(R.string.secondary_toolbar_elements_default))
			.skinElements(ListPreferenceMultiSelect.generateEncodedValue(new String[] {mContext.getString(R.string.array_header_background_value)}))
			.textSingleLine(false)
			.twoLineLayout(true)
			.topRowTodaysDate(false)
			.globalBullet(8)
			.rowheaderBackground(1)
			.useRowBackground(false)
			.build();
		// No divider color is written after this because the divider is switched off below.
		theme.updatePreferences(mContext, mEditor);
		// apply a dark text over the light background
		applyDarkText();
		mEditor.putInt(mContext.getString(com.fenrevel.agenda.R.string.row_background_colour_uri), 0xffffffff).commit();  //white bg
		mEditor.putInt(mContext.getString(com.fenrevel.agenda.R.string.row_background_transparency_uri), 190).commit();
		mEditor.putBoolean(mContext.getString(com.fenrevel.agenda.R.string.use_row_divider_uri), false).commit();  // no divider
	}
	
	/**
	 * Minimalist with date: dark square skin with background 9 for header, center and footer, both
	 * toolbars off, inline date rows with today's date on top.
	 */
	private void buildMinimal()
	{
		PreferenceTheme theme = new PreferenceTheme.Builder()
			.currentSkin(mContext.getString(R.string.array_skin_dark_square))
			.centerBackground(9)
			.footerBackground(9)
			.headerBackground(9)
			.customSkin(true)
			.fontSize(13)
			.primaryToolbar(false)
			.primaryToolbarElements(mContext.getString(R.string.primary_toolbar_elements_default))
			.rightButtonColor(0xc9ffffff)  // translucent white
			.rightButtonOne(true)
			.rightButtonOneAction(4)
			.rightButtonTransparency(255)
			.rightButtonTwo(true)
			.rightButtonTwoAction(3)
			.rowheaderColor(0xf2000000)
			.rowHeaderTransparency(225)
			.rowHeight(mContext.getString(R.string.array_row_height_standard))
			.rowStyle(mContext.getString(R.string.array_day_date_inline))
			.secondaryToolbar(false)
			.secondaryToolbarElements(mContext.getString(R.string.secondary_toolbar_elements_default))
			.skinElements(mContext.getString(R.string.disable_skin_elements_default))
			.textSingleLine(false)
			.twoLineLayout(false)
			.globalBullet(7)
			.topRowTodaysDate(true)
			.useRowBackground(true)
			.build();
		theme.updatePreferences(mContext, mEditor);
		// Text theme 0 is used only here; every other build method picks the light or dark text
		// theme.
		applyColorfulText();
		mEditor.putInt(mContext.getString(com.fenrevel.agenda.R.string.row_background_colour_uri), Color.BLACK).commit();
		// Black rows at 190 of 255, the same value buildBlackAndWhite uses for its white rows.
		mEditor.putInt(mContext.getString(com.fenrevel.agenda.R.string.row_background_transparency_uri), 190).commit();
		// set row divider to 'on' and color
		mEditor.putBoolean(mContext.getString(com.fenrevel.agenda.R.string.use_row_divider_uri), true).commit();
		mEditor.putInt(mContext.getString(com.fenrevel.agenda.R.string.row_divider_color_uri), Color.BLACK).commit();
		mEditor.putInt(mContext.getString(com.fenrevel.agenda.R.string.row_divider_transparency_uri), DIVIDER_TRANSPARENCY).commit();
	}
	
	// text theme 0: colorful
	private void applyColorfulText()
	{
		// Each of the three helpers checks this flag itself, so the build methods need no check of
		// their own and the whole text step is skipped when it is false.
		if (mApplyTextTheme)
		{
			TextTheme.applyTextTheme(mEditor, 0);
		}
	}
	
	// text theme 1: dark
	private void applyDarkText()
	{
		if (mApplyTextTheme)
		{
			TextTheme.applyTextTheme(mEditor, 1);
		}
	}
	
	// text theme 2: light
	private void applyLightText()
	{
		if (mApplyTextTheme)
		{
			TextTheme.applyTextTheme(mEditor, 2);
		}
	}
	
	/**
	 * Dispatches on exact, case-sensitive string equality; a key that matches no branch returns
	 * without touching the editor. Because it calls key.equals, a null key throws
	 * NullPointerException.
	 */
	public void applyTheme(String key) {
		if (key.equals(G_CHROME_THEME)) {
			buildGChrome();
		} else if (key.equals(BLACK_AND_WHITE_THEME)) {
			buildBlackAndWhite();
		} else if (key.equals(MINIMALIST_WITH_DATE_THEME)) {
			buildMinimal();
		} else if (key.equals(NEBULA_THEME)) {
			buildNebula();
		} else if (key.equals(CLASSIC_THEME)) {
			buildClassic();
		} else if (key.equals(LARGE_THEME)) {
			buildLarge();
		} else if (key.equals(DEFAULT_THEME)) {
			buildDefault();
		} else if (key.equals(BUBBLES_BLUE_THEME)) {
			buildBubblesBlue();
		}
	}
	
	/**
	 * Applies the clicked preference's theme first, then flags the layout for refresh.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// The preference's own key selects the theme, so the key set on the preference must equal
		// one of the theme constants.
		applyTheme(preference.getKey());
		// Set after applyTheme and set even when the key matched no theme, so every click requests
		// a refresh.
		AgendaWidgetPreferenceHelper.setToggle(preference.getContext(), "should_refresh_layout", true);
		// Returning true tells the preference framework that the click was handled.
		return true;
	}
}
