package com.torrotix.winapi;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Windows path helpers. Pure string work, usable on any platform.
 */
public final class PathUtil {

    /** Prefix that lifts the MAX_PATH limit of the wide-character file functions. */
    private static final String LONG_PREFIX = "\\\\?\\";

    /** Prefix of a long UNC path. */
    private static final String LONG_UNC_PREFIX = "\\\\?\\UNC\\";

    /** Device namespace prefix, as in \\.\COM1. */
    private static final String DEVICE_PREFIX = "\\\\.\\";

    /** Reserved device names, with or without an extension. */
    private static final Pattern DEVICE_NAME =
        Pattern.compile("(CON|PRN|AUX|NUL|CONIN\\$|CONOUT\\$|COM[1-9]|LPT[1-9])(\\..*)?");

    private PathUtil() {
    }

    /**
     * @return true for a device rather than a file: a path in the device namespace (\\.\...) or
     * a reserved device name such as NUL or COM1, alone or as the last path element.
     */
    public static boolean isSpecialFile(String path) {
        if (path == null) {
            return false;
        }
        String p = path.replace('/', '\\');
        if (p.startsWith(DEVICE_PREFIX)) {
            return true;
        }
        String name = p.substring(p.lastIndexOf('\\') + 1);
        if (name.length() > 2 && name.charAt(1) == ':' && p.indexOf('\\') < 0) {
            name = name.substring(2);
        }
        return DEVICE_NAME.matcher(name.trim().toUpperCase(Locale.ROOT)).matches();
    }

    /**
     * Turns a path into its long form: made absolute, '/' turned into '\', and prefixed with
     * \\?\ (or \\?\UNC\ for \\server\share paths). A path already in that form is returned as is.
     */
    public static String createLongPath(String path) {
        if (path == null) {
            throw new NullPointerException("path");
        }
        String p = path.replace('/', '\\');
        if (p.startsWith(LONG_PREFIX) || p.startsWith(DEVICE_PREFIX)) {
            return p;
        }
        if (p.startsWith("\\\\")) {
            return LONG_UNC_PREFIX + p.substring(2);
        }
        if (!(p.length() >= 3 && Character.isLetter(p.charAt(0)) && p.charAt(1) == ':' && p.charAt(2) == '\\')) {
            // relative, drive-relative or rooted without a drive: resolve against this process
            p = new File(path).getAbsolutePath().replace('/', '\\');
            if (p.startsWith("\\\\")) {
                return LONG_UNC_PREFIX + removeDotSegments(p.substring(2));
            }
        }
        return LONG_PREFIX + removeDotSegments(p);
    }

    private static String removeDotSegments(String p) {
        int start = p.indexOf('\\') + 1;
        List<String> segs = new ArrayList<>();
        for (String seg : p.substring(start).split("\\\\")) {
            if (seg.equals("..")) {
                if (!segs.isEmpty()) {
                    segs.remove(segs.size() - 1);
                }
            } else if (!seg.equals(".") && !seg.isEmpty()) {
                segs.add(seg);
            }
        }
        return p.substring(0, start) + String.join("\\", segs);
    }
}
