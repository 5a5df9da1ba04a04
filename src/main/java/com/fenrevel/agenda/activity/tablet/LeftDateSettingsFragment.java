/*
 * Preference fragment for the left date column that records its resource name in the arguments and
 * disables both width settings unless the device runs Honeycomb or newer and scrolling is on for
 * this preference set.
 */
package com.fenrevel.agenda.activity.tablet;

import android.os.Build;
import android.os.Bundle;

import com.evvefen.android.agenda.R;
import com.fenrevel.agenda.util.AWPreferenceUtils;

public class LeftDateSettingsFragment extends AgendaGenericPreferenceFragment {
    private static final String TAG = "ButtonSettingsActivity";
    private static final int REQUEST_PICK_CALENDAR_ACTIVITY = 0;
    private static final int REQUEST_PICK_TASK_ACTIVITY = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Written in onCreate so the key is in the arguments bundle for later lifecycle steps;
        // getArguments must not be null here.
        getArguments().putString("resource", getString(R.string.resource_left_date));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If either condition fails, both width options are disabled and given an explanatory
        // summary.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !AWPreferenceUtils.useScrolling(getPreferences())) {
            findPreference(getString(R.string.left_date_width_uri)).
                    setEnabled(false);
            findPreference(getString(R.string.left_date_width_uri)).
                    setSummary("Not supported in 3rd party launcher scrolling");

            findPreference(getString(R.string.left_date_width_auto_uri)).
                    setEnabled(false);
            findPreference(getString(R.string.left_date_width_auto_uri)).
                    setSummary("Not supported in 3rd party launcher scrolling");
        }
    }
}
