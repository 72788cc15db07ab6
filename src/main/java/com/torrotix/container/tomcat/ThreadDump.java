/*
 * Writes the stacks of all live threads of this JVM, with their states, held monitors and
 * locks, in the style of jstack, and names the threads that are deadlocked.
 */
package com.torrotix.container.tomcat;

import java.io.PrintWriter;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Asks the platform ThreadMXBean, fetched once in the constructor and reused by every write call,
 * for a snapshot of all threads, requesting monitor and synchronizer details only where the JVM
 * supports them. Each thread is printed by writeThread as a header line followed by its frames
 * with lock notes, and a deadlock report closes the dump.
 */
public class ThreadDump {

    private final ThreadMXBean threads;

    public ThreadDump() {
        this.threads = ManagementFactory.getThreadMXBean();
    }

    /**
     * Writes the dump and flushes the writer.
     */
    public void write(PrintWriter out) {
        // Asking dumpAllThreads for locked monitors or synchronizers on a JVM without that support
        // throws UnsupportedOperationException, so these flags decide what is requested.
        boolean monitors = threads.isObjectMonitorUsageSupported();
        boolean synchronizers = threads.isSynchronizerUsageSupported();
        ThreadInfo[] infos = threads.dumpAllThreads(monitors, synchronizers);

        for (ThreadInfo info : infos) {
            // Null entries in the snapshot are skipped rather than printed.
            if (info != null) {
                writeThread(out, info);
            }
        }

        // findDeadlockedThreads also sees cycles on ownable synchronizers but needs synchronizer
        // support; the fallback finds cycles on object monitors only. Either returns null when
        // there is no deadlock.
        long[] deadlocked = synchronizers ? threads.findDeadlockedThreads() : threads.findMonitorDeadlockedThreads();
        if (deadlocked != null && deadlocked.length > 0) {
            out.println("Deadlocked threads:");
            // getThreadInfo returns null for a thread that has ended since detection, hence the
            // check below; each line pairs the awaited lock with its owner.
            for (ThreadInfo info : threads.getThreadInfo(deadlocked)) {
                if (info != null) {
                    out.println("  \"" + info.getThreadName() + "\" Id=" + info.getThreadId()
                            + " waiting for " + info.getLockName()
                            + " held by \"" + info.getLockOwnerName() + "\" Id=" + info.getLockOwnerId());
                }
            }
            out.println();
        }
        // The writer is flushed but not closed, so the caller still owns it.
        out.flush();
    }

    /**
     * Example header: "main" Id=1 prio=5 RUNNABLE (in native); lock and owner parts appear only
     * when the thread waits on something.
     */
    private static void writeThread(PrintWriter out, ThreadInfo info) {
        StringBuilder header = new StringBuilder();
        header.append('"').append(info.getThreadName()).append("\" Id=").append(info.getThreadId());
        if (info.isDaemon()) {
            header.append(" daemon");
        }
        header.append(" prio=").append(info.getPriority());
        header.append(' ').append(info.getThreadState());
        if (info.getLockName() != null) {
            header.append(" on ").append(info.getLockName());
        }
        if (info.getLockOwnerName() != null) {
            header.append(" owned by \"").append(info.getLockOwnerName())
                    .append("\" Id=").append(info.getLockOwnerId());
        }
        if (info.isSuspended()) {
            header.append(" (suspended)");
        }
        if (info.isInNative()) {
            header.append(" (in native)");
        }
        out.println(header);

        StackTraceElement[] stack = info.getStackTrace();
        MonitorInfo[] lockedMonitors = info.getLockedMonitors();
        // Index i is the stack depth that MonitorInfo.getLockedStackDepth reports, so each locked
        // monitor prints under the frame that took it.
        for (int i = 0; i < stack.length; i++) {
            out.println("\tat " + stack[i]);
            // Only the top frame gets the blocked or waiting note, since that is where the thread
            // is parked; a lock reported in any other state is not printed.
            if (i == 0 && info.getLockInfo() != null) {
                switch (info.getThreadState()) {
                case BLOCKED:
                    out.println("\t-  blocked on " + info.getLockInfo());
                    break;
                case WAITING:
                case TIMED_WAITING:
                    out.println("\t-  waiting on " + info.getLockInfo());
                    break;
                default:
                    break;
                }
            }
            // lockedMonitors is empty when monitor usage was not requested, so no lines appear
            // then.
            for (MonitorInfo mi : lockedMonitors) {
                if (mi.getLockedStackDepth() == i) {
                    out.println("\t-  locked " + mi);
                }
            }
        }

        // This array is empty when synchronizers were not requested, which skips the whole
        // section.
        LockInfo[] lockedSynchronizers = info.getLockedSynchronizers();
        if (lockedSynchronizers.length > 0) {
            out.println();
            out.println("\tLocked ownable synchronizers:");
            for (LockInfo li : lockedSynchronizers) {
                out.println("\t- " + li);
            }
        }
        // The blank line separates one thread from the next.
        out.println();
    }
}
