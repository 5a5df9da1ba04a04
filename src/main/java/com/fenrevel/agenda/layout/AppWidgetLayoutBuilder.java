/*
 * Builds the RemoteViews for one app widget from that widget's own preferences. The constructor
 * loads the preferences, the provider class name, the row tint values and two helpers. Subclasses
 * implement prepare, prepareSample and build and must store their layout in views, which this
 * class only reads, before calling any of the protected helpers. Those helpers apply the skin
 * images and tints, hide disabled skin backgrounds, set up the two toolbars and the current-date
 * title, and draw the optional right-hand buttons. setSkin has to run before generateButtons,
 * because generateButtons reads the skin field that setSkin assigns.
 */
package com.fenrevel.agenda.layout;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;

import com.fenrevel.agenda.util.AbsoluteFontSizeWrapper;
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.layout.util.AgendaWidgetClickHelper;
import com.fenrevel.agenda.layout.util.BitmapHelper;
import com.fenrevel.agenda.preference.AgendaWidgetPreferenceHelper;
import com.fenrevel.agenda.skin.ResourceSkin;
import com.fenrevel.agenda.skin.util.SkinHelper;
import com.fenrevel.agenda.util.AWPreferenceUtils;
import com.threefiftynice.android.preference.ListPreferenceMultiSelect;

import java.util.Arrays;
import java.util.List;

public abstract class AppWidgetLayoutBuilder {
	
	private static final String TAG = AppWidgetLayoutBuilder.class.getName();
	
	// [toolbar location][elements uri, elements default]
	public static final int[][] TOOLBARS = {
		{R.string.primary_toolbar_elements_uri, R.string.primary_toolbar_elements_default},
		{R.string.secondary_toolbar_elements_uri, R.string.secondary_toolbar_elements_default}
	};
	
	// [toolbar location][R.id, onClick uri, default uri]
	public static final int[][][] TOOLBAR_RESOURCES = {
		{
			{R.id.toolbar_1_button_1, R.string.top_toolbar_button_1_click_action_uri, R.string.toolbar_button_1_click_action_default},
			{R.id.toolbar_1_button_2, R.string.top_toolbar_button_2_click_action_uri, R.string.toolbar_button_2_click_action_default},
			{R.id.toolbar_1_button_3, R.string.top_toolbar_button_3_click_action_uri, R.string.toolbar_button_top_3_click_action_default},
			{R.id.toolbar_1_current_date_button},
			{R.id.current_date_container_1}
		},
		{
			{R.id.toolbar_2_button_1, R.string.toolbar_button_1_click_action_uri, R.string.toolbar_button_1_click_action_default},
			{R.id.toolbar_2_button_2, R.string.toolbar_button_2_click_action_uri, R.string.toolbar_button_2_click_action_default},
			{R.id.toolbar_2_button_3, R.string.toolbar_button_3_click_action_uri, R.string.toolbar_button_3_click_action_default},
			{R.id.toolbar_2_current_date_button},
			{R.id.current_date_container_2}
		}
	};
	
	protected int mAppWidgetId;
	/**
	 * Layout being built. A subclass assigns it, every protected helper writes into it, and
	 * getViews returns it unchanged.
	 */
	protected RemoteViews views;
	protected Context mContext;
	protected SharedPreferences mPrefs;
	protected String providerName;
	/**
	 * Null until setSkin runs. generateButtons reads its right-button backgrounds, so it fails if
	 * called first.
	 */
	protected ResourceSkin skin;
	/**
	 * Row tint colour and alpha are read once, in the constructor, and used only by
	 * setRowBackgroundResource when the row background is enabled.
	 */
	protected int mRowBackgroundColor;
	protected int mRowBackgroundTransparency;
	protected BitmapHelper bitmapHelper;
	protected AgendaWidgetClickHelper agendaWidgetClickHelper;
	
	/**
	 * Set this to the component class name of the widget's provider
	 * @param name
	 */
	public void setProviderName(String name)  {
		// Overwrites the name the constructor took from AppWidgetManager, including the empty
		// string stored when that lookup failed.
		providerName = name;
	}
	
