/*
 * Shows a preference page as a dialog. setDialogTitle sets the activity title from a string
 * resource.
 */
package com.fenrevel.agenda.activity;

import android.preference.PreferenceActivity;

/**
 * A preference page shown as a dialog (the manifest gives it a dialog theme) under a title.
 */
public class AWDialogPreferenceActivity extends PreferenceActivity {

    public void setDialogTitle(int titleResource) {
        setTitle(titleResource);
    }
}
