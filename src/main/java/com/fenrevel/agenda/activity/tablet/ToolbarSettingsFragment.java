/*
 * Preference fragment for toolbar buttons that, whenever a button's click action changes, also
 * stores the same numeric value under the matching custom skin icon key, so action and icon stay
 * in step. onActivityCreated attaches one shared listener to six click-action preferences, and the
 * listener maps each preference key to its icon key before writing.
 */
package com.fenrevel.agenda.activity.tablet;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;

import com.fenrevel.agenda.R;

public class ToolbarSettingsFragment extends AgendaGenericPreferenceFragment {
    private static final String TAG = "ToolbarSettingsFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FragmentSettings.addArgsToHeader reads this same "resource" key to recognise the refresh
        // screen.
        getArguments().putString("resource", getString(com.evvefen.android.agenda.R.string.resource_toolbars));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // super must run first so the preference screen exists before findPreference; each key
        // must exist in the loaded XML or the call below dereferences null.
        super.onActivityCreated(savedInstanceState);
        // custom toolbar default icon change picks
        findPreference(getText(com.evvefen.android.agenda.R.string.toolbar_button_1_click_action_uri))
                .setOnPreferenceChangeListener(toolbarActionChangeListener);
        findPreference(getText(com.evvefen.android.agenda.R.string.toolbar_button_2_click_action_uri))
                .setOnPreferenceChangeListener(toolbarActionChangeListener);
        findPreference(getText(com.evvefen.android.agenda.R.string.toolbar_button_3_click_action_uri))
                .setOnPreferenceChangeListener(toolbarActionChangeListener);
        findPreference(getText(com.evvefen.android.agenda.R.string.top_toolbar_button_1_click_action_uri))
                .setOnPreferenceChangeListener(toolbarActionChangeListener);
        findPreference(getText(com.evvefen.android.agenda.R.string.top_toolbar_button_2_click_action_uri))
                .setOnPreferenceChangeListener(toolbarActionChangeListener);
        findPreference(getText(com.evvefen.android.agenda.R.string.top_toolbar_button_3_click_action_uri))
                .setOnPreferenceChangeListener(toolbarActionChangeListener);
    }

    /**
     * One listener shared by all six preferences; it tells them apart only by key.
     */
    public Preference.OnPreferenceChangeListener toolbarActionChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            // newValue must be a String holding an integer; the cast or parseInt throws otherwise.
            String newVal = (String) newValue;
            String preferenceKey = preference.getKey();
            String iconKey;
            // Bottom buttons 1 to 3 map to toolbar icon keys 1 to 3, top buttons to top icon keys
            // 1 to 3. Example: setting the top button 2 action to "7" stores 7 under the top
            // toolbar icon 2 key.
            if (preferenceKey.equals(getString(R.string.toolbar_button_1_click_action_uri))) {
                iconKey = getString(R.string.custom_skin_toolbar_button_icon_1_uri);
            } else if (preferenceKey.equals(getString(R.string.toolbar_button_2_click_action_uri))) {
                iconKey = getString(R.string.custom_skin_toolbar_button_icon_2_uri);
            } else if (preferenceKey.equals(getString(R.string.toolbar_button_3_click_action_uri))) {
                iconKey = getString(R.string.custom_skin_toolbar_button_icon_3_uri);
            } else if (preferenceKey.equals(getString(R.string.top_toolbar_button_1_click_action_uri))) {
                iconKey = getString(R.string.custom_skin_top_toolbar_button_icon_1_uri);
            } else if (preferenceKey.equals(getString(R.string.top_toolbar_button_2_click_action_uri))) {
                iconKey = getString(R.string.custom_skin_top_toolbar_button_icon_2_uri);
            } else if (preferenceKey.equals(getString(R.string.top_toolbar_button_3_click_action_uri))) {
                iconKey = getString(R.string.custom_skin_top_toolbar_button_icon_3_uri);
            } else if (preferenceKey.equals(getString(R.string.right_button_one_click_action_uri))) {
                // Both right-button keys share one base icon key; button one adds the
                // "_toolbar_icon" suffix so the two write separate entries.
                iconKey = getString(R.string.custom_skin_right_button_background_uri) + "_toolbar_icon";
            } else if (preferenceKey.equals(getString(R.string.right_button_two_click_action_uri))) {
                iconKey = getString(R.string.custom_skin_right_button_background_uri);
            } else {
                // Any other key falls back to icon key 1.
                iconKey = getString(R.string.custom_skin_toolbar_button_icon_1_uri);
            }

            // Uses the preference's own editor, so the icon goes to the same file as the action;
            // commit writes synchronously, and returning true lets the action value be saved too.
            SharedPreferences.Editor editor = preference.getEditor();
            editor.putInt(iconKey, Integer.parseInt(newVal));
            editor.commit();
            return true;
        }
    };
}
