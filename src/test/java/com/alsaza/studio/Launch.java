/*
 * A test with no assertions: it passes whenever the activity starts, and it prints the WebView's
 * last loaded URL on standard output.
 */
package com.alsaza.studio;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app from its launcher intent in Robolectric, its host here, and prints the page it loaded. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        System.out.println("Loaded " + shadowOf(Studio.web(Studio.start())).getLastLoadedUrl());
    }
}
