/*
 * Builds the task settings screen from XML, then adds, for each task app, a switch and, where the
 * app reports tags or lists, a multi-select of them that is enabled only while the switch is on.
 * Apps appear in TaskProvider order. initPreferences picks the set the screen edits: the widget's
 * own set when that set says its tasks are independent, else the global set. A tap on the task
 * colour preference opens a colour picker instead of the default handling.
 */
package com.evvefen.android.activity;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.evvefen.android.agenda.ActivityHelper;
import com.evvefen.android.agenda.util.PreferenceUtils;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.evvefen.android.preference.activity.AbstractBasePreferenceActivity;
import com.evvefen.android.provider.service.TaskProviderService;
import com.evvefen.android.provider.task.TaskProvider;
import com.evvefen.android.provider.task.TaskProviderServiceFactory;
import com.evvefen.android.provider.task.TaskProviderUtils;
import com.threefiftynice.android.preference.ListPreferenceMultiSelect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The task settings of a widget, or of all widgets (-9): which task apps the widget shows, of each
 * app its lists or tags, and how tasks look. They are kept where the widget reads its tasks: in
 * its own set when its tasks are independent, else in the set all widgets share.
 */
public class TaskSettingsActivity extends AbstractBasePreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindWidgetCheckBox(R.string.independent_tasks_uri);
		// The action bar is set up with the name of the preference set this screen edits.
		new ActivityHelper(this, getLocalizer()).initSupportActionBar(getSupportActionBar(), getPreferencesName());
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void addPreferences() {
		addPreferencesFromResource(R.xml.task_settings);
		PreferenceCategory apps = (PreferenceCategory) findPreference(getString(R.string.cat_task_apps_uri));
		Map<String, TaskProvider> keys = TaskProviderUtils.getTaskProviderMap();
		// The outer loop over enum values fixes the order of apps on screen, whatever the map's
		// order. A provider mapped from several keys gets one switch per key.
		for (TaskProvider provider : TaskProvider.values()) {
			for (Map.Entry<String, TaskProvider> entry : keys.entrySet()) {
				if (entry.getValue() == provider) {
					// Each app's title is the string "<key>_title", as the translations name it
					addTaskApp(apps, provider, entry.getKey(),
							getText(getResources().getIdentifier(entry.getKey() + "_title", "string", getPackageName())));
				}
			}
		}
	}

	/**
	 * The app's switch and, when the app has lists or tags, the choice among them (none chosen:
	 * all its tasks).
	 */
	private void addTaskApp(PreferenceCategory apps, TaskProvider provider, String key, CharSequence title) {
		// The switch's key is the provider's key, so that key's stored boolean turns the app on or
		// off.
		CheckBoxPreference use = new CheckBoxPreference(this);
		use.setKey(key);
		use.setTitle(title);
		apps.addPreference(use);

		String listKey = TaskProviderUtils.getTaskTagPreferenceKey(provider);
		TaskProviderService service = TaskProviderServiceFactory.getTaskProviderService(this, getPreferences(), provider);
		// Without a tag key or a service, or later with no tags, the app gets only its switch.
		if (listKey == null || service == null) {
			return;
		}
		Map<String, String> lists = service.getTaskTags();
		if (lists.isEmpty()) {
			return;
		}
		// Parallel lists: values hold the tag ids that are stored, and entries hold the names that
		// are shown, in the map's iteration order.
		List<CharSequence> entries = new ArrayList<CharSequence>();
		List<CharSequence> values = new ArrayList<CharSequence>();
		for (Map.Entry<String, String> list : lists.entrySet()) {
			values.add(list.getKey());
			entries.add(list.getValue());
		}
		// The no-tag choice uses the same string as both label and stored value, appended last.
		entries.add(getString(R.string.no_tag));
		values.add(getString(R.string.no_tag));
		ListPreferenceMultiSelect choice = new ListPreferenceMultiSelect(this, null);
		choice.setKey(listKey);
		choice.setTitle(getString(R.string.task_lists_title, title));
		choice.setDialogTitle(title);
		choice.setEntries(entries.toArray(new CharSequence[entries.size()]));
		choice.setEntryValues(values.toArray(new CharSequence[values.size()]));
		// Added before setDependency so the switch's key can be found in the hierarchy. The choice
		// is then disabled whenever the switch is unchecked.
		apps.addPreference(choice);
		choice.setDependency(key);
	}

	@Override
	protected SharedPreferences initPreferences() {
		String name = getPreferencesName();
		// The independent-tasks flag is read from the widget's own set even when the global set is
		// returned. A null name always gives the global set.
		if (name != null && PreferenceUtils.useIndependentTasks(this, SharedPreferencesManager.preferences(this, name))) {
			return SharedPreferencesManager.preferences(getApplicationContext(), name);
		}
		return SharedPreferencesManager.globalPreferences(getApplicationContext());
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// The click is consumed here, so the preference's default tree handling does not run.
		if (getString(R.string.ssi_gtask_colour_uri).equals(preference.getKey())) {
			pickColor(preference, Color.RED);
			return true;
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
