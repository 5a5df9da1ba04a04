/*
 * Lists help actions as tappable rows below an HTML introduction and starts a row's intent when it
 * is tapped. onCreate fills mButtonRows: the optional migrate and uninstall rows first, then the
 * settings, contact and online help rows. The adapter shows that same list, so a tapped position
 * indexes it directly. When no widget exists yet, the installation instructions open on top. The
 * activity finishes itself whenever it stops.
 */
package com.fenrevel.agenda.activity;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvefen.android.agenda.model.ButtonRow;
import com.fenrevel.agenda.AgendaWidget;
import com.fenrevel.agenda.R;
import com.fenrevel.agenda.adapter.HelpActivityArrayAdapter;
import com.fenrevel.agenda.layout.util.AgendaWidgetClickHelper;
import com.fenrevel.agenda.util.WidgetHelper;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends ListActivity {

    List<ButtonRow> mButtonRows;

    /**
     * Builds an ACTION_SEND mail intent with a fixed recipient and the app name as subject.
     * onListItemClick recognizes it by that action and wraps it in a chooser.
     */
    private Intent getEmailDevIntent() {
        Intent email = new Intent();
        email.setAction(Intent.ACTION_SEND);
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_EMAIL, new String[] {
            "developer@agendawidget.example"
        });
        email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        return email;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mButtonRows = new ArrayList<ButtonRow>();

        // Migration rows are offered only when this app is not the package that freeVersion checks
        // for. showMigrateSettings then adds them only if that package is installed.
        if (!freeVersion()) {
            showMigrateSettings();
        }

        Intent helpActivity = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.agendawidget.example/help"));
        helpActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        // Passes widget id 0 for the row labelled with the global widget settings string.
        Intent settingsIntent = AgendaWidgetClickHelper.getSettingsActivityIntent(
                getApplicationContext(), 0);

        mButtonRows.add(new ButtonRow(((AgendaWidget)getApplicationContext()).localize(R.string.global_widget_settings),
                android.R.drawable.ic_menu_preferences,
                settingsIntent));
        mButtonRows.add(new ButtonRow(((AgendaWidget) getApplicationContext()).localize(R.string.contact_developer),
                android.R.drawable.ic_menu_send, getEmailDevIntent()));
        mButtonRows.add(new ButtonRow(((AgendaWidget) getApplicationContext()).localize(R.string.help_text),
                android.R.drawable.ic_menu_help, helpActivity));

        // The content view must be set before the introduction text and setDialogTitle look up
        // their views.
        setContentView(R.layout.help);

        String text = ((AgendaWidget) getApplicationContext()).localize(R.string.help_main_text);
        ((TextView) findViewById(R.id.introduction)).setText(Html.fromHtml(text));
        ListAdapter adapter = new HelpActivityArrayAdapter(this,
                R.layout.help_activity_list_item, mButtonRows);
        setListAdapter(adapter);

        // When there are no current widget ids, the installation instructions activity starts on
        // top of this screen.
        if (WidgetHelper.getCurrentWidgetIds(getApplicationContext()).length < 1) {
            // if current widgetcount less than 1 open the installation instructions
            Intent wizardActivity = new Intent(getApplicationContext(), InstallationInstructionsActivity.class);
            wizardActivity.setAction(Intent.ACTION_VIEW);
            wizardActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            startActivity(wizardActivity);
        }
        
        setDialogTitle(R.string.app_name);
    }

    /**
     * Localizes the resource through the application, then shows it in the view with id
     * android.R.id.title. setContentView must already have run.
     */
    public void setDialogTitle(int resourceId) {
        String localized = ((AgendaWidget) getApplication()).localize(resourceId);
        setDialogTitle(localized);
    }

    public void setDialogTitle(String title) {
        TextView titleView = (TextView) findViewById(android.R.id.title);
        titleView.setText(title);

    }    
    
    /**
     * getPackageInfo throws NameNotFoundException when the package is missing, which skips both
     * rows. The intents are built before that check, but the rows are added only after it passes.
     */
    private void showMigrateSettings() {
        try {
            Uri packageURI = Uri.parse("package:com.fenrevel.agenda");

            Intent migrateActivity = new Intent(getApplicationContext(),
                    MigrateSettingsActivity.class);
            migrateActivity.setAction(Intent.ACTION_VIEW);

            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);

            getPackageManager().getPackageInfo("com.fenrevel.agenda", 0);
            mButtonRows.add(new ButtonRow(((AgendaWidget) getApplicationContext()).localize(R.string.howto_copy_settings),
                    android.R.drawable.ic_menu_rotate, migrateActivity));
            mButtonRows
                    .add(new ButtonRow(((AgendaWidget) getApplicationContext()).localize(R.string.uninstall_free),
                            android.R.drawable.ic_menu_delete, uninstallIntent));

        } catch (PackageManager.NameNotFoundException e) {
            // if we can't get package info for the other package, do nothing
        }

    }

    /**
     * True when this app's own package name equals the checked name.
     */
    private boolean freeVersion() {
        return getApplicationContext().getPackageName().equals("com.fenrevel.agenda");
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Positions map straight onto mButtonRows because the adapter was given the same list in
        // the same order.
        ButtonRow row = mButtonRows.get(position);
        String action = row.intent.getAction();
        try {
            // Mail intents go through a chooser titled "Send Mail". Others start from the
            // application context, which is why NEW_TASK is added to each.
            if (action.equals(Intent.ACTION_SEND)) {
                Intent intent = row.intent;
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent, "Send Mail"));
            } else {
                Intent intent = row.intent;
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            // A row intent with no handler shows a long toast instead of crashing the activity.
            Toast.makeText(getApplicationContext(), "This button is broken, please contact the developer", Toast.LENGTH_LONG).show();
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop removes this screen once the user leaves it, for example after a row
        // intent opens another activity.
        finish();
    }
}
