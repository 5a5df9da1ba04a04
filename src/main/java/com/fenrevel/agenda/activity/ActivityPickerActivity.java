package com.fenrevel.agenda.activity;

/**
 * The library's application picker under the name the settings screen starts.
 */
public class ActivityPickerActivity extends com.evvefen.android.commons.activity.ActivityPickerActivity {
}
