/*
 * Hosts the settings screen for one agenda widget, whose id comes from the launching intent.
 * onCreate marks the widget configured, applies any stored language, and repairs or announces
 * stored state. It may launch the calendar wizard or start skin bitmap generation, then inflates
 * the preference XML and attaches change listeners. The widget's own preferences live in mPrefs,
 * while app-wide flags such as language and the force-refresh marker go to the file the manager
 * returns for id 0. Child screens are started through startSubPreferencesActivity, which clears
 * mRefreshRequired. onResume sets it again, so onStop broadcasts a widget update only when the
 * user truly leaves settings.
 */
package com.fenrevel.agenda.activity;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import com.evvefen.android.agenda.activity.CalendarWizardActivity;
import com.evvefen.android.preference.IconPreference;
import com.evvefen.android.preference.PreferenceHelper;
import com.evvefen.android.provider.calendar.CalendarProvider;
import com.evvefen.android.provider.calendar.CalendarUtils;
import com.fenrevel.agenda.ContentObserverMap;
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.preference.AgendaWidgetPreferenceHelper;
import com.fenrevel.agenda.preference.SharedPreferencesManager;
import com.fenrevel.agenda.skin.ResourceSkin;
import com.fenrevel.agenda.skin.util.SkinBitmapGenerator;
import com.fenrevel.agenda.skin.util.SkinHelper;
import com.fenrevel.agenda.util.AWPreferenceUtils;
import com.fenrevel.agenda.util.WidgetHelper;
import com.fenrevel.agenda.widget.AbstractAgendaWidget;
import com.threefiftynice.android.preference.ListPreferenceMultiSelect;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends PreferenceActivity {

	/**
	 * Log tag used for the result-waiting and onStop debug messages.
	 */
	final static String TAG = "SettingsActivity";
	
	final static String DEFAULT_PREFERENCE_NAME = "default";
	
    /**
     * Preferences for the widget being configured, as returned by the manager for mAppWidgetId;
     * most reads and writes in this class go here, not to the id-0 global file.
     */
    SharedPreferences mPrefs;
    
	/**
	 * Stays null unless setupLanguage found a stored language that differs from the current one;
	 * onConfigurationChanged reapplies it only when non-null.
	 */
	private Locale locale = null;

	/**
	 * Request codes that onActivityResult matches; other codes such as 0 and 76 only clear
	 * mWaitingForResult there.
	 */
	private static final int REQUEST_PICK_ACTIVITY = 3;
	private static final int REQUEST_SET_PROVIDERS = 4;
	private static final int REQUEST_PICK_TASK_ACTIVITY = 5;
	
	/**
	 * Passed unchanged to every generateAll call in GenerateTask; nothing in this class changes it
	 * from 0.
	 */
	int mToolbarOffset = 0;
	
	/**
	 * Set when a child is started for a result and cleared in onActivityResult.
	 */
	boolean mWaitingForResult = false;
	
	/**
	 * True means the next onStop should broadcast a widget update; cleared before this activity
	 * starts a child or restarts itself, so those transitions don't refresh the widget.
	 */
	boolean mRefreshRequired = true;
	
	/**
	 * Stays INVALID_APPWIDGET_ID when the intent carries no extras or no id extra.
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();

		Bundle extras = intent.getExtras();
		if (extras != null)
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		// Marks the widget configured before anything else can finish or restart this activity.
		AgendaWidgetPreferenceHelper.setWidgetConfigured(this, mAppWidgetId, true);
		
		// Runs before any view or dialog is built, so strings load in the chosen language.
		setupLanguage();
		
		
		mPrefs = SharedPreferencesManager.getSharedPreferencesManager().
				getSharedPreferences(getApplicationContext(), mAppWidgetId);
		
		// The preference screen binds to the file the widget is drawn with: the one named after
		// the widget id when the global-preferences switch is off, else the shared "-9". This must
		// happen before addPreferencesFromResource, or the checkboxes would load and save another file.
		getPreferenceManager().setSharedPreferencesName(AWPreferenceUtils.getExpectedPreferencesName(this, mAppWidgetId));
		
		// Migrates a stored "guess" row height to "standard"; any other stored value, or none, is
		// left as is.
		if (mPrefs.getString(getString(R.string.row_height_uri), getString(R.string.array_row_height_standard)).equals(getString(R.string.array_row_height_guess))) {
			Editor editor = mPrefs.edit();
			editor.putString(getString(R.string.row_height_uri),getString(R.string.array_row_height_standard));
			editor.commit();
		}
		
		// A one-shot notice: OK clears the flag, so the dialog appears only while
		// "reset_providers" is still true.
		if (mPrefs.getBoolean("reset_providers", false)) {
			String s = "<b>Sorry, </b>we had to reset your calendar providers (probably due to a recent upgrade), if your events aren't showing please do this: <br/> - go to Calendars->Choose calendars <br/> - Untick all your calendars and tick them again. <br/>Contact support if this does not help.";
		    
			new AlertDialog.Builder(this)
	        .setMessage(Html.fromHtml(s))
	        .setCancelable(false)
	        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	mPrefs.edit().putBoolean("reset_providers", false).commit();
	            	dialog.dismiss();
	            }
	        }).create().show();
		}

		
		// The news popup keeps showing on each open until OK stores true under this key; "read
		// later" only dismisses it.
		final String settingsPopup = getString(R.string.settings_popup_uri);
		
		if (!mPrefs.getBoolean(settingsPopup, false)) {
			
			// string - news
			String s = getString(R.string.news);
			
			// string - upgrade link
			if (getApplicationContext().getPackageName().equals("com.fenrevel.agenda"))
				s = s+getString(R.string.popup_upgrade);
		    
			AlertDialog warningBuilder = new AlertDialog.Builder(this)
	        .setMessage(Html.fromHtml(s))
	        .setCancelable(false)
	        .setNegativeButton(getString(R.string.read_later), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	        })
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	
	            	Editor e = mPrefs.edit();
	            	e.putBoolean(settingsPopup, true);
	            	e.commit();
	                
	            	dialog.dismiss();
	            }
	        })
	        .create();
		    warningBuilder.show();

		    // The message view exists only after show(); giving it a link movement method makes
		    // links in the HTML news text clickable.
		    TextView textView = (TextView) warningBuilder.findViewById(android.R.id.message);
		    textView.setMovementMethod(LinkMovementMethod.getInstance());        
		}
		
		// A single valid provider is enough; an empty provider list leaves this false and sends
		// the user to the wizard.
		boolean validProvider = false;

		for (CalendarProvider provider : PreferenceHelper.getCalendarProvidersFromPreferences(getApplicationContext())) {
			
			if (CalendarUtils.providerValid(getApplicationContext(), provider))
				validProvider = true;
		}

		if (!validProvider) {
			// Started for a result, so onActivityResult restarts this screen once the wizard
			// returns RESULT_OK.
			this.startSubPreferencesActivity(new Intent(getApplicationContext(), CalendarWizardActivity.class), true , REQUEST_SET_PROVIDERS);
		}

		

		
		appendPlusRequired();
		
		// Defaults to true, so skins are on external storage unless the user turned that off.
		boolean useSdCard = mPrefs.getBoolean(getString(R.string.skin_use_sdcard_uri), true);
		
		// Skins are regenerated only when customization is on, storage is usable (not using the SD
		// card, or it is mounted), and no skin exists yet for this widget.
		if (mPrefs.getBoolean(getString(R.string.skin_customization_uri), false)
				&& (!useSdCard || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				&& !SkinHelper.skinExists(getApplicationContext(), mAppWidgetId, useSdCard)) {
			new GenerateTask().execute();
		} 
		
		try {
			this.addPreferencesFromResource(R.xml.preferences);
		} catch (Exception e) {
			
			// Some preferences are causing a crash - just dump them if we can't create the preferences view
			Editor editor = mPrefs.edit();
			// Clears every key in the widget's preference file; whether commit succeeds decides
			// which message the user sees.
			editor.clear();
			
			String dialogMessage;
			
			if (editor.commit()) {
				dialogMessage = "The stored preferences were incompatible and have been reset to defaults!";
			} else {
				dialogMessage = "An unresolvable preference error has occured, please uninstall and reinstall the application";
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(dialogMessage)
			       .setCancelable(false)
			       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			     
			builder.create().show();
			
			// Retried outside the try, so a second inflation failure is not caught here.
			addPreferencesFromResource(R.xml.preferences);
			
		}
		
		( findPreference(getString(R.string.refresh_on_calendar_change_uri)) ).setOnPreferenceChangeListener(watchDatabasesPreferenceChangeListener);

		
		( findPreference("use_scrolling") ).setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			// Never set to true anywhere, so enabling scrolling through the checkbox itself always
			// returns false; only the dialog's accept button stores and checks the value.
			boolean result = false;

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				final CheckBoxPreference p = ((CheckBoxPreference) preference);
				// Turning scrolling off needs no warning and is accepted at once by returning
				// true.
				if (((Boolean) newValue) == true) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
					builder.setMessage("1. Scrolling currently works with Honeycomb (Android 3.0), 'ADW Launcher', 'Launcher Pro', Zeam and a few others. \nKNOWN PROBLEMS:\nIndent for events is always the same and looks weird")
					.setPositiveButton("ACCEPT WARNING", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							Editor e = mPrefs.edit();
							e.putBoolean("use_scrolling", true);
							e.commit();
							// setChecked is required because the listener refused the change;
							// without it the checkbox would stay unchecked after acceptance.
							p.setChecked(true);
							setLayoutChangedRefreshTrue();
							dialog.dismiss();

						}

					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							result = false;
							dialog.dismiss();
						}
					});
					
					builder.create();
					builder.show();
					return result;
				}

				return true;
			}
		});
		
		findPreference(getString(R.string.locale_uri)).setOnPreferenceChangeListener(languageChangeListener);
		findPreference(getString(R.string.refresh_with_wakelock_uri)).setOnPreferenceChangeListener(globalChangeListener);
		

		( findPreference(getText(R.string.global_preferences_uri)) ).setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				// Cleared so that finishing this activity for the restart below does not also
				// broadcast a widget update.
				mRefreshRequired = false;
				
				if (!((Boolean) newValue)) {
					
					// Turning per-widget mode on points the screen at the file named after the
					// widget id before the restart.
					getPreferenceManager().setSharedPreferencesName(String.valueOf(mAppWidgetId));
					
				}
				
				Intent configIntent = new Intent(getApplicationContext(), SettingsActivity.class);
				configIntent.setAction("com.fenrevel.ConfigureWidget");
				configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				// The manager's cache is emptied so the restarted screen rereads which preference
				// file is in effect.
				SharedPreferencesManager.getSharedPreferencesManager().clearCache();
				startActivity(configIntent);
				finish();
				
				return true;
			}
			
		});
		
		
		findPreference(getText(R.string.show_primary_toolbar_uri)).setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			// Holds this call's answer; false means the dialog decides, and the checkbox stays
			// checked unless the user picks Yes.
			boolean confirmed;
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				final CheckBoxPreference p = ((CheckBoxPreference) preference);
				
				if (!((Boolean) newValue)) {
				
					// Only hiding a toolbar that contains the settings entry needs confirmation;
					// hiding any other toolbar, or showing one, is allowed directly.
					boolean hasSettings = hasSettingButton(R.string.primary_toolbar_elements_uri,R.string.primary_toolbar_elements_default);
					
					if (hasSettings) {
						
						// The dialog unchecks the preference once the user confirms
						confirmed = false;
						
						AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
						builder.setMessage("This toolbar has a settings button, if you remove it you might have to remove the widget and add it again, continue?")
							 	.setCancelable(false)
							 	.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							 		
							 		@Override
							 		public void onClick(DialogInterface dialog, int id) {
							 			
							 			// Writes false to mPrefs and unchecks the box by hand,
							 			// because this listener returned false and blocked the
							 			// original change.
							 			Editor e = mPrefs.edit();
										e.putBoolean(getString(R.string.show_primary_toolbar_uri), false);
										e.commit();
										p.setChecked(false);
										setLayoutChangedRefreshTrue();
							 		}
							 	})
							 	.setNegativeButton("No", new DialogInterface.OnClickListener() {
							 		
							 		public void onClick(DialogInterface dialog, int id) {
							 			return; 
							 		}
							 	});
						
						builder.create();
						builder.show();
						
					} else {
						confirmed = true;
					}
				} else {
					confirmed = true;
				}
				
				return confirmed;
			}
		});
		
		// Mirrors the primary-toolbar listener, but checks the secondary toolbar's element list
		// and key.
		findPreference(getText(R.string.show_secondary_toolbar_uri)).setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			boolean confirmed;

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				final CheckBoxPreference p = ((CheckBoxPreference) preference);
				
				if (!((Boolean) newValue)) {
					
					
					// With default settings this reads the secondary toolbar's default elements,
					// so the answer depends on whether that default includes settings.
					boolean hasSettings = hasSettingButton(R.string.secondary_toolbar_elements_uri,R.string.secondary_toolbar_elements_default);

					if (hasSettings) {
						
						// The dialog unchecks the preference once the user confirms
						confirmed = false;
						
						AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
						builder.setMessage("This toolbar has a settings button, if you remove it you might have to remove the widget and add it again, continue?")
							 	.setCancelable(false)
							 	.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							 		public void onClick(DialogInterface dialog, int id) {
							 			Editor e = mPrefs.edit();
										e.putBoolean(getString(R.string.show_secondary_toolbar_uri), false);
										e.commit();
										p.setChecked(false);
										setLayoutChangedRefreshTrue();
							 		}
							 	})
							 	.setNegativeButton("No", new DialogInterface.OnClickListener() {
							 		public void onClick(DialogInterface dialog, int id) {
							 			return; 
							 		}
							 	});
						builder.create();
						builder.show();
						
					} else {
						confirmed = true;
					}
					
					
				} else {
					confirmed = true;
				}
				
				return confirmed;
			}
		});
		
		
		
		(findPreference(getText(R.string.clear_preferences_uri))).setOnPreferenceClickListener(new OnPreferenceClickListener() {
            
            @Override
            public boolean onPreferenceClick(Preference preference) {
                
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setMessage("Clear global settings?")
                        .setCancelable(true)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                
                                // Empties every key in mPrefs, then flags the widget for a layout
                                // refresh.
                                Editor e = mPrefs.edit();
                                e.clear();
                                e.commit();
                                setLayoutChangedRefreshTrue();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                               return; 
                            }
                        });
                
                builder.create();
                builder.show();
                
                // Returns true whatever the dialog outcome, because clearing happens later in the
                // Yes handler.
                return true;
        
            }

        });
		
		// Adds the extra entry only in the base package; setOrder(100) fixes its position among
		// the screen's other preferences.
		quickAgendaPreference();
		
		// All three toolbar buttons share one listener, which works out the target image key from
		// the preference key.
		Preference p1 = findPreference(getText(R.string.toolbar_button_1_click_action_uri));
		p1.setOnPreferenceChangeListener(toolbarActionChangeListener);
		Preference p2 = findPreference(getText(R.string.toolbar_button_2_click_action_uri));
		p2.setOnPreferenceChangeListener(toolbarActionChangeListener);
		Preference p3 = findPreference(getText(R.string.toolbar_button_3_click_action_uri));
		p3.setOnPreferenceChangeListener(toolbarActionChangeListener);
		
		
		// Any package name other than the base one is treated as the plus build, which disables
		// the upgrade entry.
		if (!getApplicationContext().getPackageName().equals("com.fenrevel.agenda")) {
			doPlusModifications();
		}
		
	}
	
	/**
	 * Builds the icon preference in code instead of XML, so it appears only when the package check
	 * passes.
	 */
	private void quickAgendaPreference() {
		if (getPackageName().equals("com.fenrevel.agenda")) {
			IconPreference quickAgenda = new IconPreference(getApplicationContext(), R.drawable.quick_agenda_icon);
			quickAgenda.setKey(getString(R.string.try_quick_agenda_uri));
			quickAgenda.setTitle(R.string.try_quick_agenda_title);
			quickAgenda.setSummary(R.string.try_quick_agenda_summary);
			quickAgenda.setOrder(100);
			getPreferenceScreen().addPreference(quickAgenda);
		}
	}
	
	/**
	 * Every child activity goes through here so mRefreshRequired is cleared first, keeping the
	 * onStop that follows from refreshing the widget while the user is still in settings.
	 */
	private void startSubPreferencesActivity(Intent intent, boolean forResult, int requestCode) {
		
		if (forResult) {
			Log.d(TAG, "Waiting for a result");
			mWaitingForResult = true;
			startActivityForResult(intent, requestCode);
		} else {
			startActivity(intent);
		}
		
		mRefreshRequired = false;
	}
	
	/**
	 * Turns the development-support entry into a disabled note carrying the plus title and thanks
	 * text.
	 */
	private void doPlusModifications() {
		Preference upgradePreference = findPreference(getText(R.string.support_development_uri));
		upgradePreference.setEnabled(false);
		upgradePreference.setTitle(getString(R.string.running_plus));
		upgradePreference.setSummary(getString(R.string.thanks_message));
	}
	
	/**
	 * Maps a button action to its background resource
	 */
	private int getButtonResource(int actionResource) {
		// Action values 0 through 4 map to the five entries of row 6 of
		// SkinHelper.BACKGROUND_RESOURCES; any other value gives 0.
		switch (actionResource) {
			case 0:
				return SkinHelper.BACKGROUND_RESOURCES[6][0];
			case 1:
				return SkinHelper.BACKGROUND_RESOURCES[6][1];
			case 2:
				return SkinHelper.BACKGROUND_RESOURCES[6][2];
			case 3:
				return SkinHelper.BACKGROUND_RESOURCES[6][3];
			case 4:
				return SkinHelper.BACKGROUND_RESOURCES[6][4];
			default:
				return 0;
		}
	}
	
	/**
	 * Returns true, so the new action is always saved; the dialog only decides whether the
	 * matching button image key is overwritten too.
	 */
	OnPreferenceChangeListener toolbarActionChangeListener = new OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {

			// Get the action choice
			final String newVal = (String) newValue;

			final String key;

			// Work out the button URI for this button action
			String preferenceKey = preference.getKey();
			// The two right-button actions share one background key; an unknown preference key
			// falls back to the first toolbar icon key.
			if (preferenceKey.equals(getString(R.string.toolbar_button_1_click_action_uri))) { 			
				key = getString(R.string.custom_skin_toolbar_button_icon_1_uri);
			} else if (preferenceKey.equals(getString(R.string.toolbar_button_2_click_action_uri))) {
				key = getString(R.string.custom_skin_toolbar_button_icon_2_uri);
			} else if (preferenceKey.equals(getString(R.string.toolbar_button_3_click_action_uri))) {
				key = getString(R.string.custom_skin_toolbar_button_icon_3_uri);
			} else if (preferenceKey.equals(getString(R.string.right_button_one_click_action_uri))) {
				key = getString(R.string.custom_skin_right_button_background_uri);
			} else if (preferenceKey.equals(getString(R.string.right_button_two_click_action_uri))) {
				key = getString(R.string.custom_skin_right_button_background_uri);
			} else {
				key = getString(R.string.custom_skin_toolbar_button_icon_1_uri);
			}

			// Warn user that they may no longer have a button image
			AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
			builder.setMessage(getString(R.string.change_image))
			.setCancelable(true)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					// Update the button image
					Editor editor = mPrefs.edit();
					// Expects the action value to be a decimal integer string; a non-numeric value
					// would throw NumberFormatException here.
					editor.putInt(key, Integer.parseInt(newVal));
					editor.commit();

					dialog.dismiss();

				}

			}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

			builder.create();
			builder.show();

			return true;
		}
	};

	
	/**
	 * Copies the boolean into the id-0 global file; returning true also lets the screen save it
	 * into its own file.
	 */
	final OnPreferenceChangeListener globalChangeListener = new OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {

			// get global settings
			final SharedPreferences globals = SharedPreferencesManager.getSharedPreferencesManager().
					getSharedPreferences(getApplicationContext(), 0);

			// store the new value
			globals.edit().putBoolean(preference.getKey(), ((Boolean) newValue)).commit();

			return true;
		}
	};
	
	// Change language if needed
	final OnPreferenceChangeListener languageChangeListener = new OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {

			// Get the global preferences
			final SharedPreferences globals = SharedPreferencesManager.getSharedPreferencesManager().
					getSharedPreferences(getApplicationContext(), 0);

			String lang = ((String) newValue);

			globals.edit().putString(getString(R.string.locale_uri), lang).commit();

			refresh();

			return true;
		}
	};

	/**
	 * Recreate the activity
	 */
	private void refresh() {
		// Cleared before finish so this instance's onStop skips the widget broadcast, as the new
		// instance handles the settings from here.
		mRefreshRequired = false;
	    finish();
	    Intent myIntent = new Intent(this, SettingsActivity.class);
	    myIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
	    startActivity(myIntent);
	}
	
	/**
	 * Detects a configuration change - ie. changing locale
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Reapplies the chosen locale after any configuration change, so a rotation or system
		// locale change does not revert the screen to the device language.
		super.onConfigurationChanged(newConfig);
		if (locale != null)
		{
			newConfig.locale = locale;
			Locale.setDefault(locale);
			getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
		}
	}

	/**
	 * Checks whether there is a settings button on this toolbar
	 */
	private boolean hasSettingButton(int toolbar_setting_uri, int toolbar_setting_default) {

		// A missing key falls back to the toolbar's default element string; a null parse result
		// counts as having no settings button.
		String[] parsed = ListPreferenceMultiSelect.parseStoredValue(mPrefs.getString(getResources().getString(toolbar_setting_uri), getString(toolbar_setting_default)));

		List<String> toolbar_values;

		boolean hasSettings = false;

		if (parsed!=null) {
			toolbar_values = Arrays.asList(parsed);
			hasSettings = toolbar_values.contains(getString(R.string.array_settings));
		}

		
		
		return hasSettings;
	}

	@Override
	protected void onResume() {

		// Set on every return to this screen, so leaving it again without starting a child
		// triggers a refresh in onStop.
		mRefreshRequired = true;

		super.onResume();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		
		// The superclass runs first; this method then returns true for every click, whether or not
		// the key matched a branch.
		super.onPreferenceTreeClick(preferenceScreen, preference);
		
		String key = preference.getKey();
		
		if (key != null) {
			
			
			// Force skin refresh
			if (getText(R.string.force_skin_refresh_uri).equals(key)) {
				
				// Regeneration runs only when skin customization is on, but the refresh flag is
				// set either way.
				if (mPrefs.getBoolean(getString(R.string.skin_customization_uri), false)) {
					new GenerateTask().execute();
				}
				
				setLayoutChangedRefreshTrue();

			} else if (getText(R.string.export_preferences_uri).equals(key)
					|| getText(R.string.import_preferences_uri).equals(key)) {
				
				// The XML-supplied intent gets the widget id added and is stored back on the
				// preference, so later clicks carry it too.
				Intent i = preference.getIntent();
	            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				preference.setIntent(i);
				startSubPreferencesActivity(i, false, 0);
				
				
			} else if (getText(R.string.donate_uri).equals(key)) {
				
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=donations%40agenda%2eexample&lc=US&item_name=Example%20Developer&currency_code=USD&bn=PP%2dDonationsBF%3abtn_donateCC_LG%2egif%3aNonHostedGuest"));
				startSubPreferencesActivity(myIntent, false, 0);
				
			} else if (getText(R.string.upgrade_uri).equals(key)) {
				
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.fenrevel.agenda.plus"));
				startSubPreferencesActivity(myIntent, false, 0);
				
			} else if (getString(R.string.appearance_uri).equals(key)) {
				
				setLayoutChangedRefreshTrue();
				
				Intent appearanceSettingsIntent;
				
				
				// Picks the simple or full appearance screen from a per-widget flag that defaults
				// to false, so the full screen is the default.
				if (mPrefs.getBoolean(getString(R.string.simple_appearance_settings_uri), false)) {
					appearanceSettingsIntent = new Intent(getApplicationContext(), SimpleAppearanceSettingsActivity.class);
				} else {
					appearanceSettingsIntent = new Intent(getApplicationContext(), AppearanceSettingsActivity.class);
				}
				
				appearanceSettingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				
				startSubPreferencesActivity(appearanceSettingsIntent, true, 76);
				
			} else if ("calendars_to_use".equals(key)) {
				
				Intent i = preference.getIntent();
	            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				preference.setIntent(i);
				// Cache is cleared before the calendar chooser opens, so values it writes are
				// reread instead of served stale.
				SharedPreferencesManager.getSharedPreferencesManager().clearCache();
				startSubPreferencesActivity(i, true, 0);
				
			} else if (key.equals(getString(R.string.pref_show_calendar_uri))) {
				// Both pickers use the same activity; the request code tells onActivityResult
				// which key receives the chosen intent.
				Intent i = new Intent(getApplicationContext(), ActivityPickerActivity.class);
				startSubPreferencesActivity(i, true, REQUEST_PICK_ACTIVITY);
			} else if (key.equals(getString(R.string.pref_show_task_application_uri))) {
				Intent i = new Intent(getApplicationContext(), ActivityPickerActivity.class);
				startSubPreferencesActivity(i, true, REQUEST_PICK_TASK_ACTIVITY);
			} else if (key.equals(getString(R.string.try_quick_agenda_uri))) {

				Intent quickAgendaIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.evvefen.android.quickagenda"));
				startSubPreferencesActivity(quickAgendaIntent, false, 0);
				
			} else if (getString(R.string.screen_data_sources_uri).equals(key)) {

				// Defaults to true, so the data-source screen is told to use global preferences
				// unless this widget opted out.
				boolean globals = mPrefs.getBoolean(getString(R.string.global_preferences_uri), true);
				Intent i = new Intent(getApplicationContext(), AgendaWidgetDataSourceActivity.class);
				i.putExtra("com.evvefen.android.preference.EXTRA_GLOBAL_PREFERENCES", globals);
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				startSubPreferencesActivity(i, false, 0);
				
			}
		}
		
		return true;
	}
		
	private void appendPlusRequired() {
		// The array is empty, so the loop body does not run.
		Preference[] list = { };
		for (Preference tester : list) {
			if (!tester.isEnabled()) {
				String newString = getString(R.string.plus_required);
				tester.setSummary(newString);
			}
		}
	}
	
	
	/**
	 * Called after activity returns 
	 */
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Log.d(TAG, "No longer waiting for a result");
		// Cleared for every request code and result, including cancelled ones.
		mWaitingForResult = false;
		
		// Handle an intent
		if (resultCode == RESULT_OK) {

			// Activity to open for a calendar item
			if (requestCode == REQUEST_PICK_ACTIVITY) {
				// Get the intent from the extra data
				Intent i = (Intent) data.getExtras().get(Intent.EXTRA_SHORTCUT_INTENT);
				// The picked shortcut intent is saved as a URI string, so the widget can rebuild
				// and launch it later.
				mPrefs.edit().putString(getString(R.string.pref_show_calendar_uri), i.toURI()).commit(); 
				mRefreshRequired = true;
			} else if (requestCode == REQUEST_PICK_TASK_ACTIVITY) {
				// Get the intent from the extra data
				Intent i = (Intent) data.getExtras().get(Intent.EXTRA_SHORTCUT_INTENT);
				mPrefs.edit().putString(getString(R.string.pref_show_task_application_uri), i.toURI()).commit(); 
				mRefreshRequired = true;
			} else if (requestCode == REQUEST_SET_PROVIDERS) {
				
				// After the provider wizard succeeds, the screen restarts so its checks and
				// preferences reflect the new providers.
				Intent i = new Intent(getApplicationContext(), SettingsActivity.class );
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				startActivity(i);
				finish();
				
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Sets the force-refresh flag in the id-0 global file rather than in mPrefs, so it applies
	 * regardless of which widget's file is active.
	 */
	private void setLayoutChangedRefreshTrue() {
		
		SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager.getSharedPreferencesManager();
		SharedPreferences skinPrefs = sharedPreferencesManager.getSharedPreferences(getApplicationContext(), 0);
		Editor prefsEditor = skinPrefs.edit();
		prefsEditor.putBoolean(getString(R.string.force_refresh_uri), true);
		prefsEditor.commit();
		
	}
	
	// Async task to generate new skins
	
	private class GenerateTask extends AsyncTask<Void, Integer, Void> {
		    	
		    	protected Void doInBackground(Void... unused) {
		    		
		    		// Generates bitmaps for every current widget, but colours and alpha come from
		    		// this widget's mPrefs, so all widgets get this widget's colours.
		    		int[] widgetIds = WidgetHelper.getCurrentWidgetIds(getApplicationContext());
		    		
		    		
		    		// The skin and generator are set up once and reused for each widget in the
		    		// loop.
		    		ResourceSkin skin = SkinHelper.getCurrentResourceSkin(getApplicationContext(), mAppWidgetId);

		    		SkinBitmapGenerator sbg = SkinBitmapGenerator.getSkinBitmapGenerator(getApplicationContext(), skin);

		    		for(int i = 0; i < widgetIds.length; i++) {
		    			// Each widget's provider class name picks its dimensions, so widgets of
		    			// different sizes get differently sized bitmaps.
		    			String className = AppWidgetManager.getInstance(getApplicationContext())
		    					.getAppWidgetInfo(widgetIds[i]).provider.getClassName();
		    			int[] dimensions = WidgetHelper.getWidgetDimensions(className);

		    			// Stored colours are ints; the defaults are resource strings parsed as
		    			// decimal integers, and a non-numeric default would throw.
		    			int toolbarColor = mPrefs.getInt(
		    					getString(R.string.toolbar_background_colour_uri), 
		    					Integer.parseInt(getString(R.string.toolbar_background_colour_default_value)));

		    			int backgroundColor = mPrefs.getInt(
		    					getString(R.string.widget_background_colour_uri), 
		    					Integer.parseInt(getString(R.string.widget_background_colour_default_value)));

		    			int backgroundAlpha = mPrefs.getInt(
		    					getString(R.string.background_transparency_uri), 
		    					Integer.parseInt(getString(R.string.background_transparency_default_value)));

		    			int rowBackgroundColor = mPrefs.getInt(
		    					getString(R.string.row_background_colour_uri), 
		    					Integer.parseInt(getString(R.string.row_background_colour_default_value)));

		    			int rowBackgroundAlpha = mPrefs.getInt(
		    					getString(R.string.row_background_transparency_uri), 
		    					Integer.parseInt(getString(R.string.row_background_transparency_default_value)));

		    			sbg.generateAll(className, dimensions, backgroundColor, toolbarColor, backgroundAlpha, rowBackgroundColor, rowBackgroundAlpha, mToolbarOffset);
		    		}
		    		
					return null;
		    	}

		        /**
		         * Runs on the UI thread after all widgets are done, so the refresh flag is raised
		         * only once the bitmaps exist.
		         */
		        protected void onPostExecute(Void unused) {
		        	setLayoutChangedRefreshTrue();
		        }
		}
	
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Refresh widget when preferences are changed
	 */
	@Override
	public void onStop() {
		
		Log.d(TAG, "onStop");
		
		// A false flag means a child screen or restart caused this stop; it is reset to true so a
		// later stop can refresh, instead of broadcasting now.
		if (mRefreshRequired) {
			performRefresh();
		} else {
			mRefreshRequired = true;
		}

		super.onStop();
	}

	private void performRefresh() {
		
		SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager.getSharedPreferencesManager();
		SharedPreferences prefs = sharedPreferencesManager.getSharedPreferences(this, 0);
		
		// Build.VERSION.SDK is a string, hence the parse; on API 11 and above a flag in the global
		// file asks for a second refresh.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
			prefs.edit().putBoolean("double_refresh", true).commit();
		}
		
		// The cache is emptied before the broadcast so widgets read the settings just written, not
		// cached copies.
		sharedPreferencesManager.clearCache();

		AbstractAgendaWidget.broadcastUpdate(getApplicationContext());
		
		// Cleared so a second stop without an onResume in between does not broadcast again.
		mRefreshRequired = false;
	}

	private void setupLanguage() {

		// Get the global preferences
		final SharedPreferences globals = SharedPreferencesManager.getSharedPreferencesManager().
				getSharedPreferences(getApplicationContext(), 0);

		Configuration config = getBaseContext().getResources().getConfiguration();
	    String lang = globals.getString(getString(R.string.locale_uri), "");
	    

	    // An empty stored value means follow the device; the override runs only when the stored
	    // language differs, for example stored "de" on an "en" device gives Locale("de").
	    if (!"".equals(lang) && !config.locale.getLanguage().equals(lang))
	    {
	        locale = new Locale(lang);
	        Locale.setDefault(locale);
	        config.locale = locale;
	        getBaseContext().getResources().updateConfiguration(config, 
	          getBaseContext().getResources().getDisplayMetrics());
	    }

	}
		
	/**
	 * Turning change tracking off removes the observers held in both ContentObserverMap classes;
	 * turning it on removes nothing here, and true is always returned.
	 */
	final OnPreferenceChangeListener watchDatabasesPreferenceChangeListener = new OnPreferenceChangeListener() {

		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			if (!((Boolean) newValue)) {
				ContentObserverMap.removeAll(getContentResolver());
				com.evvefen.android.agenda.ContentObserverMap.removeAll(getContentResolver());
			}
			return true;
		}
	}; 
	
	
}
