/*
 * Shows one help topic in an AssetTopicView and puts the app name, "Help" and that topic in the
 * title bar. The topic comes from the launching intent's EXTRA_TITLE.
 */
package com.fenrevel.agenda.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenrevel.agenda.R;
import com.fenrevel.agenda.util.AssetTopicView;

public class AssetTopicActivity extends Activity {

	public static final String TAG = "AssetTopicActivity";

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.asset_html_view);

		// Get the topic from our intent
		final String topic = this.getIntent().getStringExtra(Intent.EXTRA_TITLE);

		// Update the title bar text
		final String titleTemplate = "%s: %s - %s";
		// With a topic of "Widgets" the title reads "<app name>: Help - Widgets"; a missing extra
		// is printed as "null".
		setTitle(String.format(titleTemplate, getResources().getText(R.string.app_name), "Help", topic));

		((AssetTopicView) this.findViewById(R.id.topic_text)).setTopic(topic,"help");
	}

}
