/*
 * Writes facts about the running JVM and host to the log, for diagnosing problems from a log file
 * alone: at startup the Java, operating system, process and memory facts, and memory use again at
 * shutdown or restart.
 */
package com.torrotix.air.diagnostics.logging;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public final class DiagnosticLoggingUtil {
    private static final Logger log = Logger.getLogger(DiagnosticLoggingUtil.class);

    private static final long MB = 1024L * 1024L;

    private DiagnosticLoggingUtil() {
    }

    /**
     * Logs the Java runtime, operating system, process, locale and memory facts.
     */
    public static void logStartup() {
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        log.info("Java Version: " + System.getProperty("java.version")
            + " (" + System.getProperty("java.vendor") + ")");
        log.info("Java VM: " + System.getProperty("java.vm.name") + " "
            + System.getProperty("java.vm.version"));
        log.info("Java Home: " + System.getProperty("java.home"));
        log.info("JVM Arguments: " + runtime.getInputArguments());
        log.info("OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version")
            + " (" + System.getProperty("os.arch") + ")");
        log.info("Process: " + runtime.getName());
        log.info("User: " + System.getProperty("user.name"));
        log.info("Working Directory: " + System.getProperty("user.dir"));
        log.info("Available Processors: " + Runtime.getRuntime().availableProcessors());
        log.info("Default Charset: " + Charset.defaultCharset()
            + ", file.encoding: " + System.getProperty("file.encoding"));
        log.info("Default Locale: " + Locale.getDefault()
            + ", Time Zone: " + TimeZone.getDefault().getID());
        logJVMMemoryUsage();
    }

    /**
     * Logs heap and non-heap use of the JVM and its limits.
     */
    public static void logJVMMemoryUsage() {
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        Runtime rt = Runtime.getRuntime();
        log.info("JVM Heap: " + describe(memory.getHeapMemoryUsage()));
        log.info("JVM Non-Heap: " + describe(memory.getNonHeapMemoryUsage()));
        log.info(String.format("JVM Memory: max=%dMB total=%dMB free=%dMB",
            rt.maxMemory() / MB, rt.totalMemory() / MB, rt.freeMemory() / MB));
    }

    private static String describe(MemoryUsage usage) {
        return String.format("used=%dMB committed=%dMB max=%s",
            usage.getUsed() / MB, usage.getCommitted() / MB,
            usage.getMax() < 0 ? "undefined" : (usage.getMax() / MB) + "MB");
    }
}
