/*
 * Builds the appearance preference screen for one widget, or for shared settings when no widget ID
 * arrives, and reacts to changes made on it. onCreate reads the widget ID, loads that widget's
 * SharedPreferences into mPrefs, points the preference manager at the matching file and inflates
 * the XML screen. It then adds generated text preference sets and a 'change all' size picker, and
 * wires listeners that write derived values (per-row sizes, colours and styles, or text colours
 * for a light or dark skin) straight into mPrefs. When skin customization is on, GenerateTask
 * renders skin bitmaps for every current widget off the UI thread and then broadcasts a widget
 * update. The result code set in onPause and finish depends on whether skin customization is on.
 */
package com.fenrevel.agenda.activity;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.evvefen.android.preference.PreferenceSet;
import com.evvefen.android.preference.PreferenceSetInfo;
import com.evvefen.android.preference.impl.TextPreferenceSet;
import com.belvelio.android.picker.NumberPickerPreference;
import com.fenrevel.agenda.Agenda;
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.preference.AgendaWidgetPreferenceHelper;
import com.fenrevel.agenda.preference.ScrollingTextPreferenceSet;
import com.fenrevel.agenda.preference.SharedPreferencesManager;
import com.fenrevel.agenda.preference.ThemePreferenceClickListener;
import com.fenrevel.agenda.skin.ResourceSkin;
import com.fenrevel.agenda.skin.util.SkinBitmapGenerator;
import com.fenrevel.agenda.skin.util.SkinHelper;
import com.fenrevel.agenda.util.AWPreferenceUtils;
import com.fenrevel.agenda.util.WidgetHelper;
import com.fenrevel.agenda.widget.AbstractAgendaWidget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Displays the appearance screen of the preferences.
 */
public class SimpleAppearanceSettingsActivity extends PreferenceActivity {

	/**
	 * Log tag used when GenerateTask finishes.
	 */
	String TAG = "AppearanceSettingsActivity";

	/**
	 * The appWidget ID for this activity. Set if we are editing preferences for
	 * a specific widget
	 */
	int mAppWidgetId;

	/**
	 * Shared preferences for this widget, obtained from SharedPreferencesManager
	 */
	SharedPreferences mPrefs;

	/**
	 * A list of themes for faster access
	 */
	private List<String> mThemes;

	/**
	 * In Plus mode?
	 */
	private boolean mPlusVersion = false;

	/**
	 * Does this preference change require a full update?
	 */
	private boolean mFullUpdate;

	/**
	 * Attached only to the current skin preference. It reads the skin held in mPrefs as the old
	 * value and passes both skins to skinChanged, then returns true so the new skin is always
	 * accepted.
	 */
	Preference.OnPreferenceChangeListener skinChangeListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String preferenceKey = preference.getKey();

			// offer to adjust text colours when switching between light and dark skins
			if (preferenceKey.equals(
					getString(R.string.current_skin_uri))) {

				// With no stored skin, the bubble default is used as the old skin when skinChanged
				// decides between light and dark.
				skinChanged((String) newValue, mPrefs.getString(preferenceKey,
						getString(R.string.array_skin_bubble)));
			}

