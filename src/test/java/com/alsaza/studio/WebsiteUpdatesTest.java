/*
 * Serves an update manifest from a local HTTP server that counts requests and reports whatever
 * version the test sets, and points launches at that server before each test. One test bumps the
 * version and drives the update dialog from the bridge. The other checks the startup fetch
 * schedule, the up-to-date and failure toasts, and that a recorded install source turns checks
 * off.
 */
package com.alsaza.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebsiteUpdatesTest {
    /**
     * Incremented on the server's handler thread and read through until on the test thread, hence
     * atomic; version is volatile for the same reason in the other direction.
     */
    private final AtomicInteger fetched = new AtomicInteger();
    private volatile String version = "1.0.0-alpha08";
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update.json", exchange -> {
            fetched.incrementAndGet();
            byte[] body = ("{\"version\":\"" + version + "\",\"url\":\"https://studio.example/android/code369.apk\"}")
                .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
        // Must be set before Studio.launch, which copies it into WebsiteUpdates.address.
        Studio.updates = "http://127.0.0.1:" + server.getAddress().getPort() + "/update.json";
    }

    @After
    public void stop() {
        server.stop(0);
        // Restores the default so that later tests launch against the address where nothing
        // listens.
        Studio.updates = "http://127.0.0.1:9/update.json";
    }

    @Test
    public void checkOffersANewBuildAndOpensIt() throws Exception {
        MainActivity activity = Studio.start();
        // Waits for the check that the launch itself made before changing the served version.
        Studio.until(() -> fetched.get() == 1);
        // A version other than the running 1.0.0-alpha08 makes the check offer an update.
        version = "1.0.0-alpha09";
        Studio.receive(activity, "{\"id\":\"1\",\"command\":\"updates.check\"}");
        Studio.until(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(List.of(activity.text("updateTitle"), activity.text("updateBody") + " 1.0.0-alpha09",
            activity.text("later"), activity.text("download")), Studio.dialogTexts());
        Studio.press(activity.text("download"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://studio.example/android/code369.apk", view.getDataString());
    }

    @Test
    public void checksAnswerAndRespectTheirSchedule() throws Exception {
        ActivityController<MainActivity> controller = Studio.launch(null);
        MainActivity activity = controller.get();
        Studio.until(() -> fetched.get() == 1);
        // Pausing and resuming must not fetch again: the count stays at 1 until the explicit check
        // below makes it 2.
        controller.pause().resume();
        WebsiteUpdates.check(activity, true);
        Studio.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.text("upToDate"), ShadowToast.getTextOfLatestToast());
        assertEquals(2, fetched.get());

        ShadowToast.reset();
        // Set directly rather than through Studio.updates because launch is not called again;
        // nothing listens on this port, so the check toasts failed.
        WebsiteUpdates.address = "http://127.0.0.1:9/update.json";
        WebsiteUpdates.check(activity, true);
        Studio.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.text("failed"), ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setInstallSourceInfo("com.alsaza.studio", "com.android.vending", "com.android.vending");
        assertFalse(WebsiteUpdates.enabled(activity));
    }
}
