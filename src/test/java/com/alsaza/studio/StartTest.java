/*
 * Launches the app through its launcher entry and checks the first page it loads and its WebView
 * settings. It also checks which saved last page survives a restore, feeding every restore case
 * through one helper.
 */
package com.alsaza.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensHomeWithTheAppsUserAgent() throws Exception {
        MainActivity activity = Studio.start();
        assertEquals("https://studio.example/?app=1", shadowOf(Studio.web(activity)).getLastLoadedUrl());
        // Only the end of the user agent is fixed here; whatever comes before it is left open.
        assertTrue(Studio.web(activity).getSettings().getUserAgentString().endsWith(" CODE369Android/1.0.0-alpha08"));
        assertEquals(100, Studio.web(activity).getSettings().getTextZoom());
    }

    @Test
    public void restoredStateKeepsOnlyATrustedAllowedPage() throws Exception {
        assertEquals("https://studio.example/projects/7", restored("https://studio.example/projects/7"));
        // A page on another host is dropped and the home page loads instead, and so is a checkout
        // path on the same host.
        assertEquals("https://studio.example/?app=1", restored("https://evil.test/"));
        assertEquals("https://studio.example/?app=1", restored("https://studio.example/checkout/plan"));
    }

    /**
     * Puts the page under the lastPage key as saved instance state, launches with that bundle, and
     * returns the URL the WebView loaded.
     */
    private static String restored(String page) throws Exception {
        Bundle saved = new Bundle();
        saved.putString("lastPage", page);
        return shadowOf(Studio.web(Studio.launch(saved).get())).getLastLoadedUrl();
    }
}
