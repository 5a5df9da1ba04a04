/*
 * A settings page fragment that loads the XML named by its "resource" argument. It edits either
 * the widget's own SharedPreferences or the shared set, following the same rule as the phone base
 * activity.
 */
package com.fenrevel.agenda.activity.tablet;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.evvefen.android.preference.SharedPreferencesManager;
import com.evvefen.android.preference.fragment.AbstractBasePreferenceFragment;
import com.fenrevel.agenda.R;

/**
 * A page of the header screen: the preference XML named by the argument "resource", for the set
 * named by the arguments.
 */
public class AgendaGenericPreferenceFragment extends AbstractBasePreferenceFragment {

	/**
	 * The page is loaded once the subclasses' onCreate has named it.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The page is added after the base class has set up its preferences.
		super.onActivityCreated(savedInstanceState);
		String resource = getArguments().getString("resource");
		if (!TextUtils.isEmpty(resource)) {
			// The name is resolved in the activity's package. getIdentifier gives 0 for an unknown
			// name.
			addPreferencesFromResource(getResources().getIdentifier(resource, "xml", getActivity().getPackageName()));
		}
	}

	/**
	 * A widget's page edits the set the widget is drawn with: its own, or the set all widgets share
	 * (-9) while it uses that one, as it does until told otherwise; without a name, the shared set.
	 */
	@Override
	protected SharedPreferences initPreferences() {
		if (getPreferencesName() != null) {
			SharedPreferences own = super.initPreferences();
			// A missing flag counts as true, so the shared set is edited until the widget stores
			// false.
			if (!own.getBoolean(getString(R.string.global_preferences_uri), true)) {
				return own;
			}
		}
		// The activity is the context here, while the phone screen uses the application context.
		return SharedPreferencesManager.globalPreferences(getActivity());
	}
}