			return true;
		}
	};

	/**
	 * Shared by the three 'change all' preferences and told apart by key. Each one fans its value
	 * out to every key in ROW_TEXT_PREFERENCES. For a row key k, setting the colour writes k +
	 * '_color'. A key matching none of the three only commits an empty edit, and true is always
	 * returned so the 'all' value itself is saved.
	 */
	private Preference.OnPreferenceChangeListener allChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			SharedPreferences.Editor editor = mPrefs.edit();

			if (preference.getKey().equals(
					getString(R.string.text_all_size_uri))) {
				// Scrolling mode stores sizes under separate '_scrolling_size' keys, in line with
				// the 1 to 3 picker that onCreate builds in that mode instead of the 1 to 24 one.
				boolean scrolling = mPrefs.getBoolean("use_scrolling",
						false);
				for (String key : AgendaWidgetPreferenceHelper.ROW_TEXT_PREFERENCES) {
					if (scrolling) {
						editor.putInt(key + "_scrolling_size", (Integer) newValue);
					} else {
						editor.putInt(key + "_size", (Integer) newValue);
					}
				}

			} else if (preference.getKey().equals(
					getString(R.string.text_all_color_uri))) {
				for (String key : AgendaWidgetPreferenceHelper.ROW_TEXT_PREFERENCES) {
					editor.putInt(key + "_color", (Integer) newValue);
				}

			} else if (preference.getKey().equals(
					getString(R.string.text_all_style_uri))) {
				for (String key : AgendaWidgetPreferenceHelper.ROW_TEXT_PREFERENCES) {
					editor.putString(key + "_style", (String) newValue);
				}

			}
			// commit writes synchronously, so the per-row values are stored before the handler
			// returns.
			editor.commit();
			return true;
		}
	};

	/**
	 * Guards switching skin customization on; unchecking passes straight through with true.
	 * Checking shows a warning that cannot be cancelled and returns the confirmed field rather
	 * than accepting the new value directly. The Yes button then stores the flag in mPrefs and
	 * checks the box itself.
	 */
	Preference.OnPreferenceChangeListener skinColorChangeListener = new Preference.OnPreferenceChangeListener() {
		/**
		 * True if the warning message is confirmed
		 */
		boolean confirmed;

		@Override
		public boolean onPreferenceChange(final Preference preference, Object newValue) {
			// The listener is attached only to the skin customization preference, which must be a
			// CheckBoxPreference for this cast.
			final CheckBoxPreference p = (CheckBoxPreference) preference;
			if (((Boolean) newValue).booleanValue()) {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						SimpleAppearanceSettingsActivity.this);
				builder.setTitle("WARNING")
						.setMessage(
								"Skin customization allows you to modify widget colors and transparency, on older devices it can cause trouble. If you experience crashing please turn it off :)! \nWould you still like continue?")
						.setCancelable(false)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								SharedPreferences.Editor e = mPrefs.edit();
								e.putBoolean(
										getString(R.string.skin_customization_uri),
										true);
								e.commit();
								// Checking the box through the preference also updates the box
								// shown on screen, after the key has already been committed to
								// mPrefs.
								p.setChecked(true);

							}
						})
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});
				builder.create();
				builder.show();

				return confirmed;
			}
			return true;
		}
	};

	/**
	 * Order matters here. The widget ID must be read before mPrefs is loaded and the preference
	 * file name is set. Every findPreference call needs the inflated XML. setupTextPreferences
	 * relies on mPlusVersion, and appendPlusRequired runs once all preferences exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Without extras, mAppWidgetId keeps the int default of 0. The INVALID_APPWIDGET_ID
		// default applies only when extras exist but lack the key.
		if (extras != null) {
			mAppWidgetId = extras.getInt("appWidgetId",
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		initializeMaps();

		// Load the shared preferences for this widget
		this.mPrefs = SharedPreferencesManager.getSharedPreferencesManager()
				.getSharedPreferences(getApplicationContext(), mAppWidgetId);

		// When per-widget settings are chosen, the preference screen saves to a file named after
		// the widget ID, for example "42", else to the shared "-9". This must happen before
		// addPreferencesFromResource so the inflated preferences read and write that file.
		this.getPreferenceManager().setSharedPreferencesName(
				AWPreferenceUtils.getExpectedPreferencesName(this, mAppWidgetId));

		// Read before setupTextPreferences, which disables the Plus-only text options when this is
		// false.
		mPlusVersion = Agenda
				.plusVersion(getApplicationContext());

		addPreferencesFromResource(R.xml.appearance_preferences);

		// setup skin change reminder
		findPreference(
				getString(R.string.current_skin_uri)).setOnPreferenceChangeListener(
				skinChangeListener);

		// start long generate task if required
		if (!SkinHelper.skinExists(getApplicationContext(), mAppWidgetId, mPrefs.getBoolean(
				this.getString(R.string.skin_use_sdcard_uri), true))
				&& mPrefs.getBoolean(
						this.getString(R.string.skin_customization_uri),
						false)) {
			// Runs only when customization is on and no skin exists yet for this widget. The
			// sdcard flag passed to skinExists defaults to true. onStop starts another run
			// whenever customization is on.
			new GenerateTask().execute();
		}

		setupTextPreferences();

		// skin customization warning reminder
		findPreference(getText(R.string.skin_customization_uri)).setOnPreferenceChangeListener(skinColorChangeListener);

		// Add the 'Change all' preferences
		// add text_all_size_preference
		Preference allSize;
		// The 'all size' picker follows the scrolling flag. With scrolling it ranges 1 to 3 with
		// default 2; otherwise it ranges 1 to 24 with default 13. Order 2 places it near the top
		// of the text category. The flag is read once, when the screen is created.
		boolean scrolling = mPrefs.getBoolean("use_scrolling",
				false);
		if (scrolling) {
			allSize = new NumberPickerPreference(this, 1, 3);
			allSize.setKey(this.getString(R.string.text_all_size_uri));
			allSize
					.setTitle(R.string.text_all_size_title);
			allSize.setOrder(2);
			allSize.setDefaultValue(2);
		} else {
			allSize = new NumberPickerPreference(this, 1, 24);
			allSize.setKey(this.getString(R.string.text_all_size_uri));
			allSize
					.setTitle(R.string.text_all_size_title);
			allSize.setOrder(2);
			allSize.setDefaultValue(13);
		}
		// cat_text_uri must name a PreferenceCategory in the XML, or this cast fails.
		PreferenceCategory textCategory = (PreferenceCategory) this
				.findPreference(this.getText(R.string.cat_text_uri));
		textCategory.addPreference(allSize);


		// setup text_all_color preferences
		Preference textAllColor = this
				.findPreference(this.getText(R.string.text_all_color_uri));

		// setup text_all_style preferences
		Preference textAllStyle = this
				.findPreference(this.getText(R.string.text_all_style_uri));

		// All three 'change all' preferences share one listener, which dispatches on the
		// preference key.
		textAllColor.setOnPreferenceChangeListener(allChangeListener);

		textAllStyle.setOnPreferenceChangeListener(allChangeListener);

		allSize.setOnPreferenceChangeListener(allChangeListener);

		appendPlusRequired();

	}

	/**
	 * Adds the preferences of a preference set to the given group and sets up
	 * their dependencies.
	 * @param p
	 * @param ps
	 */
	protected void addPreferenceScreenFromPreferenceBundle(PreferenceSet p,
			PreferenceGroup ps) {
		// The set's root preference is added to the group first, and its dependencies are set only
		// once it is attached there.
		ps.addPreference(p.getPreferences());
		p.setDependencies();
	}

	/**
	 * This initializes the maps
	 */
	private void initializeMaps() {
		// Initialize the list of themes
		mThemes = new ArrayList<String>(Arrays.asList(this.getString(R.string.preset_g_chrome_bubble_uri),
				this.getString(R.string.preset_nuthin_but_nebula_uri),
				this.getString(R.string.preset_classic_uri),
				this.getString(R.string.preset_large_uri),
				this.getString(R.string.preset_bubbles_blue_uri),
				this.getString(R.string.preset_row_view_uri),
				this.getString(R.string.preset_row_view_uri),
				this.getString(R.string.preset_black_and_white_uri),
				this.getString(R.string.preset_minimalist_with_date_uri), 
				this.getString(R.string.preset_small_uri)));
	}

	

	/**
	 * Check if a preference key is one of the theme presets
	 * 
	 * @param key
	 *            The preference key
	 * @return bool True if this key is a theme preset
	 */
	private boolean isThemeOrSkinPreference(String key) {
		// mThemes is filled by initializeMaps in onCreate, so this can only be called after that.
		return mThemes.contains(key);
	}

	/**
	 * Returns true for every click after the superclass has handled it. mFullUpdate is cleared on
	 * each click and set only for theme presets. A preset is applied through
	 * ThemePreferenceClickListener using a new editor on mPrefs. After that, the current date text
	 * colour is written: black for the black-and-white preset, white for any other preset.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		super.onPreferenceTreeClick(preferenceScreen, preference);

		// do not perform a full update
		mFullUpdate = false;

		String key = preference.getKey();
		// Comparing from the resource side keeps preferences without a key, whose getKey is null,
		// from throwing. A null key also fails the mThemes lookup.
		if (this.getText(R.string.toggle_skin_elements_uri).equals(key)) {
			// set refresh skins to true
			setLayoutChangedRefreshTrue();
			
		} else if (isThemeOrSkinPreference(key)) {
			// perform a full update
			mFullUpdate = true;

			// setup appropriate preference listener
			Preference.OnPreferenceClickListener listener = new ThemePreferenceClickListener(this, mPrefs.edit());
			listener.onPreferenceClick(preference);
			
			if (key.equals(getString(R.string.preset_black_and_white_uri))) {
				mPrefs.edit().putInt("current_date_text_color", Color.BLACK).commit();
			} else {
				mPrefs.edit().putInt("current_date_text_color", Color.WHITE).commit();
			}
			
		}
		return true;
	};

	/**
	 * Ensures that skins are refreshed when this activity next finishes 
	 */
	private void setLayoutChangedRefreshTrue() {
		// The refresh flag goes to the ID 0 preferences, not to mPrefs, so it is shared by all
		// widgets. It is set on each toggle-skin-elements click and on every onPause.
		SharedPreferences.Editor prefsEditor = SharedPreferencesManager
				.getSharedPreferencesManager().getSharedPreferences(
						getApplicationContext(), 0).edit();
		prefsEditor.putBoolean(
				getString(R.string.force_refresh_uri), true);
		prefsEditor.commit();
	}

	/**
	 * Add string which specifies 'Plus Version Required' to appropriate prefs
	 */
	private void appendPlusRequired() {
		// A single key is checked. findPreference must find it, or p is null. The summary changes
		// only while that preference is disabled.
		String preferenceKeys[] = {

				this.getString(R.string.use_global_color_symbol_uri)

		};

		// For each disabled preference in list, append Plus Version Required
		for (String key : preferenceKeys) {
			Preference p = (Preference) findPreference(key);
			if (!p.isEnabled()) {
				String newString = this.getString(R.string.plus_required);
				p.setSummary(newString);
			}
		}
	}

	/**
	 * This is called when a skin is changed
	 * 
	 * @param skin
	 */
	private void skinChanged(String skin, String oldSkin) {

		// Only white and semi-white count as light skins. A dialog appears only when the change
		// crosses between light and dark. Going from bubble to white is lighter and offers black
		// text; going from white to bubble is darker and offers white text. A change within the
		// same class shows nothing.
		boolean lighterSkin = false;
		boolean darkerSkin = false;

		boolean oldWasLight;

		if (oldSkin.equals(getString(R.string.array_skin_white))
				|| oldSkin.equals(getString(R.string.array_skin_semi_white))) {

			oldWasLight = true;
		} else {
			oldWasLight = false;
		}

		boolean newIsLight;
		if (skin.equals(getString(R.string.array_skin_white))
				|| skin.equals(getString(R.string.array_skin_semi_white))) {

			newIsLight = true;
		} else {
			newIsLight = false;
		}

		if (newIsLight && !oldWasLight) {
			lighterSkin = true;
		} else if (!newIsLight && oldWasLight) {
			darkerSkin = true;
		}

		if (lighterSkin || darkerSkin) {
			final int textColorValue;
			final int headerColorValue;
			String message;
			// The row date colour is white in both directions; only the other four text colours
			// switch.
			if (lighterSkin) {
				message = getString(R.string.lighter_skin);
				textColorValue = Color.BLACK;
				headerColorValue = Color.WHITE;
			} else {
				message = getString(R.string.darker_skin);
				textColorValue = Color.WHITE;
				headerColorValue = Color.WHITE;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message).setCancelable(true)
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Yes writes five text colour keys to mPrefs in one commit; No
									// changes nothing.
									SharedPreferences.Editor editor = mPrefs.edit();

									editor.putInt("event_text_color",
											textColorValue);

									editor.putInt("row_time_text_color",
											textColorValue);

									editor.putInt("row_date_text_color",
											headerColorValue);

									editor.putInt("current_date_text_color",
											textColorValue);

									editor.putInt("allday_event_text_color",
											textColorValue);
									editor.commit();
									dialog.dismiss();
								}
							})
					.setNegativeButton(getString(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
			builder.create();
			builder.show();
		}

	}

	/**
	 * Flags a skin refresh, then sets RESULT_OK when customization is off and result code 201 when
	 * it is on, before the superclass pause runs.
	 */
	@Override
	public void onPause() {
		
		setLayoutChangedRefreshTrue();

		// update widget
		if (!mPrefs.getBoolean(getString(R.string.skin_customization_uri), false)) {
			setResult(android.app.Activity.RESULT_OK);
		} else {
			setResult(201);
		}

		super.onPause();
	}

	@Override
	public void finish() {
		// Back finishes the screen before onPause runs, and finish fixes the result the caller gets.
		setResult(mPrefs.getBoolean(getString(R.string.skin_customization_uri), false) ? 201 : android.app.Activity.RESULT_OK);
		super.finish();
	}

	/**
	 * Starts a new GenerateTask every time the activity stops with customization on. The task
	 * keeps using the application context and mPrefs after this returns.
	 */
	@Override
	public void onStop() {

		// update widget - does skin generation
		if (mPrefs.getBoolean(getString(R.string.skin_customization_uri), false)) {
			new GenerateTask().execute();
		}

		super.onStop();
	}
	
	/**
	 * doInBackground reads toolbar visibility and colours from mPrefs and generates all bitmaps
	 * for each current widget. onPostExecute then runs on the UI thread and broadcasts an update
	 * to the widgets.
	 */
	private class GenerateTask extends
			AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... unused) {

			int[] widgetIds = WidgetHelper
					.getCurrentWidgetIds(getApplicationContext());

			// The skin is resolved once, for mAppWidgetId, and reused for every widget in the
			// loop.
			ResourceSkin skin = SkinHelper.getCurrentResourceSkin(getApplicationContext(), mAppWidgetId);
			SkinBitmapGenerator sbg = SkinBitmapGenerator
					.getSkinBitmapGenerator(getApplicationContext(), skin);

			// calculate offset
			int toolbarOffset = 0;
			// Each visible toolbar adds one default_toolbar_height, and both default to shown.
			// With both on, the offset is twice the height, each dimension truncated to int before
			// it is added.
			if (mPrefs.getBoolean(getString(R.string.show_primary_toolbar_uri), true)
					) {
				toolbarOffset += (int) getResources().getDimension(
						R.dimen.default_toolbar_height);
			}
			if (mPrefs.getBoolean(getString(R.string.show_secondary_toolbar_uri), true)
					) {
				toolbarOffset += (int) getResources().getDimension(
						R.dimen.default_toolbar_height);
			}

			for (int i = 0; i < widgetIds.length; i++) {

				// get dimensions
				int[] dimensions;
				// The provider's class name selects the widget dimensions and is also passed on to
				// generateAll.
				ComponentName provider = AppWidgetManager
						.getInstance(getApplicationContext())
						.getAppWidgetInfo(widgetIds[i]).provider;
				String className = provider.getClassName();
				dimensions = WidgetHelper.getWidgetDimensions(className);

				// get colors
				int toolbarColor = mPrefs.getInt(getString(R.string.toolbar_background_colour_uri),
						Integer.parseInt(getString(R.string.toolbar_background_colour_default_value)));
				
				int backgroundColor;
				// The colour values are identical for every widget. Their defaults are parsed from
				// string resources, which must hold decimal integers or parseInt throws.
				backgroundColor = mPrefs.getInt(getString(R.string.widget_background_colour_uri),
						Integer.parseInt(getString(R.string.widget_background_colour_default_value)));
				
				// get alpha
				int backgroundAlpha;
				backgroundAlpha = mPrefs.getInt(getString(R.string.background_transparency_uri),
						Integer.parseInt(getString(R.string.background_transparency_default_value)));
				
				// get row main colour
				int rowBackgroundColor = mPrefs.getInt(getString(R.string.row_background_colour_uri),
							Integer.parseInt(getString(R.string.row_background_colour_default_value)));

				// get row alpha
				int rowBackgroundAlpha = mPrefs.getInt(getString(R.string.row_background_transparency_uri),
							Integer.parseInt(getString(R.string.row_background_transparency_default_value)));

				// Arguments follow generateAll's order: class name, dimensions, background colour,
				// toolbar colour, background alpha, row colour, row alpha, toolbar offset.
				sbg.generateAll(className, dimensions, backgroundColor,
						toolbarColor, backgroundAlpha, rowBackgroundColor, rowBackgroundAlpha,
						toolbarOffset);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			Log.d(TAG, "GenerateTask onPostExecute");

			// Broadcast update
			AbstractAgendaWidget.broadcastUpdate(getApplicationContext());
		}
	}

	
