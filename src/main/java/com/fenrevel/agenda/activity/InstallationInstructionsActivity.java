/*
 * Shows the "installation" help topic from the app's assets in an AssetTopicView.
 */
package com.fenrevel.agenda.activity;

import android.app.Activity;
import android.os.Bundle;

import com.fenrevel.agenda.R;
import com.fenrevel.agenda.util.AssetTopicView;

/**
 * Tells how to place a widget on the home screen: the help page "installation" from the app's
 * assets. The launcher screen opens it while no widget is placed.
 */
public class InstallationInstructionsActivity extends Activity {

	/**
	 * Used as the asset topic name, under the "help" folder argument below.
	 */
	public static final String TOPIC = "installation";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.asset_html_view);
		// The layout is set before the title. The topic view lookup that follows needs this layout
		// in place.
		setTitle(R.string.installation_instructions_title);
		((AssetTopicView) findViewById(R.id.topic_text)).setTopic(TOPIC, "help");
	}
}
