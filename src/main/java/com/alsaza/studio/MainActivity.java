/*
 * Hosts the studio web app in a single full-screen WebView and links it to native features:
 * JavaScript dialogs, file picking, camera access, downloads, an offline error panel, and a
 * message bridge for appearance, update, save and share commands. onCreate picks the language and
 * builds the bridge script from asset files, createWebView wires the clients, and NavigationPolicy
 * decides whether a URL stays in the view, opens in another app or is blocked. Save and share work
 * runs on one background thread and reports back on the UI thread, where transferBusy limits the
 * app to one transfer and navigationGeneration drops results from a page that has since navigated.
 * The pending picker callback, camera request and save target wait in fields until the matching
 * activity or permission result arrives.
 */
package com.alsaza.studio;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Start page; also the fallback when a saved page fails the navigation policy on restore.
     */
    private static final String HOME = "https://studio.example/?app=1";
    /**
     * These request codes tell results apart in onActivityResult and onRequestPermissionsResult.
     */
    private static final int PICK_FILE = 10;
    private static final int CAMERA_PERMISSION = 11;
    private static final int SAVE_FILE = 12;
    private WebView web;
    private FrameLayout root;
    private ProgressBar progress;
    private LinearLayout errorPanel;
    private TextView errorTitle;
    private TextView errorMessage;
    private Button retry;
    /**
     * Pending file chooser callback; it is answered with null when it is replaced, when no picker
     * app exists, or on destroy.
     */
    private ValueCallback<Uri[]> picker;
    /**
     * The one page camera request waiting for the system permission dialog.
     */
    private PermissionRequest camera;
    private JSONObject translations;
    private String bridgeScript;
    /**
     * Key into the translations table read by text(); set from the device locale, restored state,
     * or a bridge message.
     */
    String currentLanguage;
    /**
     * True when the page colour is bright; it drives system bar icon contrast and the prompt
     * style.
     */
    boolean lightAppearance = true;
    /**
     * Last trusted URL that started loading; retry and saved state use it.
     */
    private String lastPage = HOME;
    /**
     * Bumped at every page start; a transfer records it and compares it again before showing a
     * chooser.
     */
    private int navigationGeneration;
    private StudioPrompt activePrompt;
    private boolean destroyed;
    /**
     * Temporary file, reply proxy and message id of a save waiting for the document picker;
     * finishSave clears all three.
     */
    private File pendingSave;
    private JavaScriptReplyProxy pendingReply;
    private String pendingId;
    /**
     * True from the start of a save or share until it ends, so a second request gets "busy".
     */
    private boolean transferBusy;
    /**
     * One thread, so file writes and copies run in order and off the UI thread.
     */
    private final ExecutorService files = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Only Chinese needs a regional variant; every other language uses its bare code.
        Locale locale = getResources().getConfiguration().getLocales().get(0);
        currentLanguage = locale.getLanguage();
        if (currentLanguage.equals("zh")) {
            String script = locale.getScript(), country = locale.getCountry();
            // && binds tighter than ||: script Hant gives zh-TW, and an empty script with country
            // HK also gives zh-TW, but script Hans with country TW gives zh-CN.
            currentLanguage = (script.equals("Hant") || !script.equals("Hans")
                && Arrays.asList("TW", "HK", "MO").contains(country)) ? "zh-TW" : "zh-CN";
        }
        try {
            // The copy table is sent to the page too, so page and native text use the same
            // translations.
            translations = new JSONObject(readAsset("native-copy.json"));
            // Globals are set before the UI and bridge scripts so those scripts can read them when
            // they run.
            bridgeScript = "window.__code369NativeCopy=" + translations.toString()
                + ";\nwindow.__code369WebsiteUpdates=" + WebsiteUpdates.enabled(this)
                + ";\nwindow.__code369NativeStyles=" + JSONObject.quote(readAsset("native-ui.css"))
                + ";\n" + readAsset("native-ui.js") + ";\n" + readAsset("native-bridge.js");
        } catch (Exception error) {
            // Without these assets the bridge cannot work, so startup fails outright rather than
            // running half-wired.
            throw new IllegalStateException("Missing app resources", error);
        }
        // Draws behind the system bars; the insets listener below restores the spacing.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(242, 247, 243));
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets system = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            // The bottom padding takes the larger of the navigation bar and the keyboard, e.g. bar
            // 48 px and keyboard 800 px gives 800, so the page sits above the keyboard.
            view.setPadding(system.left, system.top, system.right, Math.max(system.bottom, keyboard.bottom));
            // Consuming the insets stops child views from applying them a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        setContentView(root);

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setProgressTintList(ColorStateList.valueOf(Color.rgb(40, 100, 67)));
        FrameLayout.LayoutParams progressLayout = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, dp(3), Gravity.TOP);

        // The WebView is inserted at index 0 inside createWebView, so the progress bar and error
        // panel added next stack above it.
        createErrorPanel();
        createWebView();
        root.addView(progress, progressLayout);
        root.addView(errorPanel, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // API 33 and later send back gestures through this dispatcher; older versions reach
        // onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
        }
        if (saved != null) {
            currentLanguage = saved.getString("appLanguage", currentLanguage);
            String savedPage = saved.getString("lastPage", HOME);
            // A restored page is used only if it is trusted and not forbidden; otherwise HOME
            // stays.
            if (NavigationPolicy.isTrusted(savedPage) && !NavigationPolicy.isForbidden(savedPage)) {
                lastPage = savedPage;
            }
        }
        // restoreState returns null when it restored nothing, and the page is then loaded fresh.
        if (saved == null || web.restoreState(saved) == null) {
            web.loadUrl(lastPage);
        }
    }

    /**
     * Builds and attaches a new WebView in the web field; it is also called after a renderer
     * crash, so it sets up everything itself.
     */
    private void createWebView() {
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(242, 247, 243));
        root.addView(web, 0, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        // Multiple windows must be on for onCreateWindow to be called; with automatic opening off,
        // popups need a user gesture.
        settings.setSupportMultipleWindows(true);
        // Follows the system font scale, e.g. fontScale 1.3 gives text zoom 130.
        settings.setTextZoom(Math.round(getResources().getConfiguration().fontScale * 100f));
        settings.setBuiltInZoomControls(false);
        settings.setUserAgentString(settings.getUserAgentString()
            + " CODE369Android/1.0.0-alpha08");
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(web, "Code369Native",
                Collections.singleton("https://studio.example"),
                (view, message, source, main, reply) -> {
                    // Besides the origin filter, only the main frame of a trusted page may send
                    // commands.
                    if (main && NavigationPolicy.isTrusted(source.toString())) {
                        receive(message.getData(), reply);
                    }
                });
        }
        // Where supported, the bridge is injected at document start; onPageFinished also evaluates
        // it for trusted pages, so it can run more than once per page.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(web, bridgeScript,
                Collections.singleton("https://studio.example"));
        }

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (!request.isForMainFrame()) {
                    // Subframes are not routed; they load only if the policy allows them as
                    // frames.
                    return !NavigationPolicy.isAllowedFrame(request.getUrl().toString());
                }
                // route returns true when the WebView must not load the URL itself.
                return route(request.getUrl().toString());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (NavigationPolicy.isForbidden(request.getUrl().toString())) {
                    // Forbidden requests get an empty body here and never reach the network.
                    return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
                }
                return null;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                navigationGeneration++;
                // Only trusted URLs are remembered, so retry and restore never reopen an outside
                // page.
                if (NavigationPolicy.isTrusted(url)) lastPage = url;
                errorPanel.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
                if (NavigationPolicy.isTrusted(url)) view.evaluateJavascript(bridgeScript, null);
                // Writes cookies to storage after each page load.
                CookieManager.getInstance().flush();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) showConnectionError();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // Only 5xx answers on the main frame show the error panel; 4xx pages are left to
                // the site.
                if (request.isForMainFrame() && response.getStatusCode() >= 500) showConnectionError();
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // The crashed view cannot be reused: it is removed and destroyed, a fresh one is
                // built, and the error panel offers a retry of lastPage. Returning true keeps the
                // app process alive.
                root.removeView(view);
                view.destroy();
                createWebView();
                showConnectionError();
                return true;
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int value) {
                progress.setProgress(value);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Dialogs from untrusted pages are cancelled without showing anything.
                if (!NavigationPolicy.isTrusted(url)) {
                    result.cancel();
                    return true;
                }
                showPrompt(text("noticeTitle"), message, text("okay"), null, false, result);
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                if (!NavigationPolicy.isTrusted(url)) {
                    result.cancel();
                    return true;
                }
                showPrompt(text("confirmTitle"), message, text("confirm"), text("cancel"), false, result);
                return true;
            }

            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                if (!NavigationPolicy.isTrusted(url)) {
                    result.cancel();
                    return true;
                }
                // The leave dialog uses the app's own text and ignores the page's message.
                showPrompt(text("leaveTitle"), text("leaveBody"), text("leaveAction"), text("stay"), true, result);
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // The earlier callback is answered first, since each chooser callback must get a
                // value.
                if (picker != null) picker.onReceiveValue(null);
                picker = callback;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                ArrayList<String> types = new ArrayList<>();
                // Accept types may be MIME types or file extensions, comma-separated
                for (String accepted : params.getAcceptTypes()) {
                    for (String item : accepted.split(",")) {
                        String type = item.trim();
                        // An extension becomes a MIME type, e.g. ".pdf" gives application/pdf; an
                        // unknown extension yields null and is dropped, as is any entry without a
                        // slash.
                        if (type.startsWith(".")) type = MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(type.substring(1));
                        if (type != null && type.contains("/")) types.add(type);
                    }
                }
                if (!types.isEmpty()) {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
                }
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                    params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                try {
                    startActivityForResult(intent, PICK_FILE);
                } catch (Exception error) {
                    // With no document app, the page gets null and its chooser closes.
                    picker.onReceiveValue(null);
                    picker = null;
                    toast("noApp");
                }
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                runOnUiThread(() -> {
                    // Requests from untrusted origins, or without video capture, are denied; a
                    // request that also asks for audio gets video only.
                    if (!NavigationPolicy.isTrusted(request.getOrigin().toString())
                        || !Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                        request.deny();
                        return;
                    }
                    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                    } else {
                        // Only one request waits at a time; an older one is denied.
                        if (camera != null) camera.deny();
                        camera = request;
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
                    }
                });
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                if (camera == request) camera = null;
            }

            @Override
            public boolean onCreateWindow(WebView parent, boolean dialog, boolean gesture, Message result) {
                // Without a user gesture no window is created.
                if (!gesture) return false;
                // Throwaway view that only captures the target URL of the new window
                WebView temporary = new WebView(MainActivity.this);
                temporary.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        String url = request.getUrl().toString();
                        // A trusted target loads in the main view; other targets are handled by
                        // route.
                        if (!route(url)) web.loadUrl(url);
                        view.destroy();
                        return true;
                    }
                });
                // The transport hands the temporary view to WebView, which then starts the new
                // window's navigation in it.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) result.obj;
                transport.setWebView(temporary);
                result.sendToTarget();
                return true;
            }
        });

        web.setDownloadListener((url, agent, disposition, mime, length) -> {
            // Downloads are passed to the page's own download helper with a guessed file name;
            // other URLs are ignored.
            if (NavigationPolicy.isTrusted(url) || url.startsWith("blob:https://studio.example/")) {
                web.evaluateJavascript("window.Code369App&&window.Code369App.download("
                    + JSONObject.quote(url) + "," + JSONObject.quote(
                        URLUtil.guessFileName(url, disposition, mime)) + ")", null);
            }
        });
    }

    /**
     * Shows one native dialog for a JS alert, confirm or before-unload and answers the JsResult
     * from the user's choice.
     */
    private void showPrompt(String title, String message, String confirm, String cancel,
            boolean leaving, JsResult result) {
        // After destroy no dialog can be shown, so the page gets a cancel.
        if (destroyed || isFinishing()) {
            result.cancel();
            return;
        }
        // Only one prompt is shown at a time.
        if (activePrompt != null) activePrompt.dismiss();
        boolean rtl = currentLanguage.equals("he") || currentLanguage.equals("ar");
        activePrompt = new StudioPrompt(this, lightAppearance, rtl, title,
            message, confirm, cancel, leaving, answer -> {
                // Only an explicit true confirms; false or null cancels.
                if (Boolean.TRUE.equals(answer)) result.confirm(); else result.cancel();
            });
        activePrompt.show();
    }

    /**
     * Decides where a main-frame URL goes: forbidden gives a toast, trusted loads in the view
     * (false), external opens another app; anything else is blocked without notice.
     */
    private boolean route(String url) {
        if (NavigationPolicy.isForbidden(url)) {
            toast("unavailable");
            return true;
        }
        if (NavigationPolicy.isTrusted(url)) return false;
        if (NavigationPolicy.isExternal(url)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception error) {
                toast("noApp");
            }
        }
        return true;
    }

    /**
     * Handles one bridge message: appearance and updates.check run on the UI thread, and save or
     * share write files on the background thread and then open a picker or chooser.
     */
    private void receive(String message, JavaScriptReplyProxy reply) {
        // 20,000,000 decoded bytes take about 26.7 million Base64 characters, which fits under
        // this cap.
        if (message == null || message.length() > 29_000_000) return;
        try {
            JSONObject payload = new JSONObject(message);
            String id = payload.optString("id");
            String command = payload.optString("command");
            String language = payload.optString("language");
            // The language changes only when the translations have that key; an unknown or empty
            // value keeps the current one.
            if (translations.has(language)) currentLanguage = language;
            if (command.equals("appearance")) {
                // A colour Color.parseColor cannot read throws here; the outer catch shows a toast
                // and sends no reply.
                int color = Color.parseColor(payload.optString("color", "#f2f7f3"));
                root.setBackgroundColor(color);
                web.setBackgroundColor(color);
                errorPanel.setLayoutDirection(language.equals("he") || language.equals("ar")
                    ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
                // Perceived brightness of the page colour
                int luminance = (Color.red(color) * 299 + Color.green(color) * 587
                    + Color.blue(color) * 114) / 1000;
                // E.g. the default #f2f7f3 gives (242·299 + 247·587 + 243·114) / 1000 = 245,
                // light; #101b24 gives 24, dark.
                lightAppearance = luminance > 170;
                WindowCompat.getInsetsController(getWindow(), root)
                    .setAppearanceLightStatusBars(lightAppearance);
                WindowCompat.getInsetsController(getWindow(), root)
                    .setAppearanceLightNavigationBars(lightAppearance);
                errorPanel.setBackgroundColor(color);
                errorTitle.setTextColor(lightAppearance ? Color.rgb(32, 56, 44) : Color.WHITE);
                errorMessage.setTextColor(lightAppearance ? Color.rgb(82, 104, 90) : Color.rgb(180, 196, 207));
                int accent = lightAppearance ? Color.rgb(40, 100, 67) : Color.rgb(189, 255, 105);
                retry.setTextColor(lightAppearance ? Color.WHITE : Color.rgb(16, 27, 36));
                retry.setBackgroundTintList(ColorStateList.valueOf(accent));
                progress.setProgressTintList(ColorStateList.valueOf(accent));
                return;
            }
            if (command.equals("updates.check")) {
                WebsiteUpdates.check(this, true);
                // The reply reports success right after the call returns.
                respond(reply, id, null);
                return;
            }
            if (!command.equals("save") && !command.equals("share")) {
                respond(reply, id, "invalid");
                return;
            }
            // Only one save or share runs at a time.
            if (transferBusy) {
                respond(reply, id, "busy");
                return;
            }
            transferBusy = true;
            // Recorded now and compared on the UI thread after the files are written.
            int generation = navigationGeneration;
            files.execute(() -> {
                try {
                    ArrayList<File> outputs = new ArrayList<>();
                    long bytes = 0;
                    JSONArray exported = payload.optJSONArray("files");
                    int count = exported == null ? 0 : exported.length();
                    // Share accepts zero to ten files; save needs exactly one.
                    if (count > 10 || (command.equals("save") && count != 1)) throw new IllegalArgumentException();
                    String mime = "text/plain";
                    File exportRoot = new File(getCacheDir(), "shared-exports");
                    if (!exportRoot.exists() && !exportRoot.mkdirs()) throw new IOException();
                    // Drop exports older than a day
                    File[] cached = exportRoot.listFiles();
                    if (cached != null) {
                        for (File item : cached) {
                            // 86,400,000 ms is 24 hours; whole folders from earlier exports are
                            // removed.
                            if (item.lastModified() < System.currentTimeMillis() - 86_400_000L) deleteCachedExport(item);
                        }
                    }
                    for (int index = 0; index < count; index++) {
                        JSONObject item = exported.getJSONObject(index);
                        String data = item.getString("data");
                        String itemMime = ExportPolicy.mimeFromDataURL(data);
                        // Data that ExportPolicy does not accept as a data URL fails the whole
                        // transfer.
                        if (itemMime == null) throw new IllegalArgumentException();
                        // Decodes the part after the first comma; invalid Base64 throws and fails
                        // the transfer.
                        byte[] content = Base64.decode(data.substring(
                            data.indexOf(',') + 1), Base64.DEFAULT);
                        bytes += content.length;
                        // The limit covers all files together, e.g. three 8 MB files fail at the
                        // third (24 MB).
                        if (bytes > 20_000_000) throw new IllegalArgumentException();
                        // A separate random folder for each file lets two files share a name while
                        // keeping that name for the save title and the share.
                        File directory = new File(exportRoot, UUID.randomUUID().toString());
                        if (!directory.mkdirs()) throw new IOException();
                        File output = new File(directory, ExportPolicy.safeFilename(item.optString("name")));
                        try (OutputStream stream = new FileOutputStream(output)) {
                            stream.write(content);
                        }
                        outputs.add(output);
                        if (index == 0) mime = itemMime;
                        else if (!mime.equals(itemMime)) mime = "*/*";
                    }
                    String sharedText = payload.optString("text");
                    // A share with no files must carry text, and text over 20,000 characters is
                    // rejected.
                    if (sharedText.length() > 20_000 || count == 0 && sharedText.isEmpty()) {
                        throw new IllegalArgumentException();
                    }
                    String finalMime = mime;
                    runOnUiThread(() -> {
                        // Abandon the transfer if the page navigated away meanwhile
                        if (destroyed || generation != navigationGeneration) {
                            transferBusy = false;
                            respond(reply, id, "cancelled");
                        } else if (command.equals("save")) {
                            // The save stays open, with transferBusy still true, until
                            // onActivityResult calls finishSave.
                            pendingSave = outputs.get(0);
                            pendingReply = reply;
                            pendingId = id;
                            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE).setType(finalMime)
                                .putExtra(Intent.EXTRA_TITLE, pendingSave.getName());
                            try {
                                startActivityForResult(intent, SAVE_FILE);
                            } catch (Exception error) {
                                finishSave("failed");
                            }
                        } else {
                            try {
                                // One file or text-only uses ACTION_SEND; several files use
                                // ACTION_SEND_MULTIPLE.
                                Intent intent = new Intent(outputs.size() > 1
                                    ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND)
                                    .setType(finalMime);
                                if (!sharedText.isEmpty()) intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                                if (!outputs.isEmpty()) {
                                    ArrayList<Uri> uris = new ArrayList<>();
                                    // The authority is the package name plus ".exports";
                                    // FileProvider needs a matching provider for it.
                                    for (File output : outputs) uris.add(FileProvider.getUriForFile(
                                        this, getPackageName() + ".exports", output));
                                    if (uris.size() == 1) {
                                        intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                                    } else {
                                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                                    }
                                    // The ClipData lists every URI so the read grant reaches each
                                    // file through the chooser.
                                    ClipData clip = ClipData.newUri(
                                        getContentResolver(), "CODE369", uris.get(0));
                                    for (int index = 1; index < uris.size(); index++) {
                                        clip.addItem(new ClipData.Item(uris.get(index)));
                                    }
                                    intent.setClipData(clip);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                }
                                startActivity(Intent.createChooser(intent, text("share")));
                                respond(reply, id, null);
                            } catch (Exception error) {
                                respond(reply, id, "failed");
                                toast("noApp");
                            }
                            // A share ends once the chooser opens; its files stay in the cache
                            // until the one-day sweep.
                            transferBusy = false;
                        }
                    });
                } catch (Exception error) {
                    // Any failure, whether a limit, bad data or a write error, releases the lock
                    // and reports "failed".
                    runOnUiThread(() -> {
                        transferBusy = false;
                        respond(reply, id, "failed");
                        toast("failed");
                    });
                }
            });
        } catch (Exception error) {
            // Errors before the background task, e.g. invalid JSON, only show a toast; the page
            // gets no reply.
            toast("failed");
        }
    }

    /**
     * Posts {"id", "ok", and "error" when set} to the page; nothing is sent after destroy, with a
     * null proxy, or without the listener feature, and posting errors are ignored.
     */
    private void respond(JavaScriptReplyProxy reply, String id, String error) {
        if (destroyed || reply == null
            || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        try {
            JSONObject response = new JSONObject().put("id", id).put("ok", error == null);
            if (error != null) response.put("error", error);
            reply.postMessage(response.toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * Ends a save: replies to the page, deletes the temporary file and its folder, clears the
     * pending fields and releases transferBusy.
     */
    private void finishSave(String error) {
        respond(pendingReply, pendingId, error);
        File temporary = pendingSave;
        if (temporary != null) {
            File parent = temporary.getParentFile();
            temporary.delete();
            if (parent != null) parent.delete();
        }
        pendingSave = null;
        pendingReply = null;
        pendingId = null;
        transferBusy = false;
    }

    private void deleteCachedExport(File item) {
        // Children are deleted first, since File.delete cannot remove a non-empty folder.
        File[] children = item.isDirectory() ? item.listFiles() : null;
        if (children != null) {
            for (File child : children) deleteCachedExport(child);
        }
        item.delete();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == PICK_FILE && picker != null) {
            ArrayList<Uri> selected = new ArrayList<>();
            if (result == RESULT_OK && data != null) {
                // Multiple picks come as ClipData and a single pick as getData; a cancel leaves
                // the list empty, and the page then gets null.
                if (data.getClipData() != null) {
                    for (int index = 0; index < data.getClipData().getItemCount(); index++) {
                        selected.add(data.getClipData().getItemAt(index).getUri());
                    }
                } else if (data.getData() != null) {
                    selected.add(data.getData());
                }
            }
            picker.onReceiveValue(selected.isEmpty() ? null : selected.toArray(new Uri[0]));
            picker = null;
        }
        if (request == SAVE_FILE) {
            File source = pendingSave;
            // A cancel, an empty result or a missing source file all end the save as "cancelled".
            if (result != RESULT_OK || data == null || data.getData() == null || source == null) {
                finishSave("cancelled");
                return;
            }
            Uri target = data.getData();
            // The copy runs on the file thread in 64 KiB chunks; any error leaves saved false.
            files.execute(() -> {
                boolean saved = false;
                try (InputStream input = new FileInputStream(source);
                     OutputStream output = getContentResolver().openOutputStream(target)) {
                    if (output == null) throw new IOException();
                    byte[] buffer = new byte[65536];
                    int count;
                    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                    output.flush();
                    saved = true;
                } catch (Exception ignored) {
                }
                boolean completed = saved;
                runOnUiThread(() -> {
                    // Once the activity is destroyed, the UI step is skipped.
                    if (destroyed) return;
                    toast(completed ? "saved" : "failed");
                    finishSave(completed ? null : "failed");
                });
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(request, permissions, grantResults);
        if (request == CAMERA_PERMISSION && camera != null) {
            // An empty grantResults means the dialog was dismissed, and it counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                camera.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            } else {
                camera.deny();
                toast("camera");
            }
            camera = null;
        }
    }

    /**
     * Builds the full-screen error view, hidden at first; it follows the page colours once an
     * appearance message arrives.
     */
    private void createErrorPanel() {
        errorPanel = new LinearLayout(this);
        errorPanel.setOrientation(LinearLayout.VERTICAL);
        errorPanel.setGravity(Gravity.CENTER);
        errorPanel.setPadding(dp(28), dp(28), dp(28), dp(28));
        errorPanel.setBackgroundColor(Color.rgb(242, 247, 243));
        errorPanel.setVisibility(View.GONE);

        errorTitle = new TextView(this);
        errorTitle.setTextSize(20);
        errorTitle.setTextColor(Color.rgb(32, 56, 44));
        errorTitle.setGravity(Gravity.CENTER);

        errorMessage = new TextView(this);
        errorMessage.setTextSize(15);
        errorMessage.setTextColor(Color.rgb(82, 104, 90));
        errorMessage.setGravity(Gravity.CENTER);
        errorMessage.setPadding(0, dp(16), 0, dp(20));

        retry = new Button(this);
        retry.setTextColor(Color.WHITE);
        retry.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(40, 100, 67)));
        // Retry reloads the last trusted page, not the URL that failed.
        retry.setOnClickListener(view -> {
            errorPanel.setVisibility(View.GONE);
            web.loadUrl(lastPage);
        });

        errorPanel.addView(errorTitle);
        errorPanel.addView(errorMessage);
        errorPanel.addView(retry);
    }

    /**
     * The texts are set on each call so they follow the current language.
     */
    private void showConnectionError() {
        if (destroyed) return;
        progress.setVisibility(View.GONE);
        errorTitle.setText(text("connection"));
        errorMessage.setText(text("connectionHint"));
        retry.setText(text("retry"));
        errorPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Looks up the current language table, then "en"; within the table found, a missing key falls
     * back to the English value, then to the key itself.
     */
    String text(String key) {
        JSONObject values = translations.optJSONObject(currentLanguage);
        if (values == null) values = translations.optJSONObject("en");
        return values.optString(key, translations.optJSONObject("en").optString(key, key));
    }

    void toast(String key) {
        if (!destroyed) Toast.makeText(this, text(key), Toast.LENGTH_SHORT).show();
    }

    private int dp(int value) {
        // Converts dp to pixels, e.g. 3 dp at density 2.75 gives 8.25, rounded to 8.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Reads a whole asset as UTF-8 text.
     */
    private String readAsset(String name) throws IOException {
        try (InputStream input = getAssets().open(name);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private void goBack() {
        // While the error panel shows, back hides it and goes back in history, or moves the app to
        // the background when there is none.
        if (errorPanel.getVisibility() == View.VISIBLE) {
            errorPanel.setVisibility(View.GONE);
            if (web.canGoBack()) web.goBack(); else moveTaskToBack(true);
            return;
        }
        // Let the page handle back first; fall back to history or backgrounding
        web.evaluateJavascript("Boolean(window.Code369App&&window.Code369App.handleBack())", answer -> {
            // evaluateJavascript returns the result as JSON text, so only the literal "true" means
            // the page handled back.
            if (!destroyed && !"true".equals(answer)) {
                if (web.canGoBack()) web.goBack(); else moveTaskToBack(true);
            }
        });
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected void onSaveInstanceState(Bundle output) {
        // The WebView history is saved along with lastPage and the language that onCreate reads
        // back.
        web.saveState(output);
        output.putString("lastPage", lastPage);
        output.putString("appLanguage", currentLanguage);
        super.onSaveInstanceState(output);
    }

    @Override
    protected void onPause() {
        web.onPause();
        // Writes cookies to storage when the app goes to the background.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // WebsiteUpdates runs its automatic step each time the activity comes to the front.
        WebsiteUpdates.automatic(this);
        if (web != null) web.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (activePrompt != null && activePrompt.isShowing()) {
            // A shown prompt resizes itself after rotation or other configuration changes.
            activePrompt.updateSize();
        }
    }

    @Override
    protected void onDestroy() {
        // Set first so late callbacks from the file thread or the page see it and stop.
        destroyed = true;
        if (activePrompt != null) activePrompt.dismiss();
        // Pending camera and picker requests are answered so the WebView is not left waiting.
        if (camera != null) camera.deny();
        if (picker != null) picker.onReceiveValue(null);
        // shutdown lets a queued task finish; its UI step then returns early because destroyed is
        // set.
        files.shutdown();
        root.removeView(web);
        web.destroy();
        super.onDestroy();
    }
}
