/*
 * Pure string rules for exports, with no state: one reads the type declared by a base64 data URL,
 * the other reduces any name to a single usable file name.
 */
package com.alsaza.studio;

import java.util.Locale;

/**
 * Rules for the files the page saves or shares: the type a data URL declares, and the name a
 * file may be written under.
 */
public final class ExportPolicy {
    private ExportPolicy() {
    }

    /**
     * The MIME type of a base64 data URL in lower case, for example "image/png" for
     * "data:image/png;base64,iVBOR", or null when the URL is not one.
     */
    public static String mimeFromDataURL(String url) {
        if (url == null || !url.startsWith("data:")) return null;
        int comma = url.indexOf(',');
        if (comma < 0) return null;
        // Skips "data:", so "data:Image/PNG;x=1;base64,AA" yields the first field "Image/PNG",
        // which is returned as "image/png". A type of "image/", "/png" or "a/b/c", or one with
        // spaces, gives null.
        String header = url.substring(5, comma);
        if (!header.endsWith(";base64")) return null;
        String type = header.split(";", -1)[0];
        int slash = type.indexOf('/');
        if (slash <= 0 || slash == type.length() - 1 || type.indexOf('/', slash + 1) >= 0
            || type.matches(".*\\s.*")) return null;
        return type.toLowerCase(Locale.ROOT);
    }

    /** The last part of a path, without characters that file systems refuse, for example "a_b.txt". */
    public static String safeFilename(String name) {
        String base = name == null ? "" : name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        // For dir\..a:b.txt the base is "..a:b.txt", which becomes "..a_b.txt" and then, with its
        // leading dots gone, "a_b.txt". A null name or "..." ends empty and becomes "export".
        String safe = base.replaceAll("[\\p{Cntrl}:*?\"<>|]", "_").trim().replaceFirst("^\\.+", "");
        if (safe.length() > 100) safe = safe.substring(0, 100);
        return safe.isEmpty() ? "export" : safe;
    }
}
