/*
 * Robolectric tests of how the WebView's clients route URLs, of pop-up windows, and of
 * NavigationPolicy's rules on their own. The client tests call shouldOverrideUrlLoading,
 * shouldInterceptRequest and onCreateWindow directly. They read the outcome from started intents,
 * toasts and the shadow WebView.
 */
package com.alsaza.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    @Test
    public void routesEachKindOfUrl() throws Exception {
        MainActivity activity = Studio.start();
        WebView web = Studio.web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // False lets the WebView load the page itself; true means the app took the URL.
        assertFalse(client.shouldOverrideUrlLoading(web, Studio.request("https://studio.example/projects", true)));
        // A checkout page is kept out: a toast shows the unavailable text and no other app starts.
        assertTrue(client.shouldOverrideUrlLoading(web, Studio.request("https://studio.example/checkout", true)));
        assertEquals(activity.text("unavailable"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        for (String url : new String[]{"https://other.test/", "mailto:team@studio.example"}) {
            // Other sites and mail links go to ACTION_VIEW with the URL unchanged.
            assertTrue(client.shouldOverrideUrlLoading(web, Studio.request(url, true)));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }
        for (String url : new String[]{"javascript:alert(1)", "intent://scan#Intent;end"}) {
            // URLs with javascript: and intent: are swallowed, and nothing is started.
            assertTrue(client.shouldOverrideUrlLoading(web, Studio.request(url, true)));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }

        // A billing script fetched as a subresource gets an empty response, whose read returns -1
        // at once.
        WebResourceResponse empty = client.shouldInterceptRequest(web, Studio.request("https://studio.example/billing/plan.js", false));
        assertEquals(-1, empty.getData().read());
        // A null result lets an ordinary studio file load normally.
        assertNull(client.shouldInterceptRequest(web, Studio.request("https://studio.example/app.js", false)));
        // Requests built with false follow the frame rule: another site is blocked, while
        // about:srcdoc loads.
        assertTrue(client.shouldOverrideUrlLoading(web, Studio.request("https://other.test/frame", false)));
        assertFalse(client.shouldOverrideUrlLoading(web, Studio.request("about:srcdoc", false)));
    }

    @Test
    public void popUpNeedsAGestureAndOpensItsTrustedPageInPlace() throws Exception {
        MainActivity activity = Studio.start();
        WebView web = Studio.web(activity);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // Without a user gesture, no window is created.
        assertFalse(chrome.onCreateWindow(web, false, false, null));

        // The transport travels as the message's obj, and the client puts the new WebView into it.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(chrome.onCreateWindow(web, false, true, message));
        WebView popUp = transport.getWebView();
        // The pop-up does not load the studio page itself: the main WebView loads it, and the
        // pop-up is destroyed.
        assertTrue(shadowOf(popUp).getWebViewClient().shouldOverrideUrlLoading(popUp,
            Studio.request("https://studio.example/help", true)));
        assertEquals("https://studio.example/help", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(popUp).wasDestroyCalled());
    }

    @Test
    public void policyRules() {
        // The host's letter case does not matter, and "/checkouts" is not a purchase page.
        for (String url : new String[]{"https://studio.example", "https://STUDIO.example/a?b=1",
                "https://studio.example/checkouts"}) {
            assertTrue(url, NavigationPolicy.isTrusted(url));
            assertFalse(url, NavigationPolicy.isForbidden(url));
            assertFalse(url, NavigationPolicy.isExternal(url));
            assertTrue(url, NavigationPolicy.isAllowedFrame(url));
        }
        // Each URL fails one part of isTrusted: the scheme, port, host or user info, or it carries
        // the studio address only in its query or user part.
        for (String url : new String[]{null, "http://studio.example/", "https://studio.example:8443/",
                "https://studio.example.evil.test/", "https://evil.test/?https://studio.example/",
                "https://studio.example@evil.test/", "https://user@studio.example/", "ftp://studio.example/"}) {
            assertFalse(url, NavigationPolicy.isTrusted(url));
            assertFalse(url, NavigationPolicy.isForbidden(url));
            assertFalse(url, NavigationPolicy.isAllowedFrame(url));
        }
        for (String url : new String[]{"https://studio.example/checkout", "https://studio.example/billing/",
                "https://studio.example/checkout/pay?x=1"}) {
            assertTrue(url, NavigationPolicy.isForbidden(url));
            assertFalse(url, NavigationPolicy.isAllowedFrame(url));
        }
        // Plain http to the studio host is external, while intent: and file: are not.
        assertTrue(NavigationPolicy.isExternal("http://studio.example/"));
        assertTrue(NavigationPolicy.isExternal("tel:+15550100"));
        assertFalse(NavigationPolicy.isExternal("intent://x#Intent;end"));
        assertFalse(NavigationPolicy.isExternal("file:///sdcard/a"));
        assertTrue(NavigationPolicy.isAllowedFrame("about:blank"));
    }
}