	/**
	 * Create and initialize a new AppWidgetLayoutBuilder with a context, preferences and 
	 * other per-layout info.
	 * @param context
	 * @param appWidgetId
	 * @param prefs
	 */
	public AppWidgetLayoutBuilder(Context context, int appWidgetId, SharedPreferences prefs) {
		// The builder keeps the application context for all resource and preference lookups, but
		// BitmapHelper on the line further down receives the caller's context as passed.
		mContext = context.getApplicationContext();
		mAppWidgetId = appWidgetId;
		// Preferences are looked up per widget id through AWPreferenceUtils, so each widget
		// instance reads its own settings.
		mPrefs = AWPreferenceUtils.fetchPreferences(mContext, appWidgetId);
		// getAppWidgetInfo returns null for an id with no bound widget. Reading provider then
		// throws NullPointerException, which is caught and leaves providerName as "".
		try {
			this.providerName = AppWidgetManager.getInstance(mContext).getAppWidgetInfo(appWidgetId).provider.getClassName();
		} catch (NullPointerException e) {
			this.providerName = "";
		}
		// When the stored value is missing, the defaults come from integer resources.
		mRowBackgroundColor = mPrefs.getInt(mContext.getString(R.string.row_background_colour_uri), 
				mContext.getResources().getInteger(R.integer.row_background_color_default));
		mRowBackgroundTransparency = mPrefs.getInt(mContext.getString(R.string.row_background_transparency_uri), 
				mContext.getResources().getInteger(R.integer.row_background_transparency_default));
		bitmapHelper = new BitmapHelper(context);
		agendaWidgetClickHelper = new AgendaWidgetClickHelper(mContext, mPrefs, mAppWidgetId);
	}
	
	/* Hook for pre-build calculations and setup. */
	public abstract boolean prepare();
	
	/* Hook for pre-build and sample data setup. */
	public abstract boolean prepareSample();
	
	/* Build the appwidget layout. */
	public abstract RemoteViews build();
	
	/*
	 * Get the result RemoteViews. 
	 */
	public RemoteViews getViews() {
		return views;
	}
	
	protected void generateHeaderAndFooter() {
		
		// Both toolbars are shown when their preferences have never been set.
		boolean useHeader = mPrefs.getBoolean(mContext.getString(R.string.show_primary_toolbar_uri), true);
		boolean useFooter = mPrefs.getBoolean(mContext.getString(R.string.show_secondary_toolbar_uri), true);
		
		if(useHeader) {
			Toolbar topToolbar = new Toolbar(mContext, mAppWidgetId, TOOLBAR_RESOURCES[Toolbar.TOP_TOOLBAR], TOOLBARS[Toolbar.TOP_TOOLBAR]);
			topToolbar.applyButtonVisibilityAndIntents(views);
			
			// hasDate only becomes true inside applyButtonVisibilityAndIntents, so the date is
			// filled in only after that call and only for a toolbar whose element list includes
			// the date.
			if(topToolbar.hasDate) {
				updateCurrentDate(topToolbar);
			}
			views.setViewVisibility(R.id.top_toolbar, View.VISIBLE);
		}
		else {
			views.setViewVisibility(R.id.top_toolbar, View.GONE);
		}

		if(useFooter) {
			Toolbar bottomToolbar = new Toolbar(mContext, mAppWidgetId, TOOLBAR_RESOURCES[Toolbar.BOTTOM_TOOLBAR], TOOLBARS[Toolbar.BOTTOM_TOOLBAR]);
			bottomToolbar.applyButtonVisibilityAndIntents(views);
			
			if(bottomToolbar.hasDate) {
				updateCurrentDate(bottomToolbar);
			}
			views.setViewVisibility(R.id.bottom_toolbar, View.VISIBLE);
		}
		else {
			views.setViewVisibility(R.id.bottom_toolbar, View.GONE);
		}			
	}
	
