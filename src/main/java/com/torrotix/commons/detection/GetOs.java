package com.torrotix.commons.detection;

import com.torrotix.jpackfp.OS;
import com.torrotix.jpackfp.OSUtils;

import java.util.Locale;

/**
 * Tells the operating system family of this JVM as a lower-case name: "windows", "linux", "macos",
 * "aix", else the lower-cased "os.name". Runnable on its own to print the name.
 */
public final class GetOs {

    private GetOs() {
    }

    public static String getOs() {
        String osName = System.getProperty("os.name", "");
        OS os = new OSUtils().getFromSystemProperty(osName);
        if (os == OS.UNKNOWN) {
            return osName.trim().toLowerCase(Locale.US);
        }
        return os.name().toLowerCase(Locale.US);
    }

    public static void main(String[] args) {
        System.out.println(getOs());
    }
}
