package com.torrotix.process.jdk7;

import java.io.File;

/**
 * Platform details needed to set up {@link ProcessBuilder} redirects.
 */
public class ProcessBuilderUtil {

    /**
     * @return a helper for this platform.
     */
    public static ProcessBuilderUtil newInstance() {
        return new ProcessBuilderUtil(File.separatorChar == '\\');
    }

    private final boolean windows;

    ProcessBuilderUtil(boolean windows) {
        this.windows = windows;
    }

    /**
     * @return the null device: reads give end of file, writes are discarded.
     */
    public File nullDeviceFile() {
        return new File(windows ? "NUL" : "/dev/null");
    }
}
