/*
 * Shows the appearance settings for the widget id passed in the launching intent, reading and
 * writing that widget's preferences through mPrefs. Listeners copy "all text" size, colour and
 * style to every row-text key, offer new text colours when switching between light and dark skins,
 * and apply a preset theme as one batch. updateAppWidget builds the preview that matches the
 * widget provider's class, and mFullUpdate, when set, makes it push a loading layout first. When
 * skin customization is on, GenerateTask redraws skin bitmaps for every placed widget in the
 * background and then broadcasts a widget update.
 */
package com.fenrevel.agenda.activity;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.RemoteViews;
import android.widget.SlidingDrawer;

import com.evvefen.android.preference.PreferenceSet;
import com.evvefen.android.preference.PreferenceSetInfo;
import com.evvefen.android.preference.WidgetPreferenceActivity;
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
import com.fenrevel.agenda.widget.AgendaWidget_2_2;
import com.fenrevel.agenda.widget.AgendaWidget_2_3;
import com.fenrevel.agenda.widget.AgendaWidget_2_4;
import com.fenrevel.agenda.widget.AgendaWidget_2_5;
import com.fenrevel.agenda.widget.AgendaWidget_3_1;
import com.fenrevel.agenda.widget.AgendaWidget_3_2;
import com.fenrevel.agenda.widget.AgendaWidget_3_3;
import com.fenrevel.agenda.widget.AgendaWidget_3_4;
import com.fenrevel.agenda.widget.AgendaWidget_3_5;
import com.fenrevel.agenda.widget.AgendaWidget_4_1;
import com.fenrevel.agenda.widget.AgendaWidget_4_2;
import com.fenrevel.agenda.widget.AgendaWidget_4_3;
import com.fenrevel.agenda.widget.AgendaWidget_4_4;
import com.fenrevel.agenda.widget.AgendaWidget_4_5;
import com.fenrevel.agenda.widget.AgendaWidget_5_3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings activity for appearance related preferences and skins.
 */
public class AppearanceSettingsActivity extends WidgetPreferenceActivity {
	
	String TAG = "AppearanceSettingsActivity";
	
	/** Current Skin SharedPreferences */
	SharedPreferences mPrefs;
	
	/**
	 * Keys of the preset theme preferences. A click on any of them is applied as a whole theme in
	 * onPreferenceTreeClick, so the list must be filled in onCreate before any click arrives.
	 */
	private List<String> mThemes;
	
	/**
	 * Set by theme clicks and the element toggle. updateAppWidget reads it once, pushes a loading
	 * layout if it is set, and clears it, so each setting causes exactly one forced refresh.
	 */
	private boolean mFullUpdate;
	
	/**
	 * Stays at the Java default 0 when the intent has no extras;
	 * AppWidgetManager.INVALID_APPWIDGET_ID is also 0, so a missing id and an invalid id behave
	 * the same.
	 */
	int mAppWidgetId;
	
	/**
	 * Filled in onCreate before setupTextPreferences runs, because that method disables the paid
	 * text preferences whenever this is false.
	 */
	private boolean mPlusVersion = false;
	
	/**
	 * Looked up from the activity layout in onCreate and opened straight away; if the layout has
	 * no R.id.drawer view, open() throws a NullPointerException.
	 */
	SlidingDrawer drawer;
	
	/**
	 * Change listeners run before the preference saves newValue, so mPrefs still holds the old
	 * skin here and both values can be compared. The bubble skin stands in as the old value when
	 * nothing is stored. The listener always returns true, so the new skin is saved whether or not
	 * the colour dialog is answered.
	 */
	Preference.OnPreferenceChangeListener skinChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String preferenceKey = preference.getKey();
			if (preferenceKey.equals(AppearanceSettingsActivity.this.getString(R.string.current_skin_uri))) {
				
				skinChanged(((String) newValue), mPrefs.getString(preferenceKey, getString(R.string.array_skin_bubble)));
				
			}
			
