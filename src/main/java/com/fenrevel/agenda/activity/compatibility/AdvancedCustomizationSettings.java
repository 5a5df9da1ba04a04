/*
 * Shows the "more settings" screen for one agenda widget, switching between a simple and an
 * advanced preference layout that is chosen by a stored flag and reloaded by restarting the
 * activity. It attaches change listeners that check or redirect edits before they are stored. Some
 * changes are vetoed and a dialog is shown instead (grid display without the plus package,
 * enabling scrolling, hiding a toolbar that holds the settings button, entering a custom title).
 * Other changes are fanned out to related keys, such as one text color copied to every row text
 * key. Tree clicks open sub-screens or activity pickers, and the picker results are saved as
 * intent URIs. A one-time popup anchored to the action-bar checkbox explains the mode switch.
 */
package com.fenrevel.agenda.activity.compatibility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.evvefen.android.agenda.R;
import com.evvefen.android.commons.activity.ActivityPickerActivity;
import com.evvefen.android.commons.quickaction.ActionItem;
import com.evvefen.android.commons.quickaction.QuickAction;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.belvelio.android.picker.NumberPickerPreference;
import com.fenrevel.agenda.AgendaWidget;
import com.fenrevel.agenda.activity.ActivityUtils;
import com.fenrevel.agenda.data.Agenda;
import com.fenrevel.agenda.preference.AgendaWidgetPreferenceHelper;
import com.fenrevel.agenda.util.AWPreferenceUtils;
import com.threefiftynice.android.preference.ListPreferenceMultiSelect;

import java.util.Arrays;
import java.util.List;

public class AdvancedCustomizationSettings extends WidgetPreviewPreferenceActivity implements OnPreferenceChangeListener{
	String TAG = "AppearanceSettingsActivity";

    /**
     * Key in the global preferences that records the mode-switch popup was seen; the popup's item
     * click or its dismissal sets it, so the popup appears at most until one of these happens.
     */
    private static final String MORE_SETTINGS_WARNING = "more_settings_warning";

	/**
	 * Request codes passed to startActivityForResult so onActivityResult knows which preference
	 * receives the picked shortcut intent.
	 */
	private static final int REQUEST_PICK_CALENDAR_ACTIVITY = 0;
	private static final int REQUEST_PICK_TASK_ACTIVITY = 1;
	
    /**
     * True when the advanced layout was loaded; read from more_settings_uri in addPreferences.
     */
    boolean mAdvanced;
    /**
     * Action-bar checkbox set in onCreateOptionsMenu; it stays null until the menu is built, and
     * showMoreSettingsWarning skips the popup while it is null.
     */
    CheckBox mCheckBox;
    
    /**
     * True only below Honeycomb with scrolling enabled; it routes the "all text size" edit to the
     * _scrolling_size keys instead of _size.
     */
    boolean mSmallFontSizes = false;

