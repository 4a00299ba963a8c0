/*
 * Robolectric tests of MainActivity's work around its WebView: the injected script, the connection
 * panel, file picking, camera permission, colours, language and the back key. Each test starts an
 * activity through the Studio helpers and drives the WebView's clients directly through the
 * shadows. It then reads the results from shadows, views and toasts. The panel is found by
 * position, as the third child of the root, so the tests depend on that layout order.
 */
package com.alsaza.studio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.view.WindowCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {
    /**
     * The tests read this view group's children 0, 1 and 2 as the title, the message and the Retry
     * button.
     */
    private static ViewGroup panel(MainActivity activity) {
        return (ViewGroup) Studio.root(activity).getChildAt(2);
    }

    private static String panelText(MainActivity activity, int index) {
        return ((TextView) panel(activity).getChildAt(index)).getText().toString();
    }

    @Test
    public void bridgeScriptGoesToTrustedPagesOnly() throws Exception {
        WebView web = Studio.web(Studio.start());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A page outside studio.example finishes without any script being evaluated.
        client.onPageFinished(web, "https://other.test/");
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        client.onPageFinished(web, "https://studio.example/projects");
        String script = shadowOf(web).getLastEvaluatedJavascript();
        // The fragments cover each part of the injected script: the copy table with a Hebrew
        // leaveAction text, the website-updates flag, the native styles and the Code369App object.
        for (String part : new String[]{"window.__code369NativeCopy={", "window.__code369WebsiteUpdates=true;", "\"leaveAction\":\"עזיבה\"",
                "window.__code369NativeStyles=\"", "overscroll-behavior", "code369-native-styles", "window.Code369App = {"}) {
            assertTrue(part, script.contains(part));
        }
    }

    @Test
    public void connectionErrorsShowThePanelAndRetry() throws Exception {
        MainActivity activity = Studio.start();
        WebView web = Studio.web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, "https://studio.example/projects", null);
        // Another origin starting afterwards does not change what Retry reloads, as the later
        // assertion on the projects URL shows.
        client.onPageStarted(web, "https://other.test/", null);
        // A 404 on the page leaves the panel hidden, while the 503 that follows shows it.
        client.onReceivedHttpError(web, Studio.request("https://studio.example/projects", true),
            new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", Map.of(), null));
        assertEquals(View.GONE, panel(activity).getVisibility());
        client.onReceivedHttpError(web, Studio.request("https://studio.example/projects", true),
            new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", Map.of(), null));
        assertEquals(View.VISIBLE, panel(activity).getVisibility());
        assertEquals(List.of("No connection", "Check your internet connection and try again.", "Retry"),
            List.of(panelText(activity, 0), panelText(activity, 1), panelText(activity, 2)));
        // Retry hides the panel and reloads the studio page.
        panel(activity).getChildAt(2).performClick();
        assertEquals(View.GONE, panel(activity).getVisibility());
        assertEquals("https://studio.example/projects", shadowOf(web).getLastLoadedUrl());

        // A failed script request, built with false, leaves the panel hidden; the failing page
        // document, built with true, shows it.
        client.onReceivedError(web, Studio.request("https://studio.example/a.js", false), null);
        assertEquals(View.GONE, panel(activity).getVisibility());
        client.onReceivedError(web, Studio.request("https://studio.example/", true), null);
        assertEquals(View.VISIBLE, panel(activity).getVisibility());

        // After the renderer dies, the old WebView is destroyed and a new one takes its place. The
        // root keeps three children and the panel stays shown.
        assertTrue(client.onRenderProcessGone(web, null));
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertNotSame(web, Studio.web(activity));
        assertEquals(3, Studio.root(activity).getChildCount());
        assertEquals(View.VISIBLE, panel(activity).getVisibility());
    }

    /**
     * Only the mode and the accept types matter to the chooser; the other answers are blanks.
     */
    private static WebChromeClient.FileChooserParams accepting(String... types) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void uploadHandsThePickedFilesToThePage() throws Exception {
        ActivityController<MainActivity> controller = Studio.launch(null);
        MainActivity activity = controller.get();
        WebView web = Studio.web(activity);
        List<Uri[]> answers = new ArrayList<>();
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, accepting(".pdf", "image/*"));
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertArrayEquals(new String[]{"application/pdf", "image/*"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri first = Uri.parse("content://docs/1"), second = Uri.parse("content://docs/2");
        // The picker returns both files in ClipData, and the page receives them in order.
        ClipData picked = ClipData.newRawUri("", first);
        picked.addItem(new ClipData.Item(second));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[]{first, second}, answers.get(0));

        // A cancelled picker answers null, and so does a chooser still open when the activity is
        // destroyed, so every callback gets one answer.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, accepting());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, accepting("image/png"));
        controller.pause().stop().destroy();
        assertEquals(3, answers.size());
        assertNull(answers.get(1));
        assertNull(answers.get(2));
    }

    /**
     * Records the answer as text: the granted resources joined by commas, "denied", or "none" when
     * no answer came.
     */
    private static final class Camera extends PermissionRequest {
        final String origin;
        final String[] resources;
        String answer = "none";

        Camera(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return resources; }
        public void grant(String[] granted) { answer = String.join(",", granted); }
        public void deny() { answer = "denied"; }
    }

    @Test
    public void cameraGoesOnlyToTrustedPagesWithPermission() throws Exception {
        MainActivity activity = Studio.start();
        WebView web = Studio.web(activity);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        Camera granted = new Camera("https://studio.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE,
            PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(granted);
        // The page asks for video and audio, yet only the CAMERA permission is requested from
        // Android.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.CAMERA},
            new int[]{PackageManager.PERMISSION_GRANTED});
        // Once permission is granted, only video capture is granted and the audio resource is left
        // out.
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, granted.answer);

        Camera denied = new Camera("https://studio.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(denied);
        // The second request is answered with the request code of the first.
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.CAMERA},
            new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("denied", denied.answer);
        assertEquals("Camera access was denied.", ShadowToast.getTextOfLatestToast());

        // An origin outside studio.example is denied at once.
        Camera stranger = new Camera("https://other.test/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(stranger);
        assertEquals("denied", stranger.answer);
    }

    @Test
    public void appearanceRecoloursTheShell() throws Exception {
        MainActivity activity = Studio.start();
        // One appearance message sets the root, WebView and panel background to the colour, and
        // Arabic turns the panel right to left.
        Studio.receive(activity, "{\"command\":\"appearance\",\"color\":\"#101b24\",\"language\":\"ar\"}");
        int dark = Color.parseColor("#101b24");
        assertEquals(dark, ((ColorDrawable) Studio.root(activity).getBackground()).getColor());
        assertEquals(dark, shadowOf(Studio.web(activity)).getBackgroundColor());
        assertEquals(dark, ((ColorDrawable) panel(activity).getBackground()).getColor());
        assertEquals(View.LAYOUT_DIRECTION_RTL, panel(activity).getLayoutDirection());
        // For the dark #101b24 the status bar is not set to light appearance; the pale #f2f7f3
        // turns it on.
        assertFalse(WindowCompat.getInsetsController(activity.getWindow(), Studio.root(activity)).isAppearanceLightStatusBars());
        Studio.receive(activity, "{\"command\":\"appearance\",\"color\":\"#f2f7f3\",\"language\":\"en\"}");
        assertTrue(WindowCompat.getInsetsController(activity.getWindow(), Studio.root(activity)).isAppearanceLightStatusBars());
        assertEquals(View.LAYOUT_DIRECTION_LTR, panel(activity).getLayoutDirection());
    }

    @Test
    public void deviceLocaleChoosesTheLanguage() throws Exception {
        // Traditional Chinese text is expected for Hant, Taiwan and Hong Kong, a Simplified script
        // tag wins over the Hong Kong region, and French falls back to English.
        String[][] cases = {{"b+zh+Hant", "重試"}, {"zh-rTW", "重試"}, {"zh-rHK", "重試"}, {"b+zh+Hans+HK", "重试"}, {"fr-rFR", "Retry"}};
        for (String[] locale : cases) {
            // The qualifiers are set before start, because each case builds a new activity.
            RuntimeEnvironment.setQualifiers(locale[0]);
            assertEquals(locale[0], locale[1], Studio.start().text("retry"));
        }
    }

    @Test
    public void pageMessagesSwitchTheLanguage() throws Exception {
        MainActivity activity = Studio.start();
        Studio.receive(activity, "{\"command\":\"none\",\"language\":\"he\"}");
        assertEquals("ניסיון חוזר", activity.text("retry"));
        // An unknown code such as "xx" keeps the language already chosen.
        Studio.receive(activity, "{\"command\":\"none\",\"language\":\"xx\"}");
        assertEquals("ניסיון חוזר", activity.text("retry"));
    }

    @Test
    public void backAsksThePageThenHistoryThenLeaves() throws Exception {
        MainActivity activity = Studio.start();
        WebView web = Studio.web(activity);
        activity.onBackPressed();
        // Back first asks the page by evaluating Code369App.handleBack(). An answer of "true" from
        // the page ends the handling there.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("Code369App.handleBack()"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        // When the page answers "false" and history exists, the WebView goes back once.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        // With no history left, the task is moved to the back.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        MainActivity offline = Studio.start();
        shadowOf(Studio.web(offline)).getWebViewClient().onReceivedError(Studio.web(offline),
            Studio.request("https://studio.example/", true), null);
        // While the connection panel shows, back does not ask the page: it hides the panel and
        // moves the task back.
        offline.onBackPressed();
        assertNull(shadowOf(Studio.web(offline)).getLastEvaluatedJavascript());
        assertEquals(View.GONE, panel(offline).getVisibility());
        assertTrue(shadowOf(offline).isTaskMovedToBack());
    }
}
