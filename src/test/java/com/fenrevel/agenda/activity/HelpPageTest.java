/*
 * Opens AssetTopicActivity with the topic "widget" in its title extra. It checks that the title
 * joins the help prefix to the topic, that the WebView loads help/widget.html from the app's
 * assets, and that this asset holds the widget section.
 */
package com.fenrevel.agenda.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.fenrevel.agenda.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class HelpPageTest {

    @Test
    public void topicShowsItsPageFromTheAppsAssetsUnderItsTitle() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AssetTopicActivity.class)
                .putExtra(Intent.EXTRA_TITLE, "widget");
        AssetTopicActivity activity = Robolectric.buildActivity(AssetTopicActivity.class, intent).setup().get();

        assertEquals("Agenda Widget: Help - widget", activity.getTitle().toString());
        String url = shadowOf((WebView) activity.findViewById(R.id.topic_text)).getLastLoadedUrl();
        assertEquals("file:///android_asset/help/widget.html", url);
        // The shadow WebView only records the URL, so the asset is read directly to prove the page
        // behind that URL exists and has content.
        try (InputStream page = activity.getAssets().open("help/widget.html")) {
            // The \A delimiter makes Scanner return the whole stream as a single token.
            assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("<h2>Using the widget</h2>"));
        }
    }
}