/**
 * Disables the Plus-only parts of a text set and gives them the plus summary. The '_style' child
 * is disabled for every key except row_date_text and current_date_text, and the '_type' child for
 * any key. The birthday, task and countdown keys are disabled on every call whatever key is
 * passed. Keys that findPreference cannot find are skipped.
 */
private void disableFreeTextPreferences(String key) {
		
	Preference p = (Preference) findPreference(key.concat("_style"));
	if (p != null) {
		if (!key.equals("row_date_text") 
			&& !key.equals("current_date_text")) {
			p.setEnabled(false);
			p.setSummary(R.string.plus_version_summary);
		}
	}
	
	p = (Preference) findPreference(key.concat("_type"));
	if (p != null) {
		p.setEnabled(false);
		p.setSummary(R.string.plus_version_summary);
	}
	
	p = (Preference) findPreference("contact_birthday_text");
	if (p != null) {
		p.setEnabled(false);
		p.setSummary(R.string.plus_version_summary); }
	
	p = (Preference) findPreference("task_text");
	if (p != null) {
		p.setEnabled(false);
		p.setSummary(R.string.plus_version_summary); }
	
	p = (Preference) findPreference("countdown_text");
	if (p != null) {
		p.setEnabled(false);
		p.setSummary(R.string.plus_version_summary); }
	
}

