/*
 * Snapshots the current OS, CPU and the user.name system property once at construction, then
 * answers platform and compatibility checks against that snapshot.
 */
package com.torrotix.air.agent.upgrade;

import com.torrotix.jpackfp.CPU;
import com.torrotix.jpackfp.CPUUtils;
import com.torrotix.jpackfp.ExeFingerprint;
import com.torrotix.jpackfp.OS;
import com.torrotix.jpackfp.OSUtils;

public class OSHelper {
    private final OS os;
    private final CPU cpu;
    private final String user;

    public OSHelper() {
        this.os = new OSUtils().getCurrent();
        this.cpu = new CPUUtils().getCurrent();
        this.user = System.getProperty("user.name");
    }

    public OS getOs() {
        return os;
    }

    public CPU getCpu() {
        return cpu;
    }

    /**
     * Matches only when both the fingerprint's OS and its CPU equal the detected ones; the same OS
     * with a different CPU is rejected.
     */
    public boolean isCompatibleExecutable(ExeFingerprint fingerprint) {
        return fingerprint.getOs() == getOs()
                && fingerprint.getCpu() == getCpu();
    }

    public boolean isLinux() {
        return getOs() == OS.LINUX;
    }

    public boolean isMac() {
        return getOs() == OS.MACOS;
    }

    public boolean isWindows() {
        return getOs() == OS.WINDOWS;
    }

    public boolean isAix() {
        return getOs() == OS.AIX;
    }

    public String getUser() {
        return user;
    }
}
