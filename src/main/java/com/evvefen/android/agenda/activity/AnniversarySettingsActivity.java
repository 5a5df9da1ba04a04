/*
 * Builds the contacts'-dates settings page for one widget or for all widgets. onCreate lists the
 * accounts that hold birthdays as the account choice and sets up the bar. initPreferences decides
 * which set the page edits by reading the widget's own set first. Clicks on the three colour
 * entries open a colour picker instead of the default handling.
 */
package com.evvefen.android.agenda.activity;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.ContactsContract;

import com.evvefen.android.agenda.ActivityHelper;
import com.evvefen.android.agenda.R;
import com.evvefen.android.agenda.util.PreferenceUtils;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.evvefen.android.preference.activity.AbstractBasePreferenceActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts' dates a widget, or all widgets (-9), shows: birthdays (of all accounts or of one),
 * anniversaries and custom anniversaries, and their colours. They are kept where the widget reads
 * them: in its own set when its anniversaries are independent, else in the set all widgets share.
 */
public class AnniversarySettingsActivity extends AbstractBasePreferenceActivity {
	/**
	 * The colour the contact services use when none is stored.
	 */
	private static final int DEFAULT_COLOR = -512;

	/**
	 * The account list is filled after super.onCreate, because initAccounts looks up a preference
	 * from the screen added through addPreferences.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindWidgetCheckBox(R.string.independent_anniversaries_uri);
		initAccounts();
		new ActivityHelper(this, getLocalizer()).initSupportActionBar(getSupportActionBar(), getPreferencesName());
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void addPreferences() {
		addPreferencesFromResource(R.xml.anniversary_settings);
	}

	/**
	 * The birthdays' account: all, or one of the accounts whose contacts have birthdays, stored
	 * as its type and name joined by "_____".
	 */
	@SuppressWarnings("deprecation")
	private void initAccounts() {
		// entries (shown) and values (stored) are parallel lists, and "all accounts" is always at
		// index 0 in both.
		List<CharSequence> entries = new ArrayList<CharSequence>();
		List<CharSequence> values = new ArrayList<CharSequence>();
		entries.add(getString(R.string.birthday_account_all_title));
		values.add(getString(R.string.birthday_account_all));
		// Contact data rows of the event kind with the birthday type, projecting the account type
		// and name of each row's raw contact.
		Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.ACCOUNT_NAME },
				ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Event.TYPE + " = ?",
				new String[] { ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
						String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) }, null);
		try {
			while (cursor != null && cursor.moveToNext()) {
				// Rows with no account type or name are skipped, so they add no choice.
				if (cursor.getString(0) == null || cursor.getString(1) == null) {
					continue;
				}
				// Example: type "t" and name "n" are stored as "t_____n", and only "n" is shown.
				String value = cursor.getString(0) + "_____" + cursor.getString(1);
				// Many birthdays in one account give a single choice. Two accounts with the same
				// name but different types give two entries with the same label.
				if (!values.contains(value)) {
					values.add(value);
					entries.add(cursor.getString(1));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// The screen must contain a ListPreference with this key; otherwise this line fails.
		ListPreference account = (ListPreference) findPreference(getString(R.string.birthday_account_uri));
		account.setEntries(entries.toArray(new CharSequence[entries.size()]));
		account.setEntryValues(values.toArray(new CharSequence[values.size()]));
	}

	@Override
	protected SharedPreferences initPreferences() {
		String name = getPreferencesName();
		// The independence flag is always read from the widget's own set, even though it may
		// decide that the page edits the shared set. A null name always gives the shared set.
		if (name != null && PreferenceUtils.useIndependentAnniversaries(this, SharedPreferencesManager.preferences(this, name))) {
			return SharedPreferencesManager.preferences(getApplicationContext(), name);
		}
		return SharedPreferencesManager.globalPreferences(getApplicationContext());
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		String key = preference.getKey();
		// Clicks on any of the three colour keys are consumed here. A colour that was never stored
		// starts from DEFAULT_COLOR.
		if (getString(R.string.contact_birthdays_color_uri).equals(key)
				|| getString(R.string.contact_anniversary_color_uri).equals(key)
				|| getString(R.string.custom_contact_anniversary_color_uri).equals(key)) {
			pickColor(preference, DEFAULT_COLOR);
			return true;
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
}
