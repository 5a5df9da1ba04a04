/*
 * A preference screen base that shows a live preview of an app widget above its settings, redrawn
 * whenever a shared preference changes. `onCreate` reads the real widget id from the intent, makes
 * an `AppWidgetHost` and allocates a separate sample id for the preview. `onStart` starts the host
 * and builds the preview view. Between `onResume` and `onPause`, each preference change reposts a
 * render from the subclass's `updateAppWidget()`. Nested preference screens open in the same list
 * instead of a dialog, and a stack replays them on Back with their scroll position.
 */
package com.evvefen.android.preference;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;

import java.util.Stack;

public abstract class WidgetPreferenceActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "WidgetPreferenceActivity";

    /**
     * `getSampleUri` appends the widget id to this base URI.
     */
    public static final String SAMPLE_CONTENT_URI = "content://com.example.agenda/samplewidget";

    AppWidgetHost host;
    /**
     * Stays 0, the int field default, when the intent has no extras. It is `INVALID_APPWIDGET_ID`
     * only when extras exist without the widget id key.
     */
    int mAppWidgetId;
    /**
     * Id of the preview widget, allocated from `host` and separate from the widget being
     * configured.
     */
    int mSampleAppWidgetId;

    /**
     * Screens to return to, most recent on top.
     */
    Stack<PositionedPreferenceScreen> mScreens;

    LinearLayout container;

    AppWidgetHostView hostView;

    /**
     * Pairs a screen with the first visible list position, so going back can restore the scroll.
     */
    private class PositionedPreferenceScreen {
        PreferenceScreen mPreferenceScreen;
        int mPosition;

        public PositionedPreferenceScreen(PreferenceScreen preferenceScreen, int position) {
            mPreferenceScreen = preferenceScreen;
            mPosition = position;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        setContentView(R.layout.appearance_settings);
        mScreens = new Stack<WidgetPreferenceActivity.PositionedPreferenceScreen>();
        // Host id 0; the sample widget id is allocated from this host.
        host = new AppWidgetHost(this, 0);
        mSampleAppWidgetId = host.allocateAppWidgetId();
        container = (LinearLayout) findViewById(R.id.widget_container);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Posts the render to `hostView`'s message queue. `hostView` is first set in `onStart`,
        // which runs before `onResume` registers this listener.
        hostView.post(new Runnable() {
            @Override
            public void run() {
                hostView.updateAppWidget(updateAppWidget());
            }
        });
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // The clicked screen's `bind` replaces the contents of this activity's own list. Before
        // that, the containing screen and its scroll position are pushed so Back can restore them.
        // The framework-opened dialog is then dismissed so the nested screen shows in place, with
        // the preview still visible.
        super.onPreferenceTreeClick(preferenceScreen, preference);
        // If the user has clicked on a preference screen, set up
        // the screen
        if (preference instanceof PreferenceScreen) {
            int position;
            position = getListView().getFirstVisiblePosition();
            mScreens.push(new PositionedPreferenceScreen(preferenceScreen, position));
            ((PreferenceScreen) preference).getDialog().dismiss();
            ((PreferenceScreen) preference).bind((ListView) findViewById(android.R.id.list));
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back pops one nested level per press. The default handling, which normally finishes the
        // activity, runs only when the stack is empty.
        boolean handled;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mScreens.empty()) {
                handled = super.onKeyDown(keyCode, event);
            } else {
                PositionedPreferenceScreen positionedPreferenceScreen = mScreens.pop();
                positionedPreferenceScreen.mPreferenceScreen.bind((ListView) findViewById(android.R.id.list));
                // Restores the scroll position saved when this screen was left.
                getListView().setSelection(positionedPreferenceScreen.mPosition);
                handled = true;
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listening starts before `addAppWidget` creates the view, so the host can deliver updates
        // to it.
        host.startListening();
        addAppWidget();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected Uri getSampleUri() {
        return ContentUris
                .withAppendedId(Uri.parse(SAMPLE_CONTENT_URI), mAppWidgetId);
    }

    protected void addAppWidget() {
        // A restart replaces the preview of the last start.
        container.removeView(hostView);
        // The view is inflated for the sample id, using provider info from the subclass.
        hostView = host.createView(this, mSampleAppWidgetId, getProvider());
        container.addView(hostView);
        // Draws the first frame right away instead of waiting for a preference change.
        hostView.updateAppWidget(updateAppWidget());
    }

    /**
     * Frees the sample id allocated in `onCreate` and stops host updates for this activity.
     */
    protected void removeAppWidget() {
        host.deleteAppWidgetId(mSampleAppWidgetId);
        host.stopListening();
    }

    /**
     * Called on every start and after every preference change to build the preview's views.
     */
    protected abstract RemoteViews updateAppWidget();

    /**
     * Provider info that `host.createView` uses to build the preview view.
     */
    protected abstract AppWidgetProviderInfo getProvider();

    @Override
    protected void onResume() {
        super.onResume();
        // Registration here is paired with removal in `onPause`, so previews redraw only while the
        // activity is in the foreground.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Lets subclasses push views straight to the preview without going through
     * `updateAppWidget()`.
     */
    protected void forceUpdate(RemoteViews views) {
        hostView.updateAppWidget(views);
    }

}
