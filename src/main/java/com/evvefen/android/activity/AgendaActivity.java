/*
 * Shows the agenda by putting an AgendaFragment into the window's content area, added only on a
 * first creation. On later creations the fragment is not added again.
 */
package com.evvefen.android.activity;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Full-screen agenda of one widget. The intent's extras "appWidgetId" and "beginTime" are read by
 * the AgendaFragment it hosts.
 */
public class AgendaActivity extends SherlockFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment retains itself, so after a configuration change the restored one is kept.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, AgendaFragment.getInstance()).commit();
        }
    }
}
