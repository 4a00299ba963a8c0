/*
 * Reads a JSON document on the website for another app version and offers its download link in a
 * StudioPrompt. automatic does nothing for Play installs and otherwise gates on a once-a-day
 * timestamp in the "website-updates" preferences before calling check. check fetches the document
 * on a new thread and hands the result to the UI thread, where the activity supplies language,
 * colours and texts.
 */
package com.alsaza.studio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * New builds of the app, offered on the studio website. An install from Google Play gets its
 * updates from Play instead.
 */
public final class WebsiteUpdates {
    /** The update document, for example {"version": "1.0.0-alpha09", "url": "https://studio.example/android/code369.apk"}. */
    static String address = "https://studio.example/android/update.json";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86_400_000L;

    private WebsiteUpdates() {
    }

    public static boolean enabled(Context context) {
        try {
            String name = context.getPackageName();
            // API 30 and later read the installer from getInstallSourceInfo; older releases use
            // getInstallerPackageName. A null installer counts as not Play.
            String installer = Build.VERSION.SDK_INT >= 30
                ? context.getPackageManager().getInstallSourceInfo(name).getInstallingPackageName()
                : context.getPackageManager().getInstallerPackageName(name);
            return !"com.android.vending".equals(installer);
        } catch (Exception error) {
            // An unreadable install source keeps website updates on.
            return true;
        }
    }

    /** Checks once a day at most, quietly. */
    public static void automatic(MainActivity activity) {
        if (!enabled(activity)) return;
        SharedPreferences preferences = activity.getSharedPreferences("website-updates", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // A stored value of 0 means the first call checks.
        if (now - preferences.getLong("lastCheck", 0) < DAY) return;
        // The time is stored before the request runs, so a failed check still waits a full day.
        preferences.edit().putLong("lastCheck", now).apply();
        check(activity, false);
    }

    /** Offers a different version when the website has one; a manual check always answers. */
    public static void check(MainActivity activity, boolean manual) {
        // Network work may not run on the UI thread, so it runs on a plain thread.
        new Thread(() -> {
            String version = null, url = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(10_000);
                try (InputStream input = connection.getInputStream();
                     Scanner scanner = new Scanner(input, "UTF-8").useDelimiter("\\A")) {
                    JSONObject document = new JSONObject(scanner.hasNext() ? scanner.next() : "");
                    version = document.getString("version");
                    url = document.getString("url");
                } finally {
                    connection.disconnect();
                }
            } catch (Exception ignored) {
            }
            String offered = version, download = url;
            activity.runOnUiThread(() -> {
                // The activity may have finished while the request was running.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // Any version string unequal to the installed one is offered, older ones included,
                // and a null installed name differs from every version. The link must also pass
                // isTrusted.
                if (offered != null && !offered.equals(installed(activity)) && NavigationPolicy.isTrusted(download)) {
                    boolean rtl = activity.currentLanguage.equals("he") || activity.currentLanguage.equals("ar");
                    new StudioPrompt(activity, activity.lightAppearance, rtl, activity.text("updateTitle"),
                        activity.text("updateBody") + " " + offered, activity.text("download"),
                        activity.text("later"), false, answer -> {
                            if (!Boolean.TRUE.equals(answer)) return;
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(download)));
                            } catch (Exception error) {
                                activity.toast("noApp");
                            }
                        }).show();
                } else if (manual) {
                    // When nothing is offered, a manual check reports failure if no version was
                    // read and up to date otherwise.
                    activity.toast(offered == null ? "failed" : "upToDate");
                }
            });
        }).start();
    }

    private static String installed(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception error) {
            return null;
        }
    }
}
