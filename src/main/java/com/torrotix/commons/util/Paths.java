package com.torrotix.commons.util;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Checks and normalizes relative paths that come from outside (archive entries, request parameters),
 * so that they cannot leave the directory they are resolved against.
 */
public final class Paths {

    private static final Pattern DRIVE_PREFIX = Pattern.compile("^[a-zA-Z]:");

    private static final Pattern WINDOWS_DEVICE =
            Pattern.compile("(?i)^(CON|PRN|AUX|NUL|COM[0-9\u00b9\u00b2\u00b3]|LPT[0-9\u00b9\u00b2\u00b3]|CONIN\\$|CONOUT\\$)(\\..*)?$");

    private Paths() {
    }

    /** Turns backslashes into slashes and collapses runs of slashes into one. */
    public static String cleanSeparators(String path) {
        if (path == null) {
            return null;
        }
        return path.replace('\\', '/').replaceAll("/{2,}", "/");
    }

    /**
     * Makes the path relative: separators are cleaned, a drive prefix ("C:") and leading slashes are
     * removed. "/a/b" gives "a/b", "C:\\a" gives "a".
     */
    public static String forceRelativePath(String path) {
        if (path == null) {
            return null;
        }
        String result = cleanSeparators(path);
        boolean changed = true;
        while (changed) {
            changed = false;
            if (DRIVE_PREFIX.matcher(result).find()) {
                result = result.substring(2);
                changed = true;
            }
            while (result.startsWith("/")) {
                result = result.substring(1);
                changed = true;
            }
        }
        return result;
    }

    /**
     * True if the path is relative and stays below its base: not null, no NUL character, no leading
     * slash or drive prefix, and no ".." segment (with either separator).
     */
    public static boolean isPathSafe(String path) {
        if (path == null) {
            return false;
        }
        if (path.indexOf('\0') >= 0) {
            return false;
        }
        String clean = cleanSeparators(path);
        if (clean.startsWith("/") || DRIVE_PREFIX.matcher(clean).find()) {
            return false;
        }
        for (String segment : clean.split("/")) {
            if ("..".equals(segment.trim())) {
                return false;
            }
        }
        return true;
    }

    /**
     * True if any segment of the path names a Windows device (CON, PRN, AUX, NUL, COM1-9, LPT1-9), with
     * or without an extension, e.g. "logs/nul.txt".
     */
    public static boolean isWindowsDeviceFile(String path) {
        if (path == null) {
            return false;
        }
        for (String segment : cleanSeparators(path).split("/")) {
            String name = segment.trim();
            while (name.endsWith(".") || name.endsWith(" ")) {
                name = name.substring(0, name.length() - 1);
            }
            if (WINDOWS_DEVICE.matcher(name.toUpperCase(Locale.ROOT)).matches()) {
                return true;
            }
        }
        return false;
    }
}
