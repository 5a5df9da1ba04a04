/*
 * Exports the settings of one widget, or the shared settings, to a file on external storage, or
 * imports them back, using PreferencesFileHelper. The intent action picks the direction. It shows
 * a toast with the file name and finishes at once.
 */
package com.fenrevel.agenda.activity;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.fenrevel.agenda.R;
import com.fenrevel.agenda.preference.util.PreferencesFileHelper;

/**
 * Started by the settings screen's export and import rows: exports the settings of the widget
 * named by EXTRA_APPWIDGET_ID (0: the shared settings) to the settings file on external storage,
 * or imports them from it, as the action says. It tells how it went and closes.
 */
public class PreferencesFileActivity extends Activity {

	public static final String ACTION_EXPORT = "com.fenrevel.agenda.action.EXPORT_PREFERENCES";
	public static final String ACTION_IMPORT = "com.fenrevel.agenda.action.IMPORT_PREFERENCES";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without the extra, INVALID_APPWIDGET_ID, which is 0, selects the shared settings.
		int appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		String file = PreferencesFileHelper.getSettingsFileName();
		String message;

		// Storage that is unmounted or read-only is checked first, so neither import nor export is
		// tried.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			message = getString(R.string.not_mounted);
		} else if (ACTION_IMPORT.equals(getIntent().getAction())) {
			// The helper returns true on success. The file name is formatted into whichever
			// message is picked.
			message = getString(PreferencesFileHelper.importSettings(getApplicationContext(), appWidgetId)
					? R.string.settings_imported : R.string.settings_not_imported, file);
		} else {
			message = getString(PreferencesFileHelper.exportSettings(getApplicationContext(), appWidgetId)
					? R.string.settings_exported : R.string.settings_not_exported, file);
		}

		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
		finish();
	}
}
