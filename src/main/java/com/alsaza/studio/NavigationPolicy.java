/*
 * Every routing decision comes from isTrusted: isForbidden only narrows trusted URLs by path, and
 * isExternal only looks at the rest. Each call parses the URL again with Uri, and nothing is
 * cached.
 */
package com.alsaza.studio;

import android.net.Uri;

import java.util.Arrays;
import java.util.Locale;

/**
 * Judges every URL the app meets: which pages it trusts, which studio pages it does not offer,
 * which links belong to another app, and which frames may load.
 */
public final class NavigationPolicy {
    private NavigationPolicy() {
    }

    /** An https URL on studio.example itself, with no user info and the default port. */
    public static boolean isTrusted(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        // An explicit port fails even when it is 443, because getPort returns -1 only when no port
        // is written.
        return "https".equalsIgnoreCase(uri.getScheme())
            && "studio.example".equalsIgnoreCase(uri.getHost())
            && uri.getUserInfo() == null && uri.getPort() == -1;
    }

    /** The studio's purchase pages, /checkout and /billing and what lies under them. */
    public static boolean isForbidden(String url) {
        if (!isTrusted(url)) return false;
        String path = Uri.parse(url).getPath();
        if (path == null) return false;
        for (String page : new String[]{"/checkout", "/billing"}) {
            // The added slash keeps "/checkouts" outside while "/checkout/pay" falls inside.
            if (path.equals(page) || path.startsWith(page + "/")) return true;
        }
        return false;
    }

    /** Web pages elsewhere, mail and phone links: these open in another app. */
    public static boolean isExternal(String url) {
        if (url == null || isTrusted(url)) return false;
        String scheme = Uri.parse(url).getScheme();
        // URLs with intent:, javascript: or file: match none of these schemes, so they are not
        // external.
        return scheme != null && Arrays.asList("http", "https", "mailto", "tel")
            .contains(scheme.toLowerCase(Locale.ROOT));
    }

    public static boolean isAllowedFrame(String url) {
        // The && binds first, so the two about: documents pass without the isTrusted test.
        return isTrusted(url) && !isForbidden(url)
            || "about:blank".equals(url) || "about:srcdoc".equals(url);
    }
}
