/*
 * Base preference fragment that can show a live preview of the widget being configured. On resume
 * it allocates a temporary sample widget ID, copies the real widget's preference file under that
 * ID, renders the sample through an AppWidgetHost and listens for preference changes to redraw it;
 * on pause it deletes the sample ID and stops listening. The widget ID is parsed from the
 * preference name. Because hidePreview here returns true, the no-preview layout is used and none
 * of the host, manager or listener setup runs unless a subclass overrides it.
 */
package com.fenrevel.agenda.activity.tablet;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentUris;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.SlidingDrawer;

import com.evvefen.android.agenda.R;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.evvefen.android.preference.fragment.AbstractBasePreferenceFragment;
import com.fenrevel.agenda.util.AWPreferenceUtils;
import com.fenrevel.agenda.util.HoneycombAPIWrapper;
import com.fenrevel.agenda.util.WidgetHelper;
import com.fenrevel.agenda.widget.AbstractAgendaWidget;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Stack;

public abstract class WidgetPreviewPreferenceFragment extends
        AbstractBasePreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "WidgetPreviewPreferenceFragment";

    AppWidgetHost mAppWidgetHost;
    AppWidgetManager mAppWidgetManager;

    /**
     * mAppWidgetId is the widget being configured, from the preference name (0 if the name is
     * null); mSampleAppWidgetId is the host-allocated ID for the preview copy.
     */
    int mAppWidgetId, mSampleAppWidgetId;
    AppWidgetHostView mAppWidgetHostView;

    Stack<StackedPreferenceScreen> mScreens;

    boolean mHidePreview;
    FrameLayout mAppWidgetContainer;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Skips keys written by the refresh and preview steps themselves: FragmentSettings sets
        // double_refresh and should_refresh_layout, and initAppWidget writes first. Any other key
        // redraws the preview.
        if (!key.equals("double_refresh") &&
                !key.equals("lastUpdate") && !key.equals("should_refresh_layout")  &&
                !key.equals("first")) {
            updateAppWidget();
        }
    }

    private class StackedPreferenceScreen {
        PreferenceScreen mPreferenceScreen;
        int mListPosition;

        public StackedPreferenceScreen(PreferenceScreen preferenceScreen, int listPosition) {
            mPreferenceScreen = preferenceScreen;
            mListPosition = listPosition;
        }
    }

    abstract void onPreferenceBind(PreferenceScreen preferenceScreen);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences global = SharedPreferencesManager.globalPreferences(getActivity());
        // Stored in mHidePreview; the hidePreview method shown here does not read it.
        mHidePreview = global.getBoolean(getString(R.string.simple_appearance_settings_uri), false);

        if (getPreferencesName() != null) {
            mAppWidgetId = Integer.parseInt(getPreferencesName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = initLayout(inflater, container);

        if (!hidePreview()) {
            mAppWidgetHost = new AppWidgetHost(getActivity(), 0);
            mAppWidgetContainer = ((FrameLayout) view.findViewById(R.id.widget_container));

            mAppWidgetManager = AppWidgetManager.getInstance(getActivity());
            mScreens = new Stack<StackedPreferenceScreen>();
        }
        return view;
    }

    protected boolean hidePreview() {
        return true;
    }

    protected ViewGroup initLayout(LayoutInflater inflater, ViewGroup container) {
        ViewGroup view;
        if (!hidePreview()) {
            view = (ViewGroup) inflater.inflate(R.layout.activity_advanced_settings,
                    container, false);

            SlidingDrawer drawer = (SlidingDrawer) view.findViewById(R.id.drawer);
            // The drawer opens at once so the preview is visible.
            drawer.open();
        } else {
            // Inflated with a null parent, unlike the preview branch.
            view = (ViewGroup) inflater.inflate(R.layout.activity_advanced_settings_no_preview, null);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!hidePreview()) {
            // The host starts listening before the sample view is created so its updates reach the
            // view; the change listener is registered after addAppWidget.
            mAppWidgetHost.startListening();
            addAppWidget();
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (!hidePreview()) {
            mAppWidgetHost.stopListening();
            removeAppWidget();
            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    protected void addAppWidget() {
        AppWidgetProviderInfo info = mAppWidgetManager.getAppWidgetInfo(mAppWidgetId);

        // A fresh sample ID is allocated on each resume. removeAppWidget() deletes it on pause.
        mSampleAppWidgetId = mAppWidgetHost.allocateAppWidgetId();
        // The view is created for the sample ID but with the real widget's provider info.
        mAppWidgetHostView = mAppWidgetHost.createView(getActivity(), mSampleAppWidgetId, info);
        mAppWidgetContainer.addView(mAppWidgetHostView);

        initAppWidget();
    }

    private void initAppWidget() {
        final AppWidgetProviderInfo info = mAppWidgetManager.getAppWidgetInfo(mAppWidgetId);
        final Uri appWidgetUri = WidgetHelper.getScrollingUri(getActivity().getPackageName(), mAppWidgetId);

        // Posted so it runs after the host view is attached. The listener is removed while the
        // preference copy and the first flag are written, so those writes do not call
        // updateAppWidget, and it is registered again only when info is not null.
        mAppWidgetHostView.post(new Runnable() {
            @Override
            public void run() {
                getPreferenceScreen().getSharedPreferences()
                        .unregisterOnSharedPreferenceChangeListener(WidgetPreviewPreferenceFragment.this);

                if (info != null) {
                    String preferencesName = AWPreferenceUtils.getExpectedPreferencesName(getActivity(), mAppWidgetId);

                    try {
                        // The sample ID gets its own copy of the widget's settings file so the
                        // preview draws with the same settings; a failed copy only prints the
                        // stack trace and rendering goes on.
                        copyPreferences(preferencesName, String.valueOf(mSampleAppWidgetId));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    RemoteViews updateViews = AbstractAgendaWidget.initSampleUpdate(getActivity(),
                            appWidgetUri, info.provider.getClassName());

                    RemoteViews tempView = new RemoteViews(getActivity().getPackageName(), com.fenrevel.agenda.R.layout.loading_widget);
                    // The loading layout is shown first, then replaced by the sample views.
                    mAppWidgetHostView.updateAppWidget(tempView);
                    mAppWidgetHostView.updateAppWidget(updateViews);

                    getPreferences().edit().putBoolean("first", false).commit();

                    getPreferenceScreen().getSharedPreferences()
                            .registerOnSharedPreferenceChangeListener(WidgetPreviewPreferenceFragment.this);
                }
            }
        });
    }

    private void copyPreferences(String sourceName, String destName) throws IOException {
        // From the files directory, "../shared_prefs/" resolves to the sibling directory holding
        // SharedPreferences XML files; a missing source file is skipped with no error.
        File destination = new File(getActivity().getFilesDir(), "../shared_prefs/" + destName + ".xml");
        final File source = new File(getActivity().getFilesDir(), "../shared_prefs/" + sourceName + ".xml");

        if (source.exists()) {
            if (!destination.exists()) {
                destination.createNewFile();
            }
            copy(source, destination);
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, overwriting dst from its start.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        try {
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    protected void removeAppWidget() {
        // Frees the sample ID allocated in addAppWidget so each resume and pause pair does not
        // leave one behind.
        mAppWidgetHost.deleteAppWidgetId(mSampleAppWidgetId);
        mAppWidgetHost.stopListening();
        mAppWidgetContainer.removeView(mAppWidgetHostView);
    }

    protected void updateAppWidget() {
        final AppWidgetProviderInfo info = mAppWidgetManager.getAppWidgetInfo(mAppWidgetId);

        // This sample URI is used only on the pre-Honeycomb path.
        final Uri appWidgetUri = ContentUris.withAppendedId(
                        Uri.parse("content://com.fenrevel.agenda/samplewidget"), mAppWidgetId);

        mAppWidgetHostView.post(new Runnable() {
            @Override
            public void run() {
                // From Honeycomb the scrolling view is refreshed through the manager; older
                // versions rebuild RemoteViews and push them straight to the host view.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    HoneycombAPIWrapper.updateScrollingView(getActivity(), mAppWidgetId, mAppWidgetManager);
                } else {
                    RemoteViews updateViews = AbstractAgendaWidget.initSampleUpdate(getActivity(),
                            appWidgetUri, info.provider.getClassName());

                    mAppWidgetHostView.updateAppWidget(updateViews);
                }
            }
        });
    }
}
