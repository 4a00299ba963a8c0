/*
 * Helpers that the Robolectric tests share. launch resolves and starts the launcher activity after
 * pointing update checks at Studio.updates, and root and web dig the WebView out of the content
 * view. receive and settle drive the bridge and the file worker, until polls while idling the main
 * looper, and the dialog helpers read and tap the latest dialog's views in on-screen order.
 */
package com.alsaza.studio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.webkit.JavaScriptReplyProxy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as Android does and reaches its parts the way the WebView and bridge do. */
final class Studio {
    /** Where the app looks for website updates in tests: nothing listens here unless a test says so. */
    static String updates = "http://127.0.0.1:9/update.json";

    private Studio() {
    }

    /** The launcher intent, resolved through the manifest, started like Android starts it. */
    static ActivityController<MainActivity> launch(Bundle saved) throws Exception {
        // Set before setup so that any update check the activity starts already uses this address;
        // a test that changes Studio.updates must do so before calling launch.
        WebsiteUpdates.address = updates;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage("com.alsaza.studio");
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager()
            .resolveActivity(intent, 0);
        // Resolving through the package manager makes the test fail if the manifest stops exposing
        // a launcher activity, where starting MainActivity by class would not.
        intent.setClassName(found.activityInfo.packageName, found.activityInfo.name);
        // buildActivity is typed to the resolved class, so the controller is cast through a
        // wildcard to the MainActivity type that callers expect.
        @SuppressWarnings("unchecked")
        ActivityController<MainActivity> controller = (ActivityController<MainActivity>) (ActivityController<?>)
            Robolectric.buildActivity(Class.forName(found.activityInfo.name).asSubclass(Activity.class), intent);
        // With a bundle, setup passes it as saved instance state, which is how StartTest feeds in
        // a restored last page.
        return saved == null ? controller.setup() : controller.setup(saved);
    }

    static MainActivity start() throws Exception {
        return launch(null).get();
    }

    static ViewGroup root(MainActivity activity) {
        // Assumes the content view holds one root group whose first child is the WebView; a layout
        // change breaks both root and web.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView web(MainActivity activity) {
        return (WebView) root(activity).getChildAt(0);
    }

    /** What the bridge's message listener does with a message from the page. */
    static void receive(MainActivity activity, String message) throws Exception {
        // setAccessible lets the call reach the method whatever its declared access, and the reply
        // proxy is passed as null.
        Method receive = MainActivity.class.getDeclaredMethod("receive", String.class, JavaScriptReplyProxy.class);
        receive.setAccessible(true);
        receive.invoke(activity, message, null);
    }

    /** Waits for the file worker's queue, then runs what it handed to the UI thread. */
    static void settle(MainActivity activity) throws Exception {
        Field files = MainActivity.class.getDeclaredField("files");
        files.setAccessible(true);
        ((ExecutorService) files.get(activity)).submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times with a 10 ms sleep, about five seconds in all, idling the main
        // looper each time. On timeout it returns without failing, so the caller's next assertion
        // reports the failure.
        for (int tries = 0; tries < 500 && !condition.getAsBoolean(); tries++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The texts of the latest dialog, in order: title, message, then its buttons. */
    static List<String> dialogTexts() {
        List<String> found = new ArrayList<>();
        for (TextView view : dialogViews()) found.add(view.getText().toString());
        return found;
    }

    /** Taps the latest dialog's button with this text. */
    static void press(String text) {
        for (TextView view : dialogViews()) if (view.getText().toString().equals(text)) view.performClick();
    }

    private static List<TextView> dialogViews() {
        List<TextView> found = new ArrayList<>();
        // Walks the latest dialog's content view depth first with a stack; if no dialog has been
        // shown, getLatestDialog gives null and this line throws.
        ArrayDeque<View> views = new ArrayDeque<>(List.of(ShadowDialog.getLatestDialog().findViewById(android.R.id.content)));
        while (!views.isEmpty()) {
            View view = views.pop();
            if (view instanceof TextView) found.add((TextView) view);
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                // Children are pushed last to first so that they pop first to last: for children A
                // and B, B is pushed and then A, so A is visited before B.
                for (int index = group.getChildCount() - 1; index >= 0; index--) views.push(group.getChildAt(index));
            }
        }
        return found;
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // A fixed GET request for the given URL and frame, with a user gesture, no redirect and no
        // headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
