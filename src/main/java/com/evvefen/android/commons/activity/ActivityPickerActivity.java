/*
 * Queries the package manager for every activity that answers the launcher's main intent, sorts
 * them by display name and lists their labels. The sorted ResolveInfo list is kept so a list
 * position maps straight back to the activity it came from. A click builds a launcher intent aimed
 * at that one component and returns it with its label in the shortcut result extras, then closes
 * the screen.
 */
package com.evvefen.android.commons.activity;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the applications that can be launched on this phone, by name. The one touched comes
 * back as the intent that launches it, in Intent.EXTRA_SHORTCUT_INTENT (its name in
 * Intent.EXTRA_SHORTCUT_NAME), with RESULT_OK.
 */
public class ActivityPickerActivity extends ListActivity {

    private final List<ResolveInfo> mActivities = new ArrayList<ResolveInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PackageManager pm = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        mActivities.addAll(pm.queryIntentActivities(launcher, 0));
        // Sorting happens before the labels are built, so labels and mActivities share one order;
        // onListItemClick depends on that match.
        Collections.sort(mActivities, new ResolveInfo.DisplayNameComparator(pm));

        List<CharSequence> labels = new ArrayList<CharSequence>();
        for (ResolveInfo info : mActivities) {
            labels.add(info.loadLabel(pm));
        }
        setListAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, labels));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes mActivities directly, because the adapter holds labels added in the
        // same order.
        ResolveInfo info = mActivities.get(position);

        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        // Naming the component makes the intent explicit, so it opens exactly this activity rather
        // than any launcher match.
        launch.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));

        Intent result = new Intent();
        result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
        // The label is loaded again and turned into a plain String, the form the name extra is
        // given in.
        result.putExtra(Intent.EXTRA_SHORTCUT_NAME, info.loadLabel(getPackageManager()).toString());
        setResult(RESULT_OK, result);
        finish();
    }
}
