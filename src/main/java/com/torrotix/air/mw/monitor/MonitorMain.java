package com.torrotix.air.mw.monitor;

import com.torrotix.air.mw.common.ShutdownReason;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Entry point of the monitor process of an agent in the old (monitor and worker) layout. It starts
 * the worker with the command in the worker args file, restarts it when it exits to restart or
 * upgrade (re-reading the args file, which an upgrade may have changed), and shuts it down when
 * the shutdown signal file appears or the monitor itself is stopped.
 * <p>
 * Arguments: [worker args file] [working directory of the worker]; defaults "worker-args.conf"
 * and the current directory. The shutdown signal file is ../var/shutdown, relative to the
 * working directory (the agent's bin directory).
 */
public final class MonitorMain {
    private static final Logger log = Logger.getLogger(MonitorMain.class);

    static final String DEFAULT_ARGS_FILE = "worker-args.conf";
    static final String SHUTDOWN_SIGNAL_FILE = "../var/shutdown";
    private static final long MAX_SHUTDOWN_DELAY = 60000L;
    private static final long SIGNAL_POLL_INTERVAL = 2000L;
    private static final long RESTART_DELAY = 5000L;

    private MonitorMain() {
    }

    public static void main(String[] args) throws Exception {
        File argsFile = new File(args.length > 0 ? args[0] : DEFAULT_ARGS_FILE);
        File workerDir = new File(args.length > 1 ? args[1] : ".");
        File shutdownSignal = new File(SHUTDOWN_SIGNAL_FILE);
        System.exit(run(argsFile, workerDir, shutdownSignal));
    }

    /**
     * Runs workers until one ends for good.
     *
     * @return the exit code for the monitor process
     */
    static int run(File argsFile, File workerDir, File shutdownSignal) throws IOException, InterruptedException {
        final boolean[] shutdownRequested = { false };
        FileWatcher watcher = new FileWatcher(SIGNAL_POLL_INTERVAL);
        watcher.addFile(shutdownSignal);

        for (;;) {
            List<String> command = Arguments.read(argsFile);
            if (command.isEmpty()) {
                throw new IOException("No worker command in " + argsFile.getAbsolutePath());
            }
            final Monitor monitor = new Monitor(command, workerDir, System.out, MAX_SHUTDOWN_DELAY);
            FileWatcherListener listener = new FileWatcherListener() {
                @Override
                public void fileExists(File file) {
                    log.info("Shutdown signal found: " + file.getAbsolutePath());
                    synchronized (shutdownRequested) {
                        shutdownRequested[0] = true;
                    }
                    if (!file.delete()) {
                        log.warn("Could not remove shutdown signal file " + file.getAbsolutePath());
                    }
                    monitor.shutdownWorker();
                }
            };
            Thread hook = new Thread(() -> {
                log.info("Monitor stopping; shutting down worker");
                monitor.shutdownWorker();
                try {
                    monitor.waitForWorkerShutdown(MAX_SHUTDOWN_DELAY);
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                monitor.terminateWorker();
            }, "monitor-shutdown");

            log.info("Starting worker: " + command);
            monitor.startWorker();
            watcher.addFileWatcherListener(listener);
            Runtime.getRuntime().addShutdownHook(hook);
            ShutdownReason reason;
            try {
                reason = monitor.waitForWorkerShutdown();
            }
            finally {
                watcher.removeFileWatcherListener(listener);
                try {
                    Runtime.getRuntime().removeShutdownHook(hook);
                }
                catch (IllegalStateException shuttingDown) {
                    // The JVM is already shutting down and runs the hook.
                }
            }
            log.info("Worker ended: reason=" + reason);

            synchronized (shutdownRequested) {
                if (shutdownRequested[0]) {
                    return 0;
                }
            }
            switch (reason) {
            case MONITOR_INITIATED_SHUTDOWN:
            case WORKER_INITIATED_SHUTDOWN:
                return 0;
            case MONITOR_INITIATED_UPGRADE:
            case WORKER_INITIATED_RESTART:
            case WORKER_INITIATED_UPGRADE:
                break;
            case FATAL_ERROR:
                return reason.getCode();
            default:
                // Crashed or killed: start it again after a pause, so a worker failing at start
                // does not spin.
                Thread.sleep(RESTART_DELAY);
                break;
            }
        }
    }
}
