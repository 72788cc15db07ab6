/*
 * Starts a child process from a command list with its error output merged into standard output,
 * and a daemon thread waits for it to exit and maps the exit code through ShutdownReason.forCode.
 * isRunning and await report on that waiter thread rather than on the process directly. Only the
 * first reason recorded under the object lock is kept, so a forced destroy and a normal exit race,
 * and whichever sets it first wins.
 */
package com.torrotix.air.mw.monitor;

import com.torrotix.air.mw.common.ShutdownReason;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class WorkerProcess {
    private final Process process;
    private final Thread waitThread;
    private ShutdownReason reason;
    
    public WorkerProcess(List<String> command, File directory) throws IOException {
        // invariant: command is not null or empty
        if (command == null) {
            throw new NullPointerException("commandLine");
        }
        
        if (command.isEmpty()) {
            throw new IllegalArgumentException("commandLine");
        }
        
        // create the process
        ProcessBuilder builder = new ProcessBuilder();
        builder.command().addAll(command);
        builder.directory(directory);
        builder.redirectErrorStream(true);
        this.process = builder.start();
        
        // create a thread to wait for the process as it's synchronous
        this.waitThread = new Thread("ProcessWaiter") {
            @Override
            public void run() {
                try {
                    WorkerProcess.this.process.waitFor();
                    int code = WorkerProcess.this.process.exitValue();
                    ShutdownReason reason = ShutdownReason.forCode(code);
                    WorkerProcess.this.setShutdownReason(reason);
                }
                catch (InterruptedException swallow) {
                    // Restores the interrupt flag; the thread then ends without recording a
                    // reason, leaving whatever destroy set.
                    Thread.currentThread().interrupt();
                }
            }
        };
        this.waitThread.setDaemon(true);
        this.waitThread.start();
    }
    
    public boolean isRunning() {
        return this.waitThread.isAlive();
    }
    
    /**
     * Per Thread.join, millis of 0 waits without limit; true means the waiter has finished, which
     * also happens after an interrupt.
     */
    public boolean await(long millis) throws InterruptedException {
        this.waitThread.join(millis);
        return !this.waitThread.isAlive();
    }
    
    public synchronized void destroy() {
        // Set before killing the process so the exit code the waiter may still read cannot replace
        // it.
        setShutdownReason(ShutdownReason.MONITOR_FORCED_SHUTDOWN);
        process.destroy();
        this.waitThread.interrupt();
    }

    public InputStream getInputStream() {
        return process.getInputStream();
    }

    public OutputStream getOutputStream() {
        return process.getOutputStream();
    }

    /**
     * Because the error stream was merged at construction, this stream has nothing to read.
     */
    public InputStream getErrorStream() {
        return process.getErrorStream();
    }
    
    public synchronized ShutdownReason getShutdownReason() {
        ShutdownReason result = this.reason;
        // note: if set, the return value will not change
        if (result == null) {
            // RUNNING is reported until the first reason is stored.
            result = ShutdownReason.RUNNING;
        }
        
        return result;
    }
    
    private synchronized void setShutdownReason(ShutdownReason reason) {
        // only set the reason once
        if (this.reason == null) {
            this.reason = reason;
        }
    }
}