	/**
	 * Update the {@link TextView} containing Today's date
	 */
	protected void updateCurrentDate(Toolbar toolbar) {
		// Colour key is a literal string, not a resource. It defaults to opaque white.
		int textColor = mPrefs.getInt("current_date_text_color", 0xFFFFFFFF);
		// Gravity is stored as a string and parsed here. The default "17" is Gravity.CENTER
		// (CENTER_HORIZONTAL 1 | CENTER_VERTICAL 16). A non-numeric stored value throws
		// NumberFormatException.
		int textGravity = Integer.parseInt(mPrefs.getString(mContext.getString(R.string.current_date_text_gravity_uri), "17"));

		views.setTextColor(toolbar.mToolbarResources[Toolbar.BUTTON_DATE][Toolbar.ID], textColor);
		views.setTextViewText(toolbar.mToolbarResources[Toolbar.BUTTON_DATE][Toolbar.ID], getCurrentDateText());
		boolean singleLine = mPrefs.getBoolean(mContext.getString(R.string.current_date_single_line_uri), true);
		if (singleLine) {
			// Single-line mode is only switched on. When the preference is false, nothing is
			// reset, so the layout's own setting stays.
			views.setBoolean(toolbar.mToolbarResources[Toolbar.BUTTON_DATE][Toolbar.ID] , "setSingleLine", true);
			views.setInt(toolbar.mToolbarResources[Toolbar.BUTTON_DATE][Toolbar.ID], "setMaxLines", 1);
		}

		// Exact comparison with Gravity.LEFT (3). A combined value such as LEFT|CENTER_VERTICAL
		// (19) therefore hides the padding. Both toolbars' paddings are toggled whichever toolbar
		// was passed in.
		if (textGravity == Gravity.LEFT) {
			views.setViewVisibility(R.id.toolbar_1_left_padding, View.VISIBLE);
			views.setViewVisibility(R.id.toolbar_2_left_padding, View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.toolbar_1_left_padding, View.GONE);
			views.setViewVisibility(R.id.toolbar_2_left_padding, View.GONE);
		}
		// The gravity goes on the date's container view, not on the text view itself.
		views.setInt(toolbar.mToolbarResources[Toolbar.BUTTON_DATE_CONTAINER][Toolbar.ID], "setGravity", textGravity);
	}
	