/**
	 * Set up the text preference sections, including the highlights category
	 */
	private void setupTextPreferences() {
		// Builds one text preference set per entry. The nine main sets go under the text settings
		// screen, and the four highlight sets go into a new category at order 27. The number in
		// each PreferenceSetInfo is the order that addTextPreferenceSet applies. For free users
		// each set is disabled right after it is added, because disableFreeTextPreferences finds
		// its children by key.
		PreferenceManager manager = this.getPreferenceManager();

		PreferenceScreen textPreferencesScreen = (PreferenceScreen) this
				.findPreference(this.getString(R.string.text_settings_screen_uri));

		// Event text style
		PreferenceSetInfo[] infos = new PreferenceSetInfo[] {
				new PreferenceSetInfo("event_text",
						R.string.text_colour_title, 3),
				new PreferenceSetInfo("task_text",
						R.string.task_text_title, 5),
				new PreferenceSetInfo(
						"contact_birthday_text",
						R.string.birthday_text_title, 6),
				new PreferenceSetInfo(
						"current_date_text",
						R.string.current_date_colour_title, 10),
				new PreferenceSetInfo(
						"row_date_text",
						R.string.row_date_colour_title, 15),
				new PreferenceSetInfo(
						"row_time_text",
						R.string.row_time_colour_title, 20),
				new PreferenceSetInfo("icon_date_text",
						R.string.icon_text_title, 23),
				new PreferenceSetInfo(
						"allday_event_text",
						R.string.all_day_event_color_title, 25),
				new PreferenceSetInfo(
						"countdown_text",
						R.string.countdown_title, 27), };

		PreferenceSetInfo[] highlights = new PreferenceSetInfo[] {
					new PreferenceSetInfo(
						"highlight_todays_event_text",
						R.string.highlight_todays_events_title, 30),
					new PreferenceSetInfo(
						"highlight_allday_event_text",
						R.string.highlight_all_day_colour_title, 35),
					new PreferenceSetInfo(
						"highlight_event_text",
						R.string.highlight_colour_title, 40),
					new PreferenceSetInfo(
							"overdue_tasks_format",
							R.string.highlight_overdue_tasks_title, 45), };

		// The category is attached to the screen before the highlight loop adds sets into it.
		PreferenceCategory highlightCategory = new PreferenceCategory(this.getApplicationContext());
		highlightCategory.setKey(this.getString(R.string.cat_text_highlights_uri));
		highlightCategory.setTitle(this.getString(R.string.cat_text_highlights_title));
		highlightCategory.setOrder(27);
		boolean scrolling = mPrefs.getBoolean("use_scrolling", false);

		textPreferencesScreen.addPreference(highlightCategory);
		// Draw out our list of possible events
		for (PreferenceSetInfo info : infos) {
			addTextPreferenceSet(info, manager, textPreferencesScreen,
					scrolling);
			if (!mPlusVersion) {
				disableFreeTextPreferences(info.key);
			}
		}

		// Draw out our list of highlights
		for (PreferenceSetInfo info : highlights) {
			addTextPreferenceSet(info, manager, highlightCategory,
					scrolling);
			if (!mPlusVersion) {
				disableFreeTextPreferences(info.key);
			}
		}
		
		// is the user using scrolling widget? 
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(R.string.scrolling_limitations);
		dialog.setPositiveButton(R.string.thanks, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				SharedPreferences.Editor prefsEditor = SharedPreferencesManager
						.getSharedPreferencesManager().getSharedPreferences(
								getApplicationContext(), 0).edit();
				prefsEditor.putBoolean(
						"scrolling_limitations", true);
				prefsEditor.commit();
				dialogInterface.dismiss();
			}
		});
		
		// The flag is read from the ID 0 preferences, not from mPrefs, so the scrolling notice is
		// shown once for all widgets, not once per widget.
		SharedPreferences globalPrefs = SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(getApplicationContext(), 0);
		// Shown only when scrolling is on and the Thanks button has not yet stored the flag.
		// Closing the dialog any other way leaves the flag false, so it appears again next time.
		if (!globalPrefs.getBoolean("scrolling_limitations", false) && scrolling) {
			dialog.create().show();
		} 
		
			// Orders are compared with siblings in the same group. For example, 70 comes after the
			// overdue tasks set at 45, and 8 falls between the set orders 6 and 10 used above.
			this.findPreference(this
					.getString(R.string.highlight_use_calendar_colour_uri)).setOrder(8);
				
		this.findPreference(this
				.getString(R.string.highlight_description_only_uri)).setOrder(70);
	}

	/**
	 * Every set hides its '_single_line' child, and event_text also hides '_enabled'. In scrolling
	 * mode every key except current_date_text gets a ScrollingTextPreferenceSet with scrolling
	 * defaults; current_date_text keeps the normal TextPreferenceSet. The order is applied to the
	 * set's root preference after it has been added.
	 */
	private void addTextPreferenceSet(PreferenceSetInfo info,
			PreferenceManager manager, PreferenceGroup preferenceScreen,
			boolean scrolling) {
		PreferenceSet textPreferenceSet;

		if (info.key.equals("event_text")) {
			info.setHidden(new String[] { "_single_line", "_enabled" });
		} else {
			info.setHidden(new String[] { "_single_line" });
		}
		if (scrolling && !info.key.equals("current_date_text")) {
			textPreferenceSet = new ScrollingTextPreferenceSet(this,
					manager, info, AgendaWidgetPreferenceHelper.getScrollingTextDefaults(info.key));
		} else {
			textPreferenceSet = new TextPreferenceSet(this, manager, info,
					AgendaWidgetPreferenceHelper.getTextDefaults(info.key));
		}
		this.addPreferenceScreenFromPreferenceBundle(textPreferenceSet,
				preferenceScreen);
		textPreferenceSet.getPreferences().setOrder(info.order);
	}
	
	
}
