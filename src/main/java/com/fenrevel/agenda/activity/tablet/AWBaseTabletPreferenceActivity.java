/*
 * Base for header-style settings screens. Subclasses supply restartActivity, and isValidFragment
 * lets through only fragments that extend AbstractBasePreferenceFragment.
 */
package com.fenrevel.agenda.activity.tablet;

import com.evvefen.android.preference.fragment.AbstractBasePreferenceFragment;

/**
 * Base of the header screens: the pages they open are this app's preference fragments.
 */
public abstract class AWBaseTabletPreferenceActivity extends AbstractBaseTabletPreferenceActivity {

	/**
	 * Opens this screen again, on the set that then applies.
	 */
	protected abstract void restartActivity();

	/**
	 * A page named by a header or by the intent opens only if it is one of the app's preference
	 * fragments.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		try {
			// Passing false loads the class without running its static initializers, just to test
			// its type.
			return AbstractBasePreferenceFragment.class.isAssignableFrom(
					Class.forName(fragmentName, false, getClassLoader()));
		} catch (ClassNotFoundException e) {
			// A name with no matching class is refused.
			return false;
		}
	}
}