			return true;
		};
	};
	
	/**
	 * Copies one "all text" value into every key in ROW_TEXT_PREFERENCES, choosing the target by
	 * the clicked key. For a listed key k, picking size 13 with scrolling off writes k_size = 13;
	 * with scrolling on it writes k_scrolling_size instead. Colour writes k_color and style writes
	 * k_style.
	 */
	private Preference.OnPreferenceChangeListener allChangeListener = new Preference.OnPreferenceChangeListener() {
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			SharedPreferences.Editor editor = mPrefs.edit();
			if (preference.getKey().equals(getString(R.string.text_all_size_uri))) {
				// The same use_scrolling flag picks the picker range in onCreate, so a value from
				// the 1–3 scrolling picker only ever lands in the _scrolling_size keys.
				boolean scrolling = mPrefs.getBoolean("use_scrolling", false);
				for (String key : AgendaWidgetPreferenceHelper.ROW_TEXT_PREFERENCES) {
					if (scrolling) {
						editor.putInt(key+"_scrolling_size", (Integer) newValue);
					} else {
						editor.putInt(key+"_size",(Integer) newValue);
					}
				}
			} else if (preference.getKey().equals(getString(R.string.text_all_color_uri))) {
				for (String key : AgendaWidgetPreferenceHelper.ROW_TEXT_PREFERENCES) {
					editor.putInt(key+"_color",(Integer) newValue);
				}
			} else if (preference.getKey().equals(getString(R.string.text_all_style_uri))) {
				for (String key : AgendaWidgetPreferenceHelper.ROW_TEXT_PREFERENCES) {
					editor.putString(key+"_style", (String) newValue);
				}
			}
			
			// commit writes synchronously, so the copied values are stored before the change is
			// accepted; returning true also saves the "all" preference under its own key.
			editor.commit();
			return true;
		}
	};
	
	/**
	 * Only marks the next updateAppWidget call as a full update; it returns true so the toggle's
	 * new value is always saved.
	 */
	Preference.OnPreferenceChangeListener elementToggleChangedListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			mFullUpdate = true;
			return true;
		};
	};
	
	/**
	 * Turning customization off is accepted at once. Turning it on opens a warning dialog and
	 * returns the value of the confirmed field; the Yes handler stores skin_customization_uri =
	 * true and checks the box itself, and No does nothing.
	 */
	Preference.OnPreferenceChangeListener skinColorChangeListener = new Preference.OnPreferenceChangeListener() {
		boolean confirmed;

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			final CheckBoxPreference p = (CheckBoxPreference) preference;
			boolean accepted;
			// AlertDialog.show does not block, so this method returns its verdict before the user
			// has pressed either button.
			if ((Boolean) newValue) {
				AlertDialog.Builder builder = new AlertDialog.Builder(AppearanceSettingsActivity.this);
				builder.setTitle("WARNING")
				.setMessage("Skin customization allows you to modify widget colors and transparency, on older devices it can cause trouble. If you experience crashing please turn it off :)! \nWould you still like continue?")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						SharedPreferences.Editor e = mPrefs.edit();
						e.putBoolean(getString(R.string.skin_customization_uri), true);	
						e.commit();
						p.setChecked(true);
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				builder.create();
				builder.show();
				// the checkbox is only checked once the user confirms
				accepted = confirmed;
			} else {
				accepted = true;
			}
			
			return accepted;
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Without extras the id keeps its default 0; with extras but no id key, getInt returns
		// INVALID_APPWIDGET_ID.
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		
		// mThemes must exist before any preference click is handled.
		initializeMaps();
		// The store that the listeners, onPause, onStop and GenerateTask all read. It is keyed by
		// the widget id, so it must be fetched after the id has been read.
		mPrefs = SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(getApplicationContext(), mAppWidgetId);

		/* Use the widget's own preferences unless global preferences are enabled, then the shared "-9". */
		getPreferenceManager().setSharedPreferencesName(AWPreferenceUtils.getExpectedPreferencesName(this, mAppWidgetId));
		
		// Must be read before setupTextPreferences at the next steps, which disables paid
		// preferences when it is false.
		mPlusVersion = Agenda.plusVersion(getApplicationContext());		
		
		// Inflating the XML must come before every findPreference call below; before it,
		// findPreference returns null and setting a listener on it throws.
		addPreferencesFromResource(R.xml.appearance_preferences);
		
		findPreference(getString(R.string.current_skin_uri)).setOnPreferenceChangeListener(skinChangeListener);
		
		//Generate theme state bitmaps if they have been cleared
		if(!SkinHelper.skinExists(getApplicationContext(), mAppWidgetId, mPrefs.getBoolean(getString(R.string.skin_use_sdcard_uri), true))
				&& mPrefs.getBoolean(getString(R.string.skin_customization_uri), false)) {
			new GenerateTask().execute();
		}
		
		setupTextPreferences();
		
		drawer = (SlidingDrawer) findViewById(R.id.drawer);
		drawer.open();
		
		findPreference(getText(R.string.skin_customization_uri)).setOnPreferenceChangeListener(skinColorChangeListener);
		
		// The scrolling flag picks the size picker: 1 and 3 with a default of 2 when scrolling,
		// otherwise 1 and 24 with a default of 13. This matches the _scrolling_size and _size keys
		// that allChangeListener writes.
		boolean scrolling = mPrefs.getBoolean("use_scrolling", false);
		
		//Elements toggle
		findPreference(getText(R.string.toggle_skin_elements_uri)).
			setOnPreferenceChangeListener(elementToggleChangedListener);

		Preference allSize;
		if (scrolling) {
			allSize = new NumberPickerPreference(this, 1, 3);
			allSize.setKey(getString(R.string.text_all_size_uri));
			allSize.setTitle(R.string.text_all_size_title);
			// Order 2 places the generated size picker among the XML-defined entries of the text
			// category it is added to below.
			allSize.setOrder(2);
			allSize.setDefaultValue(2);
		} else {
			allSize = new NumberPickerPreference(this, 1, 24);
			allSize.setKey(getString(R.string.text_all_size_uri));
			allSize.setTitle(R.string.text_all_size_title);
			allSize.setOrder(2);
			allSize.setDefaultValue(13);
		}
		// The "thanks" button stores scrolling_limitations in the store for id 0, which is shared
		// by every widget, so the notice is shown once in total rather than once per widget.
		// Closing the dialog any other way leaves the flag unset, so it appears again next time.
		final AlertDialog.Builder scrollingLimitations = new AlertDialog.Builder(this);
		scrollingLimitations.setMessage(R.string.scrolling_limitations);
		scrollingLimitations.setPositiveButton(R.string.thanks, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				SharedPreferences.Editor prefsEditor = SharedPreferencesManager.getSharedPreferencesManager().
						getSharedPreferences(getApplicationContext(), 0).edit();
				prefsEditor.putBoolean("scrolling_limitations", true);
				prefsEditor.commit();
				dialogInterface.dismiss();
			}
		});
		// Read from the same id-0 store that the dialog's button writes to.
		boolean showLimitations = SharedPreferencesManager.getSharedPreferencesManager().
				getSharedPreferences(getApplicationContext(), 0).getBoolean("scrolling_limitations", false);
		if (!showLimitations && scrolling) {
			scrollingLimitations.create().show();
		}
		((PreferenceCategory) findPreference(getText(R.string.cat_text_uri))).addPreference(allSize);
		// Colour, style and size share one listener, which tells them apart by preference key.
		findPreference(getText(R.string.text_all_color_uri)).setOnPreferenceChangeListener(allChangeListener);
		findPreference(getText(R.string.text_all_style_uri)).setOnPreferenceChangeListener(allChangeListener);
		allSize.setOnPreferenceChangeListener(allChangeListener);
		
		// Runs after inflation, because it looks up a preference from the XML and reads its
		// enabled state.
		appendPlusRequired();
	}

    /** Adds the preferences of the given set to the group and sets up their dependencies */
    protected void addPreferenceScreenFromPreferenceBundle(PreferenceSet bundle, PreferenceGroup screen) {
        // Adds the set's root preference to the group first and only then links the dependencies
        // between the set's own preferences.
        screen.addPreference(bundle.getPreferences());
        bundle.setDependencies();
    }
	
	@SuppressWarnings("deprecation")
	private void initializeMaps() {
		mThemes = new ArrayList<String>(Arrays.asList(new String[] {
				this.getString(R.string.preset_g_chrome_bubble_uri),
				this.getString(R.string.preset_nuthin_but_nebula_uri),
				this.getString(R.string.preset_classic_uri),
				this.getString(R.string.preset_large_uri),
				this.getString(R.string.preset_bubbles_blue_uri),
				this.getString(R.string.preset_row_view_uri),
				this.getString(R.string.preset_row_view_uri),
				this.getString(R.string.preset_black_and_white_uri),
				this.getString(R.string.preset_minimalist_with_date_uri),
				this.getString(R.string.preset_small_uri) }));
		
	}

	/**
	 * A linear contains over the preset list. Since the list holds only resource strings, a
	 * preference without a key (null) never matches.
	 */
	private boolean isThemeOrSkinPreference(String key) {
		return mThemes.contains(key);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		super.onPreferenceTreeClick(preferenceScreen, preference);
		mFullUpdate = false;
		final String key = preference.getKey();
		// A click on the element toggle only raises the global force-refresh flag; mFullUpdate
		// stays cleared here.
		if (getText(R.string.toggle_skin_elements_uri).equals(key)) {
			setLayoutChangedRefreshTrue();
		} else if (isThemeOrSkinPreference(key)) {
			mFullUpdate = true;
			//Stop listening while the theme preferences are written
			preferenceScreen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			//Set theme immediately instead of for each new preference
			(new ThemePreferenceClickListener(this, mPrefs.edit())).onPreferenceClick(preference);
			
			//Current date text is black for the black-and-white theme, white otherwise
			if (key.equals(getString(R.string.preset_black_and_white_uri))) {
				// Current-date text becomes black for the black-and-white preset and white for
				// every other preset.
				mPrefs.edit()
				.putInt("current_date_text_color", Color.BLACK)
				.commit();
			} else {
				mPrefs.edit()
				.putInt("current_date_text_color", Color.WHITE)
				.commit();
			}
			preferenceScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
			onSharedPreferenceChanged(preferenceScreen.getSharedPreferences(), key);
		}
		return true;
	}


	/**
	 * Writes force_refresh into the id-0 store shared by all widgets. It is called on
	 * element-toggle clicks and on every onPause.
	 */
	private void setLayoutChangedRefreshTrue() {
		SharedPreferences.Editor prefsEditor = SharedPreferencesManager.getSharedPreferencesManager().
				getSharedPreferences(getApplicationContext(), 0).edit();
		prefsEditor.putBoolean(getString(R.string.force_refresh_uri), true);
		prefsEditor.commit();
	}

	/**
	 * Appends Agenda+ required message if required.
	 */
	private void appendPlusRequired() {
		// Only the global-colour-symbol preference is checked; a disabled one gets the
		// plus-required summary. If that key is missing from the XML, findPreference returns null
		// and isEnabled throws.
		Preference[] preferences = {findPreference(getString(R.string.use_global_color_symbol_uri))};
		
		for (Preference preference : preferences) {
			if (!preference.isEnabled()) {
				String newString = getString(R.string.plus_required);
				preference.setSummary(newString);
			}
		}
	}
	
	/**
	 * Used to differentiate between darker skins vs lighter skins.  If it needs a color change
	 * the interface will prompt a user on the change and proceed if yes was selected.
	 * 
	 * @param skin - new skin
	 * @param oldSkin - previously set skin
	 */
	private void skinChanged(String skin, String oldSkin) {
		// Only white and semi-white count as light. For example, going from bubble to white gives
		// newIsLight true and oldWasLight false, so lighterSkin is set and text turns black. Going
		// from white to semi-white keeps both light, so no dialog is shown.
		boolean lighterSkin = false;
		boolean darkerSkin = false;
		boolean oldWasLight = false;
		boolean newIsLight = false;
		
		if(oldSkin.equals(getString(R.string.array_skin_white)) ||
				oldSkin.equals(getString(R.string.array_skin_semi_white))) {
			
			oldWasLight = true; 
		}
		
		if(skin.equals(getString(R.string.array_skin_white)) ||
				skin.equals(getString(R.string.array_skin_semi_white))) {
			
			newIsLight = true;
		}
		if (newIsLight && !oldWasLight) {
			lighterSkin = true;
		} else if (!newIsLight && oldWasLight) {
			darkerSkin = true;
		}
		if (lighterSkin || darkerSkin) {
			
			final String message;
			final int textColor;
			final int headerTextColor;
			
			if (lighterSkin) {
				message = getString(R.string.lighter_skin);
				textColor = Color.BLACK;
				headerTextColor = Color.WHITE;
			} else {
				message = getString(R.string.darker_skin);
				textColor = Color.WHITE;
				headerTextColor = Color.WHITE;
			}
			// Yes writes five text-colour keys. Row-date headers get white in both directions,
			// while the other four follow textColor.
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message)
				.setCancelable(true)
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putInt("event_text_color", textColor);
						editor.putInt("row_time_text_color", textColor);
						editor.putInt("row_date_text_color", headerTextColor);
						editor.putInt("current_date_text_color", textColor);
						editor.putInt("allday_event_text_color", textColor);
						editor.commit();
						dialog.dismiss();
					}
				})
				.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
			builder.create();
			builder.show();
		}
	}
	
	
	/**
	 * Builds the sample views for the provider of the configured widget.
	 */
	@Override
	protected RemoteViews updateAppWidget() {
		// The provider's class name picks the matching sample builder. A class that matches none
		// of the listed widgets leaves updateViews null, and that null is returned.
		String className = getProvider().provider.getClassName();
		Uri appWidgetUri = getSampleUri();
		
		Context context = this.getApplicationContext();
		
		RemoteViews updateViews = null;
		
		if(className.equals(AgendaWidget_2_2.class.getName())) {
			updateViews = AgendaWidget_2_2.buildSampleUpdate(
						context, appWidgetUri, className);
		} else if(className.equals(AgendaWidget_2_3.class.getName())) {
			updateViews = AgendaWidget_2_3.buildSampleUpdate(
					context, appWidgetUri, className);
		} else if(className.equals(AgendaWidget_2_4.class.getName())) {
			updateViews = AgendaWidget_2_4.buildSampleUpdate(
					context, appWidgetUri, className);
		} else if(className.equals(AgendaWidget_2_5.class.getName())) {
			updateViews = AgendaWidget_2_5.buildSampleUpdate(
					context, appWidgetUri, className);
		} else if(className.equals(AgendaWidget_3_1.class.getName())) {
			updateViews = AgendaWidget_3_1.buildSampleUpdate(
					context, appWidgetUri, className);
		} else if (className.equals(AgendaWidget_3_2.class.getName())) {
			updateViews = AgendaWidget_3_2.buildSampleUpdate(
					context, appWidgetUri, className);
		} else if (className.equals(AgendaWidget_3_3.class.getName())) {
			updateViews = AgendaWidget_3_3.buildSampleUpdate(
					context,  appWidgetUri, className);
		} else if (className.equals(AgendaWidget_3_4.class.getName())) {
			updateViews = AgendaWidget_3_4.buildSampleUpdate(
					context, appWidgetUri, className);
		} else if (className.equals(AgendaWidget_3_5.class.getName())) {
			updateViews = AgendaWidget_3_5.buildSampleUpdate(
					context, appWidgetUri, className);
		} else if (className.equals(AgendaWidget_4_1.class.getName())) {
			updateViews = AgendaWidget_4_1.buildSampleUpdate(
					context, appWidgetUri, className);
		} else if (className.equals(AgendaWidget_4_2.class.getName())) {
			updateViews = AgendaWidget_4_2.buildSampleUpdate(
					context, appWidgetUri, className);
		} else if (className.equals(AgendaWidget_4_3.class.getName())) {
			updateViews = AgendaWidget_4_3.buildSampleUpdate(
					context, appWidgetUri, className);
		} else if (className.equals(AgendaWidget_4_4.class.getName())) {
			updateViews = AgendaWidget_4_4.buildSampleUpdate(
					context, appWidgetUri, className);
		} else if (className.equals(AgendaWidget_4_5.class.getName())) {
			updateViews = AgendaWidget_4_5.buildSampleUpdate(
					context, appWidgetUri, className);
		} else if (className.equals(AgendaWidget_5_3.class.getName())) {
			updateViews = AgendaWidget_5_3.buildSampleUpdate(
					context, appWidgetUri, className);
		}
		
		// Pushes a loading layout before the sample is returned, then clears the flag so the next
		// preview is a normal one.
		if(mFullUpdate) {
			forceUpdate(new RemoteViews(getPackageName(), R.layout.loading_widget));
		}
		mFullUpdate = false;

		return updateViews;
		
	}

	@Override
	protected AppWidgetProviderInfo getProvider() {
		// The configured widget's own provider; without a placed widget (the settings of all
		// widgets), the last provider in the installed list.
		AppWidgetProviderInfo info = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetInfo(mAppWidgetId);
		if (info != null)
			return info;
		List<AppWidgetProviderInfo> widgets = WidgetHelper.getInstalledProviders(getApplicationContext());
		// An empty list makes get(-1) throw IndexOutOfBoundsException.
		return widgets.get(widgets.size() - 1);
	}

	@Override
	public void onPause() {
		// Raises the global refresh flag every time the screen pauses. The result is 201 when
		// customization is on and RESULT_OK otherwise, and the same rule is used in finish.
		setLayoutChangedRefreshTrue();
		if(!mPrefs.getBoolean(getString(R.string.skin_customization_uri), false))
			setResult(RESULT_OK);
		else
			setResult(201);
		super.onPause();
	}

	@Override
	public void finish() {
		// Back finishes the screen before onPause runs, and finish fixes the result the caller gets.
		setResult(mPrefs.getBoolean(getString(R.string.skin_customization_uri), false) ? 201 : RESULT_OK);
		super.finish();
	}

    @Override
    public void onStop() {
        // Regenerates the skin bitmaps on each stop while customization is on, so colour edits
        // made on this screen reach the placed widgets.
        if (mPrefs.getBoolean(getString(R.string.skin_customization_uri), false))
            // need to call this in case color settings were changed
            (new GenerateTask()).execute();
        super.onStop();
    }
    
	
	/**
	 * Disables the text preferences that are only available in Agenda+.
	 */
	private void disableFreeTextPreferences(String key) {
		// For key k, disables k_style (except for row_date_text and current_date_text) and k_type
		// if they exist. Every call also disables the birthday, task and countdown sets whatever k
		// is, so repeating these calls for each set only re-disables the same entries.
		Preference preference;
		preference = findPreference(key + "_style");
		if (preference != null && !key.equals("row_date_text") && !key.equals("current_date_text")) {
			preference.setEnabled(false); // Changing font for main text is only available in Agenda+
			preference.setSummary(R.string.plus_version_summary);
		}
		preference = findPreference(key + "_type");
		if (preference != null) {
			preference.setEnabled(false); // Icons are only available in Agenda+
			preference.setSummary(R.string.plus_version_summary);
		}
		preference = findPreference("contact_birthday_text");
		if (preference != null) {
			preference.setEnabled(false); // Birthday text is only available in Agenda+
			preference.setSummary(R.string.plus_version_summary);
		}
		preference = findPreference("task_text");
		if (preference != null) {
			preference.setEnabled(false); // Task text is only available in Agenda+
			preference.setSummary(R.string.plus_version_summary);
		}
		preference = findPreference("countdown_text");
		if (preference != null) {
			preference.setEnabled(false); // Countdown text is only available in Agenda+
			preference.setSummary(R.string.plus_version_summary);
		}
	}
	
	/**
	 * Builds one text set per info entry, in array order, with the main sets on the text screen
	 * and the highlight sets inside a new category. Each set's order value positions it among the
	 * XML-defined preferences that are reordered at the end.
	 */
	private void setupTextPreferences() {
		PreferenceManager manager = this.getPreferenceManager();
		
		PreferenceScreen textPreferencesScreen = 
				(PreferenceScreen) findPreference(getString(R.string.text_settings_screen_uri));
		
		PreferenceSetInfo[] infos = new PreferenceSetInfo[] {
				new PreferenceSetInfo("event_text", R.string.text_colour_title, 3),
				new PreferenceSetInfo("task_text", R.string.task_text_title, 5),
				new PreferenceSetInfo("contact_birthday_text", R.string.birthday_text_title, 6),
				new PreferenceSetInfo("current_date_text", R.string.current_date_colour_title, 10),
				new PreferenceSetInfo("row_date_text", R.string.row_date_colour_title, 15),
				new PreferenceSetInfo("row_time_text", R.string.row_time_colour_title, 20),
				new PreferenceSetInfo("icon_date_text", R.string.icon_text_title, 23),
				new PreferenceSetInfo("allday_event_text", R.string.all_day_event_color_title, 25),
				new PreferenceSetInfo("countdown_text", R.string.countdown_title, 27),
		};
		
		PreferenceSetInfo[] highlights = new PreferenceSetInfo[] {
				new PreferenceSetInfo("highlight_todays_event_text", R.string.highlight_todays_events_title, 30),
				new PreferenceSetInfo("highlight_allday_event_text", R.string.highlight_all_day_colour_title, 35),
				new PreferenceSetInfo("highlight_event_text", R.string.highlight_colour_title, 40),
				new PreferenceSetInfo("overdue_tasks_format", R.string.highlight_overdue_tasks_title, 45),
		};
		
		PreferenceCategory highlightCategory = new PreferenceCategory(getApplicationContext());
		highlightCategory.setKey(getString(R.string.cat_text_highlights_uri));
		highlightCategory.setTitle(getString(R.string.cat_text_highlights_title));
		highlightCategory.setOrder(27);
		
		boolean scrolling = mPrefs.getBoolean("use_scrolling", false);
		
		// The category is attached to the screen before any highlight set is added to it.
		textPreferencesScreen.addPreference(highlightCategory);
		
		for (PreferenceSetInfo info : infos) {
			addTextPreferenceSet(info, manager, textPreferencesScreen, scrolling);
			if (!mPlusVersion) {
				disableFreeTextPreferences(info.key);
			}
		}
		for (PreferenceSetInfo info : highlights) {
			addTextPreferenceSet(info, manager, highlightCategory, scrolling);
			if (!mPlusVersion) {
				disableFreeTextPreferences(info.key);
			}
		}
		
		// Orders 8 and 70 position these XML-defined preferences relative to the order values
		// given to the generated sets.
		findPreference(getString(R.string.highlight_use_calendar_colour_uri)).setOrder(8);
		findPreference(getString(R.string.highlight_description_only_uri)).setOrder(70);
	}
    
    /** Adds a text preference setting to each widget preference screen */
    private void addTextPreferenceSet(PreferenceSetInfo info, PreferenceManager manager, PreferenceGroup group,
    		boolean scrolling) {
        // Every set hides its single-line option; event_text also hides its enabled switch, so the
        // main event text cannot be turned off.
        if (info.key.equals("event_text")) {
            info.setHidden(new String[] {"_single_line", "_enabled"});
            
        } else {
            info.setHidden(new String[] {"_single_line"});
        }
        
        TextPreferenceSet textPreferenceSet;
        // In scrolling mode every set except current_date_text uses the scrolling set and its
        // defaults.
        if (!scrolling || info.key.equals("current_date_text")) 
        	// current date cannot be a marquee scrolling text box
        	textPreferenceSet = new TextPreferenceSet(
        			this, manager, info, 
        			AgendaWidgetPreferenceHelper.getTextDefaults(info.key));
        else
        	textPreferenceSet = new ScrollingTextPreferenceSet(
        			this, manager, info, 
        			AgendaWidgetPreferenceHelper.getScrollingTextDefaults(info.key));

        addPreferenceScreenFromPreferenceBundle(textPreferenceSet, group);
        // The set's order is applied to its root preference after the set has been added to the
        // group.
        textPreferenceSet.getPreferences().setOrder(info.order);
            
    }
	
	/**
	 * Runs bitmap generation off the main thread. Each widget uses the skin and colours of this
	 * activity's widget id, so every placed widget gets the same colours, sized by its own
	 * provider class.
	 */
	private class GenerateTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            int[] widgetIds = WidgetHelper.getCurrentWidgetIds(getApplicationContext());
            // Each toolbar that is shown, with both defaulting to shown, adds one default toolbar
            // height. With a height of 48 px and both toolbars shown, the offset is 96.
            int toolbarOffset = 0;
    	    ResourceSkin skin = SkinHelper.getCurrentResourceSkin(AppearanceSettingsActivity.this.getApplicationContext(), AppearanceSettingsActivity.this.mAppWidgetId);
    		SkinBitmapGenerator sbg = SkinBitmapGenerator.getSkinBitmapGenerator(getApplicationContext(), skin);
    		//Calculate toolbar offset
    		if(mPrefs.getBoolean(getString(R.string.show_primary_toolbar_uri), true))
    			toolbarOffset += (int) getResources().getDimension(R.dimen.default_toolbar_height);
    		if(mPrefs.getBoolean(getString(R.string.show_secondary_toolbar_uri), true))
    			toolbarOffset += (int) getResources().getDimension(R.dimen.default_toolbar_height);
            for (int i = 0; i < widgetIds.length; i++) {
        		// getAppWidgetInfo is called for each id, and its provider's class picks the
        		// widget dimensions passed to the generator.
        		String className = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetInfo(widgetIds[i]).provider.getClassName();
        		int[] dimensions = WidgetHelper.getWidgetDimensions(className);
        		// Each default comes from a string resource through Integer.parseInt, which throws
        		// NumberFormatException unless the resource holds a decimal integer.
        		int toolbarColor = mPrefs.getInt(getString(R.string.toolbar_background_colour_uri),
        				Integer.parseInt(getString(R.string.toolbar_background_colour_default_value)));
        		int backgroundColor = mPrefs.getInt(getString(R.string.widget_background_colour_uri), 
        				Integer.parseInt(getString(R.string.widget_background_colour_default_value)));
        		int backgroundAlpha = mPrefs.getInt(getString(R.string.background_transparency_uri), 
        				Integer.parseInt(getString(R.string.background_transparency_default_value)));
        		int rowBackgroundColor = mPrefs.getInt(getString(R.string.row_background_colour_uri),
        				Integer.parseInt(getString(R.string.row_background_colour_default_value)));
        		int rowBackgroundAlpha = mPrefs.getInt(getString(R.string.row_background_transparency_uri),
        				Integer.parseInt(getString(R.string.row_background_transparency_default_value)));
                sbg.generateAll(className, dimensions, backgroundColor, toolbarColor, 
                		backgroundAlpha, rowBackgroundColor, rowBackgroundAlpha, toolbarOffset);
            }
            return null;
        }

        
        /**
         * Runs on the main thread only after every widget's bitmaps are written, so the broadcast
         * redraws the widgets with the new images.
         */
        @Override
        protected void onPostExecute(Void result) {
        	//Broadcast update
        	AbstractAgendaWidget.broadcastUpdate(AppearanceSettingsActivity.this.getApplicationContext());
        }
    }
}
