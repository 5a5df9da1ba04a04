/*
 * Shows a dialog listing the calendar providers available on the phone, with all of them checked
 * at first. OK stores the ordinals of the checked ones and finishes with RESULT_OK; cancel or back
 * just finishes. mProviders and mChecked are parallel: index i of mChecked is the state of
 * mProviders.get(i).
 */
package com.evvefen.android.agenda.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.evvefen.android.agenda.R;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.evvefen.android.provider.calendar.CalendarProvider;
import com.evvefen.android.provider.calendar.CalendarUtils;
import com.threefiftynice.android.preference.ListPreferenceMultiSelect;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks which of the calendar providers this phone serves the widget should read, stores the
 * choice where PreferenceHelper reads it (the "global" set, as provider ordinals) and ends with
 * RESULT_OK. Cancelling stores nothing.
 */
public class CalendarWizardActivity extends Activity {

    private List<CalendarProvider> mProviders;
    private boolean[] mChecked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once, so the dialog's indexes stay tied to this list while the activity lives.
        mProviders = CalendarUtils.getAvailableCalendarProviders(getApplicationContext());
        String[] titles = new String[mProviders.size()];
        mChecked = new boolean[mProviders.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = mProviders.get(i).getTitle();
            // Every provider starts checked, so pressing OK at once stores all of them.
            mChecked[i] = true;
        }

        // Neither cancel path sets a result, so the caller receives the default canceled result.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.calendar_wizard_title)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        // With no providers there is no OK button, so nothing can be stored.
        if (mProviders.isEmpty()) {
            builder.setMessage(R.string.calendar_wizard_no_providers);
        } else {
            builder.setMultiChoiceItems(titles, mChecked, new DialogInterface.OnMultiChoiceClickListener() {
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // Keeps mChecked in step with the boxes, so saveProviders sees what the user
                    // ticked.
                    mChecked[which] = isChecked;
                }
            }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The choice is written before the result is set and the screen closes.
                    saveProviders();
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }
        builder.show();
    }

    /**
     * Example: with three providers and boxes 0 and 2 checked, the ordinals of providers 0 and 2
     * are encoded into one string. With none checked, an empty array is encoded.
     */
    private void saveProviders() {
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < mChecked.length; i++) {
            if (mChecked[i]) {
                values.add(String.valueOf(mProviders.get(i).ordinal()));
            }
        }
        // commit writes synchronously, so the choice is stored before the screen closes.
        SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(getApplicationContext(), "global")
                .edit()
                .putString(getString(R.string.select_calendar_providers_uri),
                        ListPreferenceMultiSelect.generateEncodedValue(values.toArray(new String[values.size()])))
                .commit();
    }
}
