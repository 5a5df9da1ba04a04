package com.fenrevel.agenda.activity;

import com.evvefen.android.activity.TaskSettingsActivity;

/**
 * The task settings of the newer data-source screen: the library's screen under the app's name.
 */
public class AgendaTaskSettingsActivity extends TaskSettingsActivity {
}