	/**
	 * Convenience function to generate the current date string
	 * Remember, calling this twice will return two different values 
	 * if the time wraps over a minute.
	 * 
	 * @return
	 */
	protected Spanned getCurrentDateText() {
		// Title mode decides the text. The current-date value formats today, the custom value uses
		// free text, and any other value is parsed as an index into widget_title_entries. A
		// non-numeric or out-of-range value throws.
		String titleValue = mPrefs.getString(mContext.getString(R.string.widget_title_uri), mContext.getString(R.string.array_widget_title_current_date_value));
		SpannableStringBuilder title = new SpannableStringBuilder();
		
		if (titleValue.equals(mContext.getString(R.string.array_widget_title_current_date_value))) {
			// Simple mode maps LONG and MEDIUM to fixed patterns. Any other stored value falls
			// through to the short numeric MM/dd/yy pattern.
			if (mPrefs.getBoolean("use_simple_current_date_format", false)) {
				CharSequence simpleDateFormat = mPrefs.getString("current_date_simple", "LONG");
				if (simpleDateFormat.equals("LONG")) {
					title.append(formatTodayDateWithFormatString("EEEE, MMMM dd, yyyy"));
				} else if (simpleDateFormat.equals("MEDIUM")) {
					title.append(formatTodayDateWithFormatString("MMMM dd, yyyy"));
				} else {
					title.append(formatTodayDateWithFormatString("MM/dd/yy"));
				}
			} else {
				// Otherwise the user's own DateFormat pattern is used, with the resource default
				// when none is stored.
				title.append(formatTodayDateWithFormatString(mPrefs.getString(mContext.getString(R.string.current_date_format_uri), mContext.getString(R.string.current_date_format_default))).toString());
			}
		} else if (titleValue.equals(mContext.getString(R.string.array_widget_title_custom_value))) {
			title.append(mPrefs.getString("widget_title_custom_value", ""));
		} else {
			title.append(mContext.getResources().getTextArray(R.array.widget_title_entries)[Integer.parseInt(titleValue)]);
		}

		String family = mPrefs.getString("current_date_text_type", AgendaWidgetPreferenceHelper.getTypefaceDefault("current_date_text"));
		int fontStyle = Integer.parseInt(mPrefs.getString("current_date_text_style", AgendaWidgetPreferenceHelper.OldDefaults.getStyleDefault("current_date_text")));
		// Default text size is 15, raised to 19 on screens whose size class is XLARGE. A stored
		// size overrides either.
		int defaultSize = 15;
		if ((mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			defaultSize = 19;
		}
		int fontSize = mPrefs.getInt("current_date_text_size", defaultSize);
		// Style, typeface and size spans each cover the whole title, from 0 to its current length.
		// The style comes from a stored string parsed as a Typeface style int.
		title.setSpan(new StyleSpan(fontStyle), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		title.setSpan(new TypefaceSpan(family), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		AbsoluteSizeSpan sizeSpan;
		// Parses the string SDK field rather than SDK_INT. From Eclair on, the wrapper builds the
		// span with a true flag. Older releases get the single-argument pixel constructor.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
			sizeSpan = AbsoluteFontSizeWrapper.getAbsoluteSizeSpan(fontSize, true);
		} else {
			sizeSpan = new AbsoluteSizeSpan(fontSize);
		}
		title.setSpan(sizeSpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return title;
	}
	
	/**
	 * Formats the current time with an android.text.format.DateFormat pattern. First, every
	 * lowercase 'w' is replaced with the week number from Time.getWeekNumber. For example, "EEE w"
	 * in week 12 becomes "EEE 12" before formatting. This also rewrites a 'w' inside quoted
	 * literal text.
	 */
	private CharSequence formatTodayDateWithFormatString(String format) {
		
		// Replace "w" in the format with the current week number
		long now = System.currentTimeMillis();
		if (format.contains("w")) {
			Time t = new Time();
			t.set(now);
			format = format.replace("w", String.valueOf(t.getWeekNumber()));
		}
		
		// Reads the clock again instead of reusing now, so the week number and the formatted date
		// come from two separate readings.
		return DateFormat.format(format, System.currentTimeMillis()).toString();
	}
	
	protected void setRowBackgroundResource(RemoteViews remoteViews, boolean useRowBackground) {
		// When enabled, the row background is made visible. Only on API level 8 or higher is it
		// given the white nine-patch tinted by the stored colour and alpha. Below 8 only
		// visibility changes.
		if (useRowBackground) {
			remoteViews.setViewVisibility(R.id.row_background, View.VISIBLE);
			if(Build.VERSION.SDK_INT >= 8) {
				remoteViews.setImageViewResource(R.id.row_background, R.drawable.white_square_nine);
				remoteViews.setInt(R.id.row_background, "setColorFilter", mRowBackgroundColor);
				remoteViews.setInt(R.id.row_background, "setAlpha", mRowBackgroundTransparency);
			}
		} else {
			remoteViews.setViewVisibility(R.id.row_background, View.GONE);
		}
		
		// Divider defaults to on. Its image is always set, but colour and alpha come from
		// preferences with integer-resource defaults and are applied only on API level 8 or
		// higher.
		if (mPrefs.getBoolean(mContext.getString(R.string.use_row_divider_uri), true)) {
			remoteViews.setViewVisibility(R.id.row_divider, View.VISIBLE);
			remoteViews.setImageViewResource(R.id.row_divider, R.drawable.row_bg_white_no_padding);
			int dividerColor = mPrefs.getInt(mContext.getString(R.string.row_divider_color_uri), mContext.getResources().getInteger(R.integer.row_divider_color_default));
			int dividerTransparency = mPrefs.getInt(mContext.getString(R.string.row_divider_transparency_uri), mContext.getResources().getInteger(R.integer.row_divider_transparency_default));
			if(Build.VERSION.SDK_INT >= 8) {
				remoteViews.setInt(R.id.row_divider, "setColorFilter", dividerColor);
				remoteViews.setInt(R.id.row_divider, "setAlpha", dividerTransparency);
			}
		} else {
			remoteViews.setViewVisibility(R.id.row_divider, View.GONE);
		}
	}
	
	protected void toggleSkinElements() {
		// The stored multi-select string is split by ListPreferenceMultiSelect. A listed number
		// keeps its background, and anything unlisted is hidden. This method never sets VISIBLE,
		// so shown backgrounds keep the layout's own visibility.
		String[] values = ListPreferenceMultiSelect.parseStoredValue(mPrefs.getString(mContext.getString(R.string.disable_skin_elements_uri), mContext.getString(R.string.disable_skin_elements_default)));
		if (values != null) {
			List<String> providers = Arrays.asList(values);
			// Value 0 controls both orientation variants of the middle background, 4 the top
			// toolbar background and 3 the bottom one. For example, a stored list of 0 and 3 hides
			// only top_toolbar_bg.
			if (!providers.contains(String.valueOf(0))) {
				views.setViewVisibility(R.id.row_container_background_port, View.GONE);
				views.setViewVisibility(R.id.row_container_background_land, View.GONE);
			}
			if (!providers.contains(String.valueOf(4))) {
				views.setViewVisibility(R.id.top_toolbar_bg, View.GONE);
			}
			if (!providers.contains(String.valueOf(3))) {
				views.setViewVisibility(R.id.bottom_toolbar_bg, View.GONE);
			}
		} else {
			// A null parse result hides all four backgrounds.
			views.setViewVisibility(R.id.row_container_background_port, View.GONE);
			views.setViewVisibility(R.id.row_container_background_land, View.GONE);
			views.setViewVisibility(R.id.top_toolbar_bg, View.GONE);
			views.setViewVisibility(R.id.bottom_toolbar_bg, View.GONE);
		}
	}
	
	protected void generateButtons() {

		// Both right buttons are off by default. Colour defaults to 0xC9FFFFFF and alpha to 0xFF,
		// and one pair is shared by both buttons.
		boolean rightButtonOne = mPrefs.getBoolean(
				mContext.getString(R.string.show_right_button_one_uri), false);
		boolean rightButtonTwo = mPrefs.getBoolean(
				mContext.getString(R.string.show_right_button_two_uri), false);
		
		// Colour and alpha are looked up before either button is checked, so both are read even
		// when no button is shown.
		int buttonColor = mPrefs.getInt(mContext.getResources().getString(
						R.string.right_button_color_uri), 0xC9FFFFFF);
		int buttonAlpha = mPrefs.getInt(mContext.getResources().getString(
						R.string.right_button_transparency_uri), 0xFF);
		
		if (rightButtonOne) {
			views.setOnClickPendingIntent(R.id.right_button_one,
					agendaWidgetClickHelper.getRightButtonOneClickPendingIntent());
			views.setViewVisibility(R.id.right_button_one, View.VISIBLE);
			
			int height = mContext.getResources().getDimensionPixelSize(R.dimen.button_height);
			int width = mContext.getResources().getDimensionPixelSize(R.dimen.button_width);
			
			// The button image is rendered as a bitmap from the skin background in the given
			// colour and alpha, at the pixel size taken from the button_height and button_width
			// dimensions.
			Bitmap b = bitmapHelper.generateBitmap(buttonColor, buttonAlpha, skin.rightButtonBackground1, height, width);
			views.setImageViewBitmap(R.id.right_button_one, b);
		} else {
			views.setViewVisibility(R.id.right_button_one, View.GONE);
		}		

		if (rightButtonTwo) {
			views.setOnClickPendingIntent(R.id.right_button_two,
					agendaWidgetClickHelper.getRightButtonTwoClickPendingIntent());
			views.setViewVisibility(R.id.right_button_two, View.VISIBLE);
			
			int height = mContext.getResources().getDimensionPixelSize(R.dimen.button_height);
			int width = mContext.getResources().getDimensionPixelSize(R.dimen.button_width);
			
			Bitmap b = bitmapHelper.generateBitmap(buttonColor, buttonAlpha, skin.rightButtonBackground2, height, width);
			views.setImageViewBitmap(R.id.right_button_two, b);
		} else {
			views.setViewVisibility(R.id.right_button_two, View.GONE);
		}
	}
	
	protected void setSkin() {
		boolean customSkin = mPrefs.getBoolean(
				mContext.getResources().getString(R.string.skin_customization_uri),
				false);
		
		// Resolves the skin for this widget id and stores it in the field that generateButtons
		// depends on.
		skin = SkinHelper
				.getCurrentResourceSkin(mContext, mAppWidgetId);
		
		// Set the icons for the toolbar buttons
		views.setImageViewResource(R.id.toolbar_1_button_1, skin.topToolbarButtonIcon1);
		// Toolbar icons come from the skin whether or not customisation is on.
		views.setImageViewResource(R.id.toolbar_1_button_2, skin.topToolbarButtonIcon2);
		views.setImageViewResource(R.id.toolbar_1_button_3, skin.topToolbarButtonIcon3);

		views.setImageViewResource(R.id.toolbar_2_button_1, skin.toolbarButtonIcon1);
		views.setImageViewResource(R.id.toolbar_2_button_2, skin.toolbarButtonIcon2);
		views.setImageViewResource(R.id.toolbar_2_button_3, skin.toolbarButtonIcon3);
		
		if (customSkin) {
			// Custom colour and transparency defaults are string resources parsed with
			// Integer.parseInt, so those strings must hold plain decimal integers.
			int bgColor = mPrefs.getInt(mContext.getString(R.string.widget_background_colour_uri), Integer.parseInt(mContext.getString(R.string.widget_background_color_default)));
			int bgTransparency = mPrefs.getInt(mContext.getString(R.string.background_transparency_uri), Integer.parseInt(mContext.getString(R.string.background_transparency_default)));
			int toolbarColor = mPrefs.getInt(mContext.getString(R.string.toolbar_background_colour_uri), Integer.parseInt(mContext.getString(R.string.toolbar_background_color_default)));
			int toolbarTransparency = mPrefs.getInt(mContext.getString(R.string.toolbar_transparency_uri), Integer.parseInt(mContext.getString(R.string.toolbar_transparency_default)));

			// With customisation on, the background images and their colour filter and alpha are
			// set only on API level 8 or higher. Without customisation, the images are set on
			// every level with no tint.
			if (Build.VERSION.SDK_INT >= 8) {
				views.setImageViewResource(R.id.top_toolbar_bg, skin.headerBackground);
				views.setImageViewResource(R.id.bottom_toolbar_bg, skin.footerBackground);
				views.setImageViewResource(R.id.row_container_background_port, skin.middleBackground);
				views.setImageViewResource(R.id.row_container_background_land, skin.middleBackground);
				views.setInt(R.id.top_toolbar_bg, "setColorFilter", toolbarColor);
				views.setInt(R.id.top_toolbar_bg, "setAlpha", toolbarTransparency);
				views.setInt(R.id.bottom_toolbar_bg, "setColorFilter", toolbarColor);
				views.setInt(R.id.bottom_toolbar_bg, "setAlpha", toolbarTransparency);
				views.setInt(R.id.row_container_background_port, "setColorFilter", bgColor);
				views.setInt(R.id.row_container_background_port, "setAlpha", bgTransparency);
				views.setInt(R.id.row_container_background_land, "setColorFilter", bgColor);
				views.setInt(R.id.row_container_background_land, "setAlpha", bgTransparency);
			}
		} else {
			views.setImageViewResource(R.id.top_toolbar_bg, skin.headerBackground);
			views.setImageViewResource(R.id.bottom_toolbar_bg, skin.footerBackground);
			views.setImageViewResource(R.id.row_container_background_port, skin.middleBackground);
			views.setImageViewResource(R.id.row_container_background_land, skin.middleBackground);
		}
	}
}
