package com.torrotix.shell;

import java.io.File;
import java.util.Locale;

/**
 * Tells which operating system this JVM runs on, from the system properties os.name, os.arch and
 * os.version. Families: windows, win9x, winnt, os/2, netware, dos, mac, tandem, unix, vms (also
 * openvms), z/os, os/400.
 */
public final class Os {

    private static final String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.US);
    private static final String OS_ARCH = System.getProperty("os.arch").toLowerCase(Locale.US);
    private static final String OS_VERSION = System.getProperty("os.version").toLowerCase(Locale.US);
    private static final String PATH_SEP = File.pathSeparator;

    private Os() {
    }

    /**
     * @param family family name, case ignored.
     * @return true when this OS belongs to the family.
     * @throws IllegalArgumentException for an unknown family.
     */
    public static boolean isFamily(String family) {
        String f = family.toLowerCase(Locale.US);
        boolean isWindows = OS_NAME.contains("windows");
        boolean is9x = isWindows
                && (OS_NAME.contains("95") || OS_NAME.contains("98") || OS_NAME.contains("me")
                        || OS_NAME.contains("ce"));
        boolean isNetware = OS_NAME.contains("netware");
        boolean isMac = OS_NAME.contains("mac");
        boolean isVms = OS_NAME.contains("vms");

        switch (f) {
        case "windows":
            return isWindows;
        case "win9x":
            return is9x;
        case "winnt":
            return isWindows && !is9x;
        case "os/2":
            return OS_NAME.contains("os/2");
        case "netware":
            return isNetware;
        case "dos":
            return PATH_SEP.equals(";") && !isNetware;
        case "mac":
            return isMac;
        case "tandem":
            return OS_NAME.contains("nonstop_kernel");
        case "unix":
            return PATH_SEP.equals(":") && !isVms && (!isMac || OS_NAME.endsWith("x"));
        case "vms":
        case "openvms":
            return isVms;
        case "z/os":
            return OS_NAME.contains("z/os") || OS_NAME.contains("os/390");
        case "os/400":
            return OS_NAME.contains("os/400");
        default:
            throw new IllegalArgumentException("Unknown OS family \"" + family + "\"");
        }
    }

    /**
     * @param arch architecture name, case ignored.
     * @return true when os.arch equals it.
     */
    public static boolean isArch(String arch) {
        return OS_ARCH.equals(arch.toLowerCase(Locale.US));
    }

    /**
     * @param name OS name, case ignored.
     * @return true when os.name equals it.
     */
    public static boolean isName(String name) {
        return OS_NAME.equals(name.toLowerCase(Locale.US));
    }

    /**
     * @param version OS version, case ignored.
     * @return true when os.version equals it.
     */
    public static boolean isVersion(String version) {
        return OS_VERSION.equals(version.toLowerCase(Locale.US));
    }
}
