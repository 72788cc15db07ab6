/*
 * Runs a daemon thread that prints, once per interval, an overall progress line from
 * KeyRotateStats and, when a current table is set, a line for that table. SleepTimer paces the
 * loop and lets finish() end it early: stop() sets the flag and wakes the waiting sleep, run()
 * then exits, and finish() joins the thread. An interval of zero disables the printer and turns
 * start() and finish() into no-ops; negative intervals are rejected.
 */
package com.torrotix.ds.tools.keyrotate;

import static java.util.Objects.requireNonNull;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

class StatusPrinter extends Thread {

    static class SleepTimer {
        private final long intervalMillis;
        private boolean done;

        SleepTimer(long intervalMillis) {
            this.intervalMillis = intervalMillis;
            if (intervalMillis < 0) {
                throw new IllegalArgumentException("intervalMillis=" + intervalMillis);
            }
        }

        boolean isDisabled() {
            return intervalMillis == 0;
        }

        synchronized void stop() {
            done = true;
            notifyAll();
        }

        /**
         * Returns true when the full interval elapsed and false once stopped; the loop waits again
         * after early or spurious wakeups until the deadline passes.
         */
        synchronized boolean sleep() throws InterruptedException { 
            if (isDisabled()) {
                return false;
            }

            long now = nowMillis();
            final long deadline = now + intervalMillis;

            while (!done && now < deadline) {
                wait(deadline - now);
                now = nowMillis();
            }

            return !done;
        }

        /**
         * Derived from nanoTime, so pacing follows a monotonic clock rather than wall time.
         */
        private long nowMillis() {
            return TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
        }
    }

    private final KeyRotateStats stats;
    private final PrintStream out;
    private final SleepTimer sleepTimer;
    private volatile long startTime;
    /**
     * Set from other threads and read here, hence volatile; null means only the overall line is
     * printed.
     */
    private volatile String currentTable;

    StatusPrinter(KeyRotateStats stats, PrintStream out, long intervalMillis) { 
        this(stats, out, new SleepTimer(intervalMillis));
    }

    StatusPrinter(KeyRotateStats stats, PrintStream out, SleepTimer sleepTimer) {
        this.stats = requireNonNull(stats);
        this.out = requireNonNull(out);
        this.sleepTimer = requireNonNull(sleepTimer);
        setName("status-printer");
        setDaemon(true);
    }

    @Override
    public synchronized void start() {
        if (sleepTimer.isDisabled()) {
            return;
        }
        setStartTime(System.nanoTime());
        super.start();
    }

    void setStartTime(long nanos) {
        this.startTime = nanos;
    }

    long getStartTime() {
        return startTime;
    }

    void setCurrentTable(String table) {
        this.currentTable = table;
    }

    String getCurrentTable() {
        return this.currentTable;
    }

    void printStatus(long now) {
        final long t = now - getStartTime();

        final String time = formatDuration(t);
        // The padding matches the width of the time text so the table line lines up under the
        // overall line; the table-name padding does the same for the counts on the overall line.
        final char[] timePaddingArray = new char[time.length()];
        Arrays.fill(timePaddingArray, ' ');
        final String timePadding = new String(timePaddingArray);

        final String table = getCurrentTable();
        KeyRotateStats.TableStats tableStats = null;
        String tablePadding = "";
        if (table != null) {
            tableStats = stats.getTableStats(table);
            final char[] tablePaddingArray = new char[table.length()];
            Arrays.fill(tablePaddingArray, ' ');
            tablePadding = new String(tablePaddingArray);
        }

        // Locks the stream so both lines come out together with respect to other writers that lock
        // it too.
        synchronized (out) {
            out.printf(
                "%s Overall: %s rows: read=%d updated=%d; keys: refs=%d replaced=%d%n",
                time, tablePadding,
                stats.getRowReads(), stats.getRowUpdates(),
                stats.getKeyReferences(), stats.getKeyReplacements()
            );

            if (tableStats != null) {
                out.printf(
                    "%s   Table: %s rows: read=%d updated=%d; keys: refs=%d replaced=%d%n",
                    timePadding, tableStats.getTable(),
                    tableStats.getRowReads(), tableStats.getRowUpdates(),
                    tableStats.getKeyReferences(), tableStats.getKeyReplacements()
                );
            }
        }
    }

    /**
     * Example: 90061 seconds' worth of nanos gives 1 day, 1 hour, 1 minute and 1 second, printed
     * as 1:01:01:01.
     */
    String formatDuration(long nanos) {
        long sec = nanos / (1000 * 1000 * 1000);
        long min = sec / 60; sec %= 60;
        long hou = min / 60; min %= 60;
        long day = hou / 24; hou %= 24;

        return String.format("%01d:%02d:%02d:%02d", day, hou, min, sec);
    }

    void finish() throws InterruptedException {
        if (sleepTimer.isDisabled()) {
            return;
        }
        sleepTimer.stop();
        join();
    }

    @Override
    public void run() {
        try {
            while (sleepTimer.sleep()) {
                printStatus(System.nanoTime());
            }
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag and lets the thread end.
            interrupt();
        }
    }
}
