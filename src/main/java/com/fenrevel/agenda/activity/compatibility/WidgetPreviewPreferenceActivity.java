/*
 * Shows a live preview of an agenda home-screen widget above its settings list and keeps that
 * preview in step with the settings. On resume it allocates a temporary sample widget id, copies
 * the real widget's preference file under that id, and renders into a host view. Every settings
 * change is mirrored into the sample's preferences, and the preview is then re-rendered. On pause
 * the sample id is released. Nested preference screens are shown in the same list, and a stack of
 * parent screens lets Back return to them.
 */
package com.fenrevel.agenda.activity.compatibility;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentUris;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SlidingDrawer;

import com.evvefen.android.agenda.R;
import com.evvefen.android.preference.SharedPreferencesManager;
import com.fenrevel.agenda.activity.AWBasePreferenceActivity;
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

public abstract class WidgetPreviewPreferenceActivity extends AWBasePreferenceActivity 
	implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	@SuppressWarnings("unused")
	private static final String TAG = "WidgetPreviewActivity";

	int mAppWidgetId;
	int mSampleAppWidgetId;
	
	AppWidgetHost mAppWidgetHost;
	AppWidgetManager mAppWidgetManager;
	
	AppWidgetHostView mAppWidgetHostView;
	FrameLayout mAppWidgetContainer;
	
	Stack<StackedPreferenceScreen> mScreens;
	
	boolean mHidePreview;
	
	/**
	 * Mirrors one changed setting into the sample widget's own preference set so the preview
	 * renders with it, then refreshes the preview. The four skipped keys are bookkeeping flags;
	 * "first" in particular is written by the preview code itself. A removed key reads as null,
	 * and a Set value matches no branch, so neither copies anything, but the commit and refresh
	 * still run.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
		if (key.equals("double_refresh") ||
				key.equals("lastUpdate") || 
				key.equals("should_refresh_layout") ||
				key.equals("first")) return;
		
		SharedPreferences originalPrefs = SharedPreferencesManager.getSharedPreferencesManager().getSharedPreferences(this, mSampleAppWidgetId); 
		SharedPreferences.Editor ed = originalPrefs.edit();
		
		Object value = sharedPreferences.getAll().get(key);
		if (value instanceof Boolean) {
			ed.putBoolean(key, (Boolean)value);
		} else if (value instanceof String) {
			ed.putString(key, (String)value);
		} else if (value instanceof Long){
			ed.putLong(key, (Long)value);
		} else if (value instanceof Integer){
			ed.putInt(key, (Integer)value);
		} else if (value instanceof Float){
			ed.putFloat(key, (Float)value);
		}
		ed.commit();
		updateAppWidget();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This must be read before super.onCreate and initLayout, because it picks the layout. The
		// default hides the preview on Gingerbread and older.
		SharedPreferences globalPrefs = SharedPreferencesManager.globalPreferences(this.getApplicationContext());
		mHidePreview = globalPrefs.getBoolean(getString(R.string.simple_appearance_settings_uri),
				Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD);
		
		super.onCreate(savedInstanceState);
		
		initLayout();
		
		// The preferences name is a widget id as text, for example "42"; a non-numeric name makes
		// parseInt throw.
		if (getPreferencesName() != null) {
			mAppWidgetId = Integer.parseInt(getPreferencesName());
		}
		// With no id given, the first existing widget is previewed. If there is none, the preview
		// is turned off and the layout is re-inflated without it.
		if (mAppWidgetId == 0) {
			int[] ids = WidgetHelper.getCurrentWidgetIds(this);
			if (ids.length > 0) {
				mAppWidgetId = ids[0];
			} else {
				mHidePreview = true;
				initLayout();
			}
		}
		
		mScreens = new Stack<StackedPreferenceScreen>();
		
		// The host, container and manager are only created when the preview is shown. Every later
		// use of them is guarded by hidePreview() or a null check.
		if (!hidePreview()) {
			mAppWidgetHost = new AppWidgetHost(this, 1);
			mAppWidgetContainer = (FrameLayout) findViewById(R.id.widget_container);
			mAppWidgetManager = AppWidgetManager.getInstance(this.getApplicationContext());
		}
	}
	
	protected boolean hidePreview() {
		return mHidePreview;
	}
	
	protected void initLayout() {
		if (!hidePreview()) {
			this.setContentView(R.layout.activity_advanced_settings);
			// The drawer holds the preview and starts open.
			final SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.drawer);
			drawer.open();
		} else {
			this.setContentView(R.layout.activity_advanced_settings_no_preview);
		}
	}
	
	@Override
    protected void onStop() {
        super.onStop();
        // The host is null when the preview is hidden.
        if (mAppWidgetHost != null)
        	mAppWidgetHost.stopListening();
    }
	
	@Override
    protected void onStart() {
        super.onStart();
        if (mAppWidgetHost != null)
        	mAppWidgetHost.startListening();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Each resume builds a new sample widget, and the pause below tears it down again, so a
		// sample id lives only while the activity is in the foreground.
		if (!hidePreview()) {
			addAppWidget();
			initAppWidget();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (!hidePreview()) {
			removeAppWidget();
		}
	}
	
	/**
	 * Add agenda widget to container.
	 */
	protected void addAppWidget() {
		// removeAppWidget stops the host, on a pause or a native-scrolling rebuild
		mAppWidgetHost.startListening();
		AppWidgetProviderInfo info = mAppWidgetManager
				.getAppWidgetInfo(mAppWidgetId);

		// A fresh sample id is allocated on every call and released in removeAppWidget.
		mSampleAppWidgetId = mAppWidgetHost.allocateAppWidgetId();

		mAppWidgetHostView = mAppWidgetHost.createView(this, mAppWidgetId,
				info);

		mAppWidgetContainer.addView(mAppWidgetHostView);

		// "first" stays true until the native-scrolling render sets it back to false.
		getPreferences().edit().putBoolean("first", true).commit();
		
		// The copy makes the sample id's preference file, for example shared_prefs/7.xml, start
		// with the same settings as the real widget. On an IOException the error is only printed,
		// and the preview runs with whatever the sample's file holds.
		String realName = AWPreferenceUtils.getExpectedPreferencesName(this, mAppWidgetId);
		try {
			copyPreferences(realName, String.valueOf(mSampleAppWidgetId));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Remove agenda widget from container.
	 */
	protected void removeAppWidget() {
		// Releasing the sample id here balances the allocation in addAppWidget.
		mAppWidgetHost.deleteAppWidgetId(mSampleAppWidgetId);
		mAppWidgetHost.stopListening();
		mAppWidgetContainer.removeAllViews();
	}
	
	@SuppressWarnings("deprecation")
	private void initAppWidget() {
		final SharedPreferences settingsPrefs = getPreferenceScreen()
				.getSharedPreferences();
		final boolean useNativeScrolling = AWPreferenceUtils.useScrolling(settingsPrefs);

		// Native scrolling needs Honeycomb or newer and the scrolling setting turned on; otherwise
		// the static rendering is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& useNativeScrolling) {
			initForNativeScrolling();
		} else {
			updateForStatic();
		}
	}
	
	private void initForNativeScrolling() {
		final AppWidgetProviderInfo info = mAppWidgetManager
				.getAppWidgetInfo(mAppWidgetId);

		// flag the sample widget id in the global preferences
		String key = getString(R.string.pref_no_calendars_selected_uri) + "_" + mSampleAppWidgetId;
		SharedPreferencesManager.preferences(this, "global").edit().putBoolean(key, true).commit();
		
		final Uri appWidgetUri = WidgetHelper
				.getScrollingUri(getPackageName(),
						mSampleAppWidgetId);

		// Posted to the view's queue so it runs after the host view has been added to the
		// container. The listener is off while rendering, so preference writes made here don't
		// trigger updateAppWidget. It is re-registered only when info is non-null.
		mAppWidgetHostView.post(new Runnable() {
			@Override
			public void run() {
				getPreferenceScreen().getSharedPreferences()
						.unregisterOnSharedPreferenceChangeListener(
								WidgetPreviewPreferenceActivity.this);
				if (info != null) {
					
					RemoteViews updateViews = AbstractAgendaWidget.initSampleUpdate( 
							WidgetPreviewPreferenceActivity.this,
							appWidgetUri,
							info.provider.getClassName());

					// A loading layout is applied first and then replaced by the real update.
					RemoteViews tempView = new RemoteViews(getPackageName(),  com.fenrevel.agenda.R.layout.loading_widget);
					mAppWidgetHostView.updateAppWidget(tempView);
					mAppWidgetHostView.updateAppWidget(updateViews);
					
					getPreferences().edit().putBoolean("first", false).commit();
					getPreferenceScreen().getSharedPreferences()
					.registerOnSharedPreferenceChangeListener(
							WidgetPreviewPreferenceActivity.this);
				}
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	protected void updateAppWidget() {
		final SharedPreferences settingsPrefs = getPreferenceScreen().getSharedPreferences();
		final boolean useNativeScrolling = AWPreferenceUtils.useScrolling(settingsPrefs);

		// In scrolling mode a plain update is not enough. The scrolling view is refreshed and the
		// whole sample widget is rebuilt, which allocates a new sample id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && useNativeScrolling) {
			HoneycombAPIWrapper.updateScrollingView(this, mSampleAppWidgetId, mAppWidgetManager);
			removeAppWidget();
			addAppWidget();
			initAppWidget();
		} else {
			updateForStatic();
		}
	}
	
	protected void updateForStatic() {
		final AppWidgetProviderInfo info = mAppWidgetManager
				.getAppWidgetInfo(mAppWidgetId);
		final Uri appWidgetUri = ContentUris.withAppendedId(
				Uri.parse("content://com.fenrevel.agenda/data/sample"),
						mAppWidgetId);
		mAppWidgetHostView.post(new Runnable() {
			@Override
			public void run() {
				getPreferenceScreen().getSharedPreferences()
						.unregisterOnSharedPreferenceChangeListener(
								WidgetPreviewPreferenceActivity.this);
				if (appWidgetUri != null && info != null) {
					RemoteViews updateViews = AbstractAgendaWidget.initSampleUpdate( 
							WidgetPreviewPreferenceActivity.this,
							appWidgetUri,
							info.provider.getClassName());
					mAppWidgetHostView.updateAppWidget(updateViews);
					getPreferenceScreen().getSharedPreferences()
					.registerOnSharedPreferenceChangeListener(
							WidgetPreviewPreferenceActivity.this);
				}
			}
		});
	}
	
	/**
	 * Preference files live in shared_prefs next to the files directory, so "../" from
	 * getFilesDir() reaches them. If the original file does not exist, nothing is copied.
	 */
	private void copyPreferences(String originalName, String sampleName) throws IOException {
		String fileName = "shared_prefs/" + sampleName + ".xml";
		File output = new File(this.getFilesDir(), "../" + fileName);
		
		String originalFileName = "shared_prefs/" + originalName + ".xml";
		File input = new File(this.getFilesDir(), "../" + originalFileName);
		
		if (input.exists()) {
			if (!output.exists()) {
				output.createNewFile();
			}
			copy(input, output);
		}
	}
	
	/**
	 * Overwrites dst with src's bytes in 1 KB chunks, and closes both streams even if a read or
	 * write fails.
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
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		super.onPreferenceTreeClick(preferenceScreen, preference);
		
		boolean handled = false;
		// A nested screen is bound into this activity's list in place, rather than opened in its
		// own dialog. Only that case reports the click as handled.
		if (preference instanceof PreferenceScreen) {
			bindPreferences(preferenceScreen, preference);
			handled = true;
		}
		
		return handled;
	}
	
	protected void bindPreferences(PreferenceScreen preferenceScreen, Preference originalPreference) {
		// The current screen and its scroll position are saved so that Back can restore both.
		int listPosition = getListView().getFirstVisiblePosition();
		
		mScreens.push(new StackedPreferenceScreen(preferenceScreen, listPosition));
		
		//Initialize the new preferences
		if (((PreferenceScreen)originalPreference).getDialog() != null) {
			((PreferenceScreen)originalPreference).getDialog().dismiss();
		}

		((PreferenceScreen)originalPreference).bind((ListView)findViewById(android.R.id.list));		
	}
	
	/**
	 * One saved parent screen with the first visible list position at the time it was left.
	 */
	private class StackedPreferenceScreen {
		PreferenceScreen mPreferenceScreen;
		int mListPosition;
		
		public StackedPreferenceScreen(PreferenceScreen preferenceScreen, int listPosition) {
			super();
			this.mPreferenceScreen = preferenceScreen;
			this.mListPosition = listPosition;
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// mScreens is set only near the end of onCreate.
		if (mScreens == null) {
			return super.onKeyDown(keyCode, event);
		}
		
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    	// Back walks up the saved screens one at a time and rebinds each parent with its old
	    	// scroll position. Only with an empty stack does Back reach the default handling.
	    	if (mScreens.empty()) {
	    		return super.onKeyDown(keyCode, event);
	    	} else {
	    		StackedPreferenceScreen screen = mScreens.pop();
	    		
	    		screen.mPreferenceScreen.bind((ListView)findViewById(android.R.id.list));	    		
	    		getListView().setSelection(screen.mListPosition);
	    		
	    		return true;
	    	}
	    } else {
	        return super.onKeyDown(keyCode, event);
	    }
	}
	
}
