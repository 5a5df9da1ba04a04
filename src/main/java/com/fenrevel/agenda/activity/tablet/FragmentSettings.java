/*
 * Tablet settings activity that loads preference headers from XML, fills each header's fragment
 * arguments with a preference file name and a language package, and pushes a widget refresh when
 * the user leaves. addArgsToHeader runs on both the initial header and every clicked header, so
 * each fragment opens already knowing which preference set to edit. onPause and restartActivity
 * both clear the SharedPreferencesManager cache before acting, so later reads see stored values.
 * An options submenu shares promo text, opens the store listing, or emails an exported settings
 * file.
 */
package com.fenrevel.agenda.activity.tablet;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Toast;

import com.evvefen.android.preference.SharedPreferencesManager;
import com.fenrevel.agenda.AgendaConstants;
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.data.Agenda;
import com.fenrevel.agenda.preference.AgendaWidgetPreferenceHelper;
import com.fenrevel.agenda.preference.util.PreferencesFileHelper;
import com.fenrevel.agenda.service.UpdateService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FragmentSettings extends AWBaseTabletPreferenceActivity {
    private static final String TAG = "FragmentSettings";

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onHeaderClick(Header header, int position) {
        // The arguments must be filled before super launches the fragment, or it starts without a
        // preference name.
        addArgsToHeader(header);
        super.onHeaderClick(header, position);
    }

    @Override
    public Header onGetInitialHeader() {
        Header header = super.onGetInitialHeader();
        return addArgsToHeader(header);
    }

    /**
     * Changes the header's argument bundle in place and returns the same header; a null header
     * passes through untouched. Example: on the refresh header the name becomes the global ID; on
     * any other header without a name it becomes getPreferencesName(), or the intent extra if that
     * is null.
     */
    private Header addArgsToHeader(Header header) {
        if (header != null) {
            if (header.fragmentArguments == null) {
                Bundle b = new Bundle();
                header.fragmentArguments = b;
            }
            String preferencesName = getPreferencesName();
            if (preferencesName == null) {
                // Falls back to the name carried by the launching intent, which restartActivity
                // sets.
                preferencesName = getIntent().getStringExtra("com.evvefen.android.preference.PREFERENCE_NAME");
            }

            String resourceName = header.fragmentArguments.getString("resource");

            // The refresh screen always edits the global set, whatever widget the activity was
            // opened for; this write comes before the containsKey check, so that check then leaves
            // it alone.
            if (!TextUtils.isEmpty(resourceName) && resourceName.equals(getString(R.string.resource_refresh))) {
                header.fragmentArguments.putString("com.evvefen.android.preference.PREFERENCE_NAME", String.valueOf(SharedPreferencesManager.GLOBAL_ID));
            }

            // Fills the name only when absent, so a value already in the bundle from an earlier
            // call is kept.
            if (!header.fragmentArguments.containsKey("com.evvefen.android.preference.PREFERENCE_NAME")) {
                header.fragmentArguments.putString("com.evvefen.android.preference.PREFERENCE_NAME", preferencesName);
            }

            // Overwritten on every call, unlike the preference name.
            header.fragmentArguments.putString("com.evvefen.android.preference.EXTRA_LANGUAGE_PACKAGE", getLanguagePackage());

            Log.d(TAG, "resourceName:" + resourceName + "  header.fragmentArguments.:"
                    + header.fragmentArguments.getString("com.evvefen.android.preference.PREFERENCE_NAME"));
            Log.d(TAG, "fragmentArguments:" + header.fragmentArguments.getString("com.evvefen.android.preference.EXTRA_LANGUAGE_PACKAGE"));
        }
        return header;
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.prefs_headers_aw, target);
        // Headers are gathered first and removed after the loop, because removing from target
        // while iterating it would throw ConcurrentModificationException.
        List<Header> removePositions = new ArrayList<Header>();
        for (Header header : target) {
            if (header.id == R.id.product_upgrade_settings && Agenda.plusVersion(getPackageName())) {
                removePositions.add(header);
            }
        }
        target.removeAll(removePositions);
    }

    @Override
    protected String getLanguagePackage() {
        return "com.evvefen.android.agenda.agendawidgettranslations";
    }

    @Override
    public void onPause() {
        // Clearing the cache before the refresh makes the update service read what was just saved.
        SharedPreferencesManager.getSharedPreferencesManager().clearCache();
        performRefresh();
        super.onPause();
    }

    private void performRefresh() {
        // These are the same keys WidgetPreviewPreferenceFragment skips in its change listener, so
        // setting them does not redraw the preview.
        AgendaWidgetPreferenceHelper.setToggle(this, "should_refresh_layout", true);
        AgendaWidgetPreferenceHelper.setToggle(this, "double_refresh", true);
        UpdateService.startUpdating(getApplicationContext(), new Intent("com.fenrevel.agenda.ACTION_UPDATE_ALL_WIDGETS"), null);
    }

    @Override
    protected void restartActivity() {
        finish();
        SharedPreferencesManager.getSharedPreferencesManager().clearCache();
        Intent i = new Intent(getApplicationContext(), FragmentSettings.class);
        // The new activity gets the current preference name as an extra, which addArgsToHeader
        // reads back when getPreferencesName returns null.
        i.putExtra("com.evvefen.android.preference.PREFERENCE_NAME", getPreferencesName());
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SubMenu subMenu = menu.addSubMenu(
                Menu.NONE, Menu.NONE, 5, R.string.actionbar_share_title);
        subMenu.add(mActivityHelper.localize(R.string.actionbar_send_settings_title)).setOnMenuItemClickListener(settingsClick);
        subMenu.add(mActivityHelper.localize(R.string.actionbar_rate_aw_title)).setOnMenuItemClickListener(rateClick);
        subMenu.add(mActivityHelper.localize(R.string.actionbar_promote_aw_title)).setOnMenuItemClickListener(shareClick);
        MenuItem subMenuItem = subMenu.getItem();
        subMenuItem.setIcon(R.drawable.ic_menu_share);
        // SHOW_AS_ACTION_ALWAYS keeps the share icon in the action bar rather than the overflow.
        subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    MenuItem.OnMenuItemClickListener shareClick = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, getString(R.string.aw_promote_string));
            startActivity(Intent.createChooser(share, "share"));
            return true;
        }
    };

    MenuItem.OnMenuItemClickListener rateClick = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                // The market scheme needs a store app; without one startActivity throws
                // ActivityNotFoundException, which becomes a long toast.
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(FragmentSettings.this,
                        R.string.couldnt_launch_market, Toast.LENGTH_LONG).show();
            }
            return true;
        }
    };

    MenuItem.OnMenuItemClickListener settingsClick = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Export needs mounted external storage because the file is written under the SD card
            // directory.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String tempSettingsPath = AgendaConstants.SD_CARD_DIR + AgendaConstants.SETTINGS_DIR + File.separator + "agenda_widget_settings_all.xml";
                // The preference name is a widget ID as a string; when it is null, ID 0 is used,
                // and a non-numeric name makes parseInt throw.
                String source = PreferencesFileHelper.getPreferencesFileName(getApplicationContext(),
                        getPreferences(), getPreferencesName() == null ? 0 : Integer.parseInt(getPreferencesName()));
                PreferencesFileHelper.exportSettingsFile(source, tempSettingsPath);

                //open send email action
                File f = new File(tempSettingsPath);
                Uri uri = Uri.fromFile(f);

                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.shared_settings_subject));
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.shared_settings_body));
                emailIntent.setType("text/xml");
                // The exported file is attached as EXTRA_STREAM through a file URI.
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(emailIntent, getString(R.string.actionbar_send_settings_title)));
            } else {
                Toast.makeText(FragmentSettings.this, R.string.not_mounted, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    };
}
