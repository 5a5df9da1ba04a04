/*
 * Copies every entry of the free package's default SharedPreferences file into this build's
 * default preferences. It then reports the entry count in a toast and finishes without showing a
 * UI. If the free package is not installed, createPackageContext throws and the toast says nothing
 * was copied.
 */
package com.fenrevel.agenda.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.fenrevel.agenda.R;

import java.util.Map;
import java.util.Set;

/**
 * Copies the global widget settings of the free package into this build's own, says how many were
 * copied and closes. The launcher screen offers it only outside the free package; the free
 * package's per-widget files are world-readable, and so is its global file.
 */
public class MigrateSettingsActivity extends Activity {

	/**
	 * The default preferences file name is this package name plus "_preferences".
	 */
	static final String FREE_PACKAGE = "com.fenrevel.agenda";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String message;
		try {
			// The count is formatted into the settings_copied string.
			message = getString(R.string.settings_copied, copySettings());
		} catch (PackageManager.NameNotFoundException e) {
			message = getString(R.string.settings_not_copied);
		}
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
		finish();
	}

	@SuppressWarnings("unchecked")
	private int copySettings() throws PackageManager.NameNotFoundException {
		Context free = createPackageContext(FREE_PACKAGE, 0);
		// The file is read through the free package's context, which gives its data directory.
		SharedPreferences from = free.getSharedPreferences(FREE_PACKAGE + "_preferences", Context.MODE_WORLD_READABLE);
		SharedPreferences.Editor to = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		Map<String, ?> all = from.getAll();
		for (Map.Entry<String, ?> entry : all.entrySet()) {
			Object value = entry.getValue();
			// The Editor has a typed put method per type, so each value is written back with the
			// type it was read with. Strings fall through to the last branch.
			if (value instanceof Boolean) {
				to.putBoolean(entry.getKey(), (Boolean) value);
			} else if (value instanceof Integer) {
				to.putInt(entry.getKey(), (Integer) value);
			} else if (value instanceof Long) {
				to.putLong(entry.getKey(), (Long) value);
			} else if (value instanceof Float) {
				to.putFloat(entry.getKey(), (Float) value);
			} else if (value instanceof Set) {
				// Preference string sets come back as Set, hence the unchecked cast.
				to.putStringSet(entry.getKey(), (Set<String>) value);
			} else if (value != null) {
				to.putString(entry.getKey(), value.toString());
			}
		}
		// commit writes synchronously before the toast.
		to.commit();
		// Counts every entry read. An entry with a null value is counted but writes nothing.
		return all.size();
	}
}
