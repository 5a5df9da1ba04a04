/*
 * Handles the stored preference sets of the widgets: clearing a removed widget's set, finding the
 * XML file that backs a set, and moving a set to and from one settings file on external storage.
 * Export first flushes pending writes, then copies the backing file byte for byte to the settings
 * file. Import parses the settings file as Android shared-preferences XML and replaces the set
 * through one editor, which is committed only at the end. Both report failure as false instead of
 * throwing.
 */
package com.fenrevel.agenda.preference.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import com.evvefen.android.preference.SharedPreferencesManager;
import com.fenrevel.agenda.AgendaConstants;
import com.fenrevel.agenda.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * The preference files of the widgets.
 */
public class PreferencesFileHelper {

	/**
	 * Empties the preferences of a widget that was removed.
	 */
	public static void deleteSettings(Context context, int appWidgetId) {
		// commit writes at once, before this returns, so the cleared set is on disk when the
		// widget is gone.
		SharedPreferencesManager.preferences(context, appWidgetId).edit().clear().commit();
	}

	/**
	 * The file the settings screen exports a set of settings to and imports them from, on
	 * external storage.
	 */
	public static String getSettingsFileName() {
		return AgendaConstants.SD_CARD_DIR + AgendaConstants.SETTINGS_DIR + "agenda_widget_settings" + AgendaConstants.SETTINGS_SUFFIX;
	}

	/**
	 * The file that holds a set of preferences: "-9" for the shared set (id 0, or a widget that
	 * uses the shared set), else the file named after the id.
	 */
	public static String getPreferencesFileName(Context context, SharedPreferences preferences, int appWidgetId) {
		// The flag defaults to true when absent, so a positive id with no stored flag uses the
		// shared set. A negative id is never shared. Example: id 42 with the flag false gives
		// "42"; id 42 with no flag gives GLOBAL_ID.
		boolean shared = appWidgetId == 0
				|| (appWidgetId > 0 && preferences.getBoolean(context.getString(R.string.global_preferences_uri), true));
		String name = String.valueOf(shared ? SharedPreferencesManager.GLOBAL_ID : appWidgetId);
		// The path is the app data dir, then SHARED_PREFS_DIR, then the name and SETTINGS_SUFFIX,
		// the place the platform keeps the named preference file.
		return context.getApplicationInfo().dataDir + AgendaConstants.SHARED_PREFS_DIR + name + AgendaConstants.SETTINGS_SUFFIX;
	}

	/**
	 * Copies a preferences file, making the destination's folders. False if it could not.
	 */
	public static boolean exportSettingsFile(String source, String destination) {
		File to = new File(destination);
		// The result of mkdirs is not checked; a failure shows up as an IOException when the
		// output is opened.
		to.getParentFile().mkdirs();
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(source);
			out = new FileOutputStream(to);
			byte[] buffer = new byte[4096];
			int read;
			// read returns -1 at end of file, which ends the loop; each pass writes only the bytes
			// actually read.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			// The finally block still runs after this return, so both streams are closed on
			// success as well as on failure.
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			// Either stream may still be null if its open failed; close ignores null.
			close(in);
			close(out);
		}
	}

	/**
	 * Writes the set of settings the settings screen edits for this widget (0: the shared set)
	 * to the settings file.
	 */
	public static boolean exportSettings(Context context, int appWidgetId) {
		SharedPreferences preferences = com.fenrevel.agenda.preference.SharedPreferencesManager
				.getSharedPreferencesManager().getSharedPreferences(context, appWidgetId);
		// A commit waits for the writes still pending (preference screens write in the
		// background), so the file on disk holds every value before it is copied.
		preferences.edit().commit();
		// The source comes from the same preferences, so a widget that uses the shared set exports
		// the shared file and not one named after its id.
		return exportSettingsFile(getPreferencesFileName(context, preferences, appWidgetId), getSettingsFileName());
	}

	/**
	 * Replaces the set of settings the settings screen edits for this widget with those of the
	 * settings file. Whether the widget uses the shared set stays as it is. False if the file is
	 * missing or unreadable; nothing changes then.
	 */
	public static boolean importSettings(Context context, int appWidgetId) {
		SharedPreferences preferences = com.fenrevel.agenda.preference.SharedPreferencesManager
				.getSharedPreferencesManager().getSharedPreferences(context, appWidgetId);
		String globalKey = context.getString(R.string.global_preferences_uri);
		InputStream in = null;
		try {
			in = new FileInputStream(getSettingsFileName());
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			SharedPreferences.Editor editor = preferences.edit();
			// On commit an editor applies clear before its puts, whatever the call order, so the
			// values put below survive the clear.
			editor.clear();
			// The flag is put back only when it was stored, so an absent flag stays absent and
			// still reads as true.
			if (preferences.contains(globalKey)) {
				editor.putBoolean(globalKey, preferences.getBoolean(globalKey, true));
			}
			// Depth 2 elements are the direct children of the root map element, one per stored
			// value; all other events are skipped.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG || parser.getDepth() != 2) {
					continue;
				}
				String type = parser.getName();
				String key = parser.getAttributeValue(null, "name");
				String value = parser.getAttributeValue(null, "value");
				// The file's own global flag is ignored, so importing never changes whether this
				// widget uses the shared set.
				if (key == null || key.equals(globalKey)) {
					continue;
				}
				if ("string".equals(type)) {
					// String values are the element's text, not a value attribute; nextText moves
					// the parser to the element's end tag.
					editor.putString(key, parser.nextText());
				} else if ("boolean".equals(type)) {
					// parseBoolean gives false for a missing or unrecognised value rather than
					// failing.
					editor.putBoolean(key, Boolean.parseBoolean(value));
				} else if ("int".equals(type)) {
					// A bad or missing number throws NumberFormatException, caught below; the
					// editor is never committed, so nothing changes.
					editor.putInt(key, Integer.parseInt(value));
				} else if ("long".equals(type)) {
					editor.putLong(key, Long.parseLong(value));
				} else if ("float".equals(type)) {
					editor.putFloat(key, Float.parseFloat(value));
				} else if ("set".equals(type)) {
					Set<String> set = new HashSet<String>();
					// At an END_TAG getDepth is the depth of the element being closed, so the loop
					// stops at the set's own end tag. Each child's text is added, and duplicates
					// collapse in the HashSet.
					for (int inner = parser.next(); inner != XmlPullParser.END_DOCUMENT
							&& !(inner == XmlPullParser.END_TAG && parser.getDepth() == 2); inner = parser.next()) {
						if (inner == XmlPullParser.START_TAG) {
							set.add(parser.nextText());
						}
					}
					editor.putStringSet(key, set);
				}
			}
			// The import succeeds only if commit manages to write the edits.
			return editor.commit();
		} catch (IOException e) {
			return false;
		} catch (XmlPullParserException e) {
			return false;
		} catch (NumberFormatException e) {
			return false;
		} finally {
			close(in);
		}
	}

	/**
	 * Closes a stream if it is not null and ignores any IOException, so cleanup cannot hide the
	 * result already chosen.
	 */
	private static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ignored) {
			}
		}
	}
}
