/*
 * Shows bundled HTML help topics in a WebView set to narrow-column layout without a wide viewport.
 * Every constructor applies the same settings through initialize, and setTopic then loads a page.
 */
package com.fenrevel.agenda.util;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class AssetTopicView extends WebView {
	
	public AssetTopicView(final Context context, final AttributeSet attrs, final int defStyle){
		super(context, attrs, defStyle);
		initialize();
	}
	
	public AssetTopicView(final Context context, final AttributeSet attrs){
		super(context, attrs);
		initialize();
	}
	
	public AssetTopicView(final Context context){
		super(context);
		initialize();
	}
	
	private void initialize(){
		WebSettings wSet = this.getSettings();
		wSet.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		wSet.setUseWideViewPort(false);
	}
	
	/**
	 * Loads the topic's html page from the given asset directory.
	 * return for ease of access
	 */
	
	public AssetTopicView setTopic(final String topic, final String language){
		final String path = String.format("file:///android_asset/%s/%s%s", language, topic, ".html");
		loadUrl(path);
		this.computeScroll();
		return this;
	}
	
	
	

}
