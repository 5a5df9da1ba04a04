package com.fenrevel.agenda.activity;

import com.evvefen.android.agenda.activity.AnniversarySettingsActivity;

/**
 * The birthday and anniversary settings of the newer data-source screen: the library's screen
 * under the app's name.
 */
public class AgendaAnniversarySettingsActivity extends AnniversarySettingsActivity {
}
