package com.torrotix.commons.detection;

import com.torrotix.jpackfp.CPU;
import com.torrotix.jpackfp.CPUUtils;

import java.util.Locale;

/**
 * Tells the CPU architecture of this JVM as a normalized lower-case name: "x86_64", "x86",
 * "arm64", "arm", "ppc64le", "ppc64", "ppc", "s390x", else the lower-cased "os.arch". Runnable on
 * its own to print the name.
 */
public final class GetArch {

    private GetArch() {
    }

    public static String getArch() {
        String osArch = System.getProperty("os.arch", "");
        CPU cpu = new CPUUtils().getFromSystemProperty(osArch);
        if (cpu == CPU.UNKNOWN) {
            return osArch.trim().toLowerCase(Locale.US);
        }
        return cpu.name().toLowerCase(Locale.US);
    }

    public static void main(String[] args) {
        System.out.println(getArch());
    }
}