    OnPreferenceChangeListener backgroundChange = new OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference,
                Object newValue) {
            // we need to set the custom skin pref to false, because
            // we know we're not using any custom skin uri
            getPreferences().edit().putBoolean(getString(R.string.use_custom_skin_uri), false).commit();
            // Accepting lets the chosen built-in skin be stored as usual.
            return true;
        }
    };

    /**
     * Turning scrolling on is vetoed here and done only from the dialog's accept button; turning
     * it off is stored directly.
     */
    OnPreferenceChangeListener scrollingChange = new OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference,
                Object newValue) {
            final CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
            boolean allowChange = false;
            boolean value = ((Boolean) newValue).booleanValue();
            if (value) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AdvancedCustomizationSettings.this);
                builder.setMessage("Scrolling only works with launchers that have the Scrolling API ('Go Launcher', 'ADW Launcher' are launcher apps support scrolling). If nothing shows on the widget, please disable scrolling!");
                builder.setPositiveButton("ACCEPT WARNING", new DialogInterface.OnClickListener() {
                    @Override      
                    public void onClick(DialogInterface dialog, int which) {
                        Editor e = getPreferences().edit();
                        e.putBoolean("use_scrolling", true);
                        e.commit();
                        // The listener returned false for this change, so the checkbox is checked
                        // by hand here to match the value just written.
                        checkBoxPreference.setChecked(true);
                        dialog.dismiss();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {                
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create();
                builder.show();
            } else {
                allowChange = true;
            }
            // False while the dialog is open, so the preference keeps its old value unless the
            // user accepts.
            return allowChange;
        }

    };
    
    
    /**
     * Choosing the "custom" title entry opens a text box instead of storing the choice directly.
     */
    Preference.OnPreferenceChangeListener titleChange = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference,
                Object newValue) {

            final String newTitle = (String)newValue;
            boolean allowChange = true;
            
            if (newTitle.equals(getString(R.string.array_widget_title_custom_value))) {
                // The choice is vetoed; only the OK button stores it, together with the typed
                // text, so cancelling leaves both keys unchanged.
                allowChange = false;

                final EditText input = new EditText(AdvancedCustomizationSettings.this);

                AlertDialog alert = new AlertDialog.Builder(AdvancedCustomizationSettings.this)
                .setTitle(R.string.widget_title_title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The typed text goes to widget_title_custom_value and the choice itself
                        // to widget_title_uri; any text is accepted, including an empty string.
                        getPreferences().edit().putString("widget_title_custom_value", input.getText().toString()).commit();
                        getPreferences().edit().putString(getString(R.string.widget_title_uri), newTitle).commit();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();

            }
            return allowChange;
        }
    };

    
    /**
     * Grid display needs the plus package; other display types are accepted and reset the cached
     * layout state.
     */
    Preference.OnPreferenceChangeListener displayTypeChange = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference,
                Object newValue) {

            boolean allowChange = false;
            String dayDateDisplaySetting = (String) newValue;
            
            // Only grid is blocked on the free package; every other value, or any value on plus,
            // goes to the else branch.
            if ((!Agenda.plusVersion(AdvancedCustomizationSettings.this.getPackageName())) && dayDateDisplaySetting.equals(getString(R.string.array_grid))) {
                AlertDialog alert = new AlertDialog.Builder(AdvancedCustomizationSettings.this)
                .setTitle(R.string.plus_required)
                .setMessage(R.string.upgrade_question_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.fenrevel.agenda.plus"));
                        startActivity(myIntent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
            } else {
                allowChange = true;
                // These writes go to the per-widget file for mAppWidgetId, not to
                // getPreferences(), which may point at the global file.
                SharedPreferences preferences = SharedPreferencesManager.preferences(AdvancedCustomizationSettings.this, mAppWidgetId);
                // Clearing current_layout and the alternate-layout flag makes the new display type
                // start from its default layout.
                preferences.edit().remove("current_layout").commit();
                preferences.edit().putBoolean("use_alternate_layout", false).commit();
            }
            
            // False when the upgrade dialog was shown, so the grid choice is not stored.
            return allowChange;
        }
    };


    @Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        // Rebuilds the action bar so the mode checkbox reflects the flag that was just loaded.
        invalidateOptionsMenu();


        // These lookups assume super.onCreate has already built the preference hierarchy; a key
        // missing from the loaded XML would make findPreference return null here.
        findPreference(getString(R.string.date_display_uri)).setOnPreferenceChangeListener(displayTypeChange);
        findPreference(getString(R.string.current_skin_uri)).setOnPreferenceChangeListener(backgroundChange);
        
        // On the free package, every paid-only preference is disabled and labelled.
        if (!Agenda.plusVersion(getPackageName())) {
        	appendPlusRequired();
        }
        
        // True below Honeycomb; only then is the scrolling checkbox wired up and the small
        // text-size picker used.
        boolean isGingerbread = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
        
        if (isGingerbread) {
            findPreference("use_scrolling").setOnPreferenceChangeListener(scrollingChange);
            mSmallFontSizes = getPreferences().getBoolean("use_scrolling", false);
            if (mSmallFontSizes) {
                showSmallFontSizes();
            }
        }

        // The activity itself handles toolbar visibility and the three "all text" settings in
        // onPreferenceChange.
        findPreference(getText(R.string.show_primary_toolbar_uri)).setOnPreferenceChangeListener(this);
        findPreference(getText(R.string.show_secondary_toolbar_uri)).setOnPreferenceChangeListener(this);
        findPreference(getString(R.string.text_all_size_uri)).setOnPreferenceChangeListener(this);
        findPreference(getString(R.string.text_all_color_uri)).setOnPreferenceChangeListener(this);
        findPreference(getString(R.string.text_all_style_uri)).setOnPreferenceChangeListener(this);

        initToolbarActionChangedListener();
    }
    /**
     * Replaces the text size preference with a number picker limited to 1 to 3, default 2, for
     * scrolling layouts; its changes reach onPreferenceChange, where mSmallFontSizes sends them to
     * the _scrolling_size keys.
     */
    private void showSmallFontSizes() {
        getPreferenceScreen().removePreference(findPreference(getString(R.string.text_all_size_uri)));

        NumberPickerPreference allSize = new NumberPickerPreference(this, 1, 3);
        allSize.setKey(getString(R.string.text_all_size_uri));
        allSize.setTitle(R.string.text_all_size_title);
        allSize.setDefaultValue(2);
        // Order 2 places the picker at the same position in its category.
        allSize.setOrder(2);
        ((PreferenceCategory)findPreference(getText(R.string.cat_all_text_uri))).removePreference(findPreference(getText(R.string.text_all_size_uri)));
        ((PreferenceCategory)findPreference(getText(R.string.cat_all_text_uri))).addPreference(allSize);
        allSize.setOnPreferenceChangeListener(this);
        getPreferenceScreen().addPreference(allSize);
    }

    @Override
    protected void addPreferences() {
        super.addPreferences();
        // The stored flag picks which XML is inflated; mOnCheckedChangeListener flips it and
        // restarts to switch.
        mAdvanced = getPreferences().getBoolean(getString(R.string.more_settings_uri), false);
        if (mAdvanced) {
            addPreferencesFromResource(R.xml.prefs_more_advanced_compat_aw);
            findPreference(getString(R.string.widget_title_uri)).setOnPreferenceChangeListener(titleChange);
            
            // Row padding is offered only on Honeycomb and later with scrolling enabled; otherwise
            // it is removed from the row settings sub-screen.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) || (!AWPreferenceUtils.useScrolling(getPreferences()))) {
            	((PreferenceScreen)findPreference(getString(R.string.screen_row_settings_uri))).removePreference(findPreference(getString(R.string.row_padding_uri)));
            }

            
        } else {
            addPreferencesFromResource(R.xml.prefs_more_simple_compat_aw);
            
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) || !AWPreferenceUtils.useScrolling(getPreferences())) {
            	// In the simple layout the row padding preference sits on the top-level screen, so
            	// it is removed from there.
            	getPreferenceScreen().removePreference(findPreference(getString(R.string.row_padding_uri)));
            }
        }
    }

    /**
     * Shows the popup only while the global file lacks the key; both the item click and the
     * dismiss handler write it, so closing the popup either way counts as seen.
     */
    private void showMoreSettingsWarning() {
        // -9 selects the global preferences
        if (!SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(this, SharedPreferencesManager.GLOBAL_ID).contains(MORE_SETTINGS_WARNING)) {

            QuickAction qa = new QuickAction(this);
            ActionItem ai = new ActionItem();
            ai.setTitle(mActivityHelper.localize(R.string.more_settings_warning));
            qa.addActionItem(ai);

            qa.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {          
                @Override
                public void onItemClick(final QuickAction source, final int pos, final int actionId) {

                    SharedPreferencesManager manager = SharedPreferencesManager.getSharedPreferencesManager();
                    SharedPreferences result = manager.getSharedPreferences(AdvancedCustomizationSettings.this, SharedPreferencesManager.GLOBAL_ID);
                    result.edit().putBoolean(MORE_SETTINGS_WARNING, true).commit();

                }
            });

            qa.setOnDismissListener(new PopupWindow.OnDismissListener() {          
                @Override
                public void onDismiss() {

                    SharedPreferencesManager manager = SharedPreferencesManager.getSharedPreferencesManager();
                    SharedPreferences result = manager.getSharedPreferences(
                            AdvancedCustomizationSettings.this, SharedPreferencesManager.GLOBAL_ID);
                    result.edit().putBoolean(MORE_SETTINGS_WARNING, true).commit();
                }
            });

            // Without the action-bar checkbox there is no anchor, and the popup is skipped for
            // this resume.
            if (mCheckBox != null) {
                qa.show(mCheckBox, getRect(mCheckBox));
            }

        }
    }
    
    /**
     * Returns the view's bounds in screen coordinates; for example, a view at (10, 20) that is 100
     * wide and 40 high gives Rect(10, 20, 110, 60).
     */
    public static Rect getRect(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1],
                location[0] + anchor.getWidth(),
                location[1] + anchor.getHeight());
        return anchorRect;
    }

    @Override
    protected void restartActivity() {
        finish();
        Intent i = new Intent(getApplicationContext(), AdvancedCustomizationSettings.class);
        i.putExtra("com.evvefen.android.preference.PREFERENCE_NAME", getPreferencesName());
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The mode checkbox becomes item 0 so that it can be read back below as the popup anchor.
        if (getPreferences() != null) {
            int resourceId = R.string.actionbar_more_title;
            MenuItem expert = menu.add(Menu.NONE, 0, Menu.NONE, mActivityHelper.localize(resourceId)); 
            expert.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | 
                    MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            expert.setActionView(createExpertView());
        }

        // the switch anchors the more-settings warning
        mCheckBox = (CheckBox) menu.getItem(0).getActionView();

        return true;
    }

    private View createExpertView() {
        int resourceId = R.string.actionbar_more_title;
        // The checkbox starts in the stored mode, matching the layout addPreferences loaded.
        boolean checked = getPreferences().getBoolean(getString(R.string.more_settings_uri), false);
        return ActivityUtils.getExpertCheckbox(this, mOnCheckedChangeListener, checked, mActivityHelper.localize(resourceId));
    }

    @Override
    protected SharedPreferences initPreferences() {
        SharedPreferences result = SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(
                getApplicationContext(), getPreferencesName());
        if (result.getBoolean(getString(R.string.global_preferences_uri),true)) {
            result = SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(
                    getApplicationContext(), SharedPreferencesManager.GLOBAL_ID);
            result.edit().putBoolean(getString(com.evvefen.android.preference.R.string.global_preferences_uri), true).commit();
        }
        return result;
    }

    CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // The stored value is flipped and the checkbox state, isChecked, is ignored, so the mode
            // always alternates between simple and advanced. The restart reloads the matching
            // preference XML.
            boolean advanced = getPreferences().getBoolean(getString(R.string.more_settings_uri), false);
            getPreferences().edit().putBoolean(getString(R.string.more_settings_uri), !advanced).commit();
            // The popup is marked seen, since the user has already found the switch.
            getPreferences().edit().putBoolean(MORE_SETTINGS_WARNING, true).commit();
            restartActivity();
        }
    };

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)    {

        super.onPreferenceTreeClick(preferenceScreen, preference);

        final String key = preference.getKey();

        if (!TextUtils.isEmpty(key)) {

            if (key.equals(getString(R.string.screen_bug_fixes_uri))) {
                startGenericPreferenceActivity(R.string.resource_bug_fixes, "com.evvefen.android.agenda.agendawidgettranslations");
            } else if (key.equals(getString(R.string.display_type_settings_uri))) {

                // Reads the stored display type, defaulting to the day-date row, so the matching
                // detail screen opens.
                String dayDateDisplaySetting = getPreferences().getString(getString(R.string.date_display_uri), getResources().getString(R.string.array_day_date_row));

                if (dayDateDisplaySetting.equals(getString(R.string.array_day_date_row))) {
                    startGenericPreferenceActivity(R.string.resource_date_row, "com.evvefen.android.agenda.agendawidgettranslations");
                } else if (dayDateDisplaySetting.equals(getString(R.string.array_day_date_inline))) {
                    startGenericPreferenceActivity(R.string.resource_inline, "com.evvefen.android.agenda.agendawidgettranslations");
                } else if (dayDateDisplaySetting.equals(getString(R.string.array_day_date_icon))) {
                    mActivityHelper.startSpecificGenericPreferenceActivity(getPreferencesName(), LeftDateSettingsActivity.class, R.string.resource_left_date, true, "com.evvefen.android.agenda.agendawidgettranslations");
                } else {
                    startGenericPreferenceActivity(R.string.resource_grid, "com.evvefen.android.agenda.agendawidgettranslations");
                }

            } else if (key.equals(getString(R.string.pref_show_calendar_uri))) {

                Intent i = new Intent(getApplicationContext(), ActivityPickerActivity.class);
                i.putExtra("com.evvefen.android.preference.PREFERENCE_NAME", getPreferencesName());
                // The picker's result is stored by onActivityResult under pref_show_calendar_uri.
                startActivityForResult(i, REQUEST_PICK_CALENDAR_ACTIVITY);

            }
            else if (key.equals(getString(R.string.pref_show_task_application_uri))) {
                Intent i = new Intent(getApplicationContext(), ActivityPickerActivity.class);
                i.putExtra("com.evvefen.android.preference.PREFERENCE_NAME", getPreferencesName());
                startActivityForResult(i, REQUEST_PICK_TASK_ACTIVITY);
            }

        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The shared-preference listener is registered only while the preview is shown, and
        // onPause unregisters it under the same condition.
        if (!hidePreview()) {
        	getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }
        
        // Posting runs the popup on a later pass of the main loop, after the view hierarchy and
        // the action-bar anchor have been created and placed.
        findViewById(android.R.id.content).post(new Runnable() {
			
			@Override
			public void run() {
				showMoreSettingsWarning();
			}
		});
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the layout for rebuilding when the user leaves the screen.
        AgendaWidgetPreferenceHelper.setToggle(this, "should_refresh_layout", true);
        if (!hidePreview()) {
        	getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    protected String getLanguagePackage () {
        return "com.evvefen.android.agenda.agendawidgettranslations";
    }

    /**
     * Disables each paid-only preference that exists and is enabled, and appends the localized
     * "plus required" text, so "Title" becomes "Title, <text>"; the enabled check prevents
     * appending twice.
     */
    private void appendPlusRequired() {

        for (int key : AgendaWidgetPreferenceHelper.notFree) {
            Preference p = findPreference(getString(key));
            if ((p != null) && p.isEnabled()) {
            	p.setEnabled(false);
                final String newString = ((AgendaWidget)this.getApplication()).localize(R.string.plus_required);
                p.setTitle(p.getTitle() + ", " + newString);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks change nothing; the chosen shortcut intent is stored as a URI
        // string under the key that matches the request code.
        if(resultCode == Activity.RESULT_OK){
            if (requestCode == REQUEST_PICK_CALENDAR_ACTIVITY) {
                Intent i = (Intent)data.getExtras().get(Intent.EXTRA_SHORTCUT_INTENT);
                getPreferences().edit().putString(getString(R.string.pref_show_calendar_uri), i.toURI()).commit();
            }
            else if (requestCode == REQUEST_PICK_TASK_ACTIVITY) {
                Intent i = (Intent)data.getExtras().get(Intent.EXTRA_SHORTCUT_INTENT);
                getPreferences().edit().putString(getString(R.string.pref_show_task_application_uri), i.toURI()).commit();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Attaches the icon-mapping listener to the six toolbar click-action preferences; keys absent
     * from the loaded layout are skipped.
     */
    private void initToolbarActionChangedListener() {
        int[] toolbarPreferences = {R.string.toolbar_button_1_click_action_uri, R.string.toolbar_button_2_click_action_uri, R.string.toolbar_button_3_click_action_uri
            ,R.string.top_toolbar_button_1_click_action_uri, R.string.top_toolbar_button_2_click_action_uri, R.string.top_toolbar_button_3_click_action_uri};
        for  (int preferenceResourceId : toolbarPreferences) {
            Preference toolbarPreference = findPreference(getText(preferenceResourceId));
            if (toolbarPreference != null) {
                toolbarPreference.setOnPreferenceChangeListener(mToolbarActionChangeListener);
            }
        }
    }
    /**
     * Stores the numeric value of the chosen action under the icon key that matches the button;
     * for example, choosing "5" for toolbar button 2 writes int 5 to the icon-2 key. A non-numeric
     * value makes parseInt throw.
     */
    public Preference.OnPreferenceChangeListener mToolbarActionChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            final String newVal = (String) newValue;
            final String preferenceKey = preference.getKey();

            String iconKey;

            if (preferenceKey.equals(getString(R.string.toolbar_button_1_click_action_uri))) {
                iconKey = getString(R.string.custom_skin_toolbar_button_icon_1_uri);
            }
            else if (preferenceKey.equals(getString(R.string.toolbar_button_2_click_action_uri))) {
                iconKey = getString(R.string.custom_skin_toolbar_button_icon_2_uri);
            }
            else if (preferenceKey.equals(getString(R.string.toolbar_button_3_click_action_uri))) {
                iconKey = getString(R.string.custom_skin_toolbar_button_icon_3_uri);
            }
            else if (preferenceKey.equals(getString(R.string.top_toolbar_button_1_click_action_uri))) {
                iconKey = getString(R.string.custom_skin_top_toolbar_button_icon_1_uri);
            }
            else if (preferenceKey.equals(getString(R.string.top_toolbar_button_2_click_action_uri))) {
                iconKey = getString(R.string.custom_skin_top_toolbar_button_icon_2_uri);
            }
            else if (preferenceKey.equals(getString(R.string.top_toolbar_button_3_click_action_uri))) {
                iconKey = getString(R.string.custom_skin_top_toolbar_button_icon_3_uri);
            }
            else if (preferenceKey.equals(getString(R.string.right_button_one_click_action_uri))) {
                iconKey = getString(R.string.custom_skin_right_button_background_uri);
            }
            else if (preferenceKey.equals(getString(R.string.right_button_two_click_action_uri))) {
                iconKey = getString(R.string.custom_skin_right_button_background_uri);
            }
            else {
                iconKey = getString(R.string.custom_skin_toolbar_button_icon_1_uri);
            }

            // Writes through the preference's own editor; returning true also stores the action
            // value itself.
            SharedPreferences.Editor editor = preference.getEditor();
            editor.putInt(iconKey, Integer.parseInt(newVal));
            editor.commit();

            return true;
        }
    };

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Editor editor = getPreferences().edit();
        String key = preference.getKey();

        boolean allowChange = false;

        // Hiding a toolbar is checked for a settings button first; showing one is always allowed.
        if (key.equals(getText(R.string.show_primary_toolbar_uri))) {
            allowChange = toolbarWarning((CheckBoxPreference)preference, R.string.primary_toolbar_elements_uri, R.string.primary_toolbar_elements_default, ((Boolean)newValue).booleanValue());
        }
        else if (key.equals(getText(R.string.show_secondary_toolbar_uri))) {
            allowChange = toolbarWarning((CheckBoxPreference)preference, R.string.secondary_toolbar_elements_uri, R.string.secondary_toolbar_elements_default, ((Boolean)newValue).booleanValue());
        }
        else if (key.equals(getString(R.string.text_all_color_uri))) {
            // One color is copied to every row text key with a _color suffix, for example key "x"
            // gives "x_color"; returning true also keeps the value under text_all_color_uri.
            for (String textKey : AgendaWidgetPreferenceHelper.ROW_TEXT_PREFERENCES) {
                editor.putInt(textKey+"_color", (Integer)newValue);
            }
            editor.commit();
            allowChange = true;
        }
        else if (key.equals(getString(R.string.text_all_style_uri))) {
            for (String textKey : AgendaWidgetPreferenceHelper.ROW_TEXT_PREFERENCES) {
                editor.putString(textKey+"_style", (String)newValue);
            }
            editor.commit();
            allowChange = true;
        }
        else if (key.equals(getString(R.string.text_all_size_uri))) {
            for (String textKey : AgendaWidgetPreferenceHelper.ROW_TEXT_PREFERENCES) {
                // The scrolling flag selects _scrolling_size keys, leaving the normal _size values
                // unchanged.
                if (mSmallFontSizes) {
                    editor.putInt(textKey+"_scrolling_size", (Integer)newValue);
                } else {
                    editor.putInt(textKey+"_size", (Integer)newValue);
                }
            }
            editor.commit();
            allowChange = true;
        }
        // Keys not handled above are rejected, so their new value is not stored.
        return allowChange;
    }

    /**
     * Returns true to allow the change unless the toolbar is being hidden while it holds a
     * settings button; in that case it shows a confirmation and returns false, so only the
     * dialog's yes button hides it.
     */
    private boolean toolbarWarning(CheckBoxPreference preference,int elementsKey, int elementsDefault,boolean newValue) {
        boolean allowChange = false;
        // check if this toolbar holds a settings button before hiding it
        if (!newValue) {
            if (hasSettingButton(getString(elementsKey),elementsDefault)) {
                AlertDialog alert = AdvancedCustomizationSettings.getLastToolbarConfirmation(this, getPreferences().edit(), preference);
                alert.show();
            }
            else {
                allowChange = true;
            }
        }
        else {
            allowChange = true;
        }
        return allowChange;
    }

    /**
     * Parses the stored multi-select value, or the default string when the key is absent, and
     * reports whether it contains the settings entry; a null parse result counts as no settings
     * button.
     */
    private boolean hasSettingButton(String key, int defaultId) {
        String[] values = ListPreferenceMultiSelect.parseStoredValue(getPreferences().
                getString(key, getString(defaultId)));
        List<String> toolbarValues = null;
        boolean contains = false;
        if (values != null) {
            toolbarValues = Arrays.asList(values);
            contains = toolbarValues.contains(getString(R.string.array_settings));
        }
        return contains;
    }

    /**
     * Builds a dialog that cannot be cancelled; yes writes false under the checkbox key and
     * unchecks it, while no does nothing and leaves the box checked because the change was vetoed.
     */
    public static AlertDialog getLastToolbarConfirmation(Activity context, final Editor editor, final CheckBoxPreference checkBoxPreference) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("This toolbar possibly has the last settings button on the widget, if you remove it you might have to reinstall the application.")
               .setCancelable(false)
               .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       editor.putBoolean(checkBoxPreference.getKey(), false);
                       editor.commit();
                       checkBoxPreference.setChecked(false);
                   }
               })
               .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                   }
               });
        return builder.create();
    }

}
