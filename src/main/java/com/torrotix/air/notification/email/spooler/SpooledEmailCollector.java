/*
 * Runs the collector loop on its own daemon thread. Each pass lists ready spool directories,
 * queues one Emailer per directory on a fixed pool of daemon sender threads, and waits on a shared
 * CountDownLatch until all have finished. It then drains the ErrorHandler, logs each failure,
 * deletes the directories that cannot be sent (a mail the server was not reached for stays for
 * the next pass) and sleeps for the configured pause, so a new round never begins while the previous
 * one is still sending. start must be called once before anything runs. shutdown clears the
 * running flag and interrupts the thread, which ends the loop through InterruptedException,
 * cancels queued work and shuts the pool down.
 */
package com.torrotix.air.notification.email.spooler;

import com.torrotix.air.notification.NotificationException;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.mail.MessagingException;
import javax.mail.SendFailedException;

import org.apache.log4j.Logger;

/**
 * Main email-sending thread. Periodically collects ready spooled emails from the
 * spool directory and sends them in parallel on a pool of sender threads.
 */
public class SpooledEmailCollector implements Runnable {
    private static final Logger log = Logger.getLogger(SpooledEmailCollector.class);
    /**
     * Shared across instances, so each collector gets a distinct number for its thread names and
     * log lines.
     */
    private static final AtomicLong cycleCounter = new AtomicLong();
    private final long cycle;

    private final ErrorHandler errorHandler;
    private final EmailerFactory emailerFactory;
    private final AtomicLong sendCounter;
    /**
     * Futures of the current round, touched only by the collector thread; cleared after each round
     * and cancelled on shutdown.
     */
    private final List<Future<?>> inProgress;
    private final ExecutorService executor;
    private final CountDownLatch started;
    private final Thread thread;
    private final long pause;
    private final File workDir;

    /**
     * Volatile because shutdown writes it from a caller thread while the loop thread reads it.
     */
    private volatile boolean running;

    SpooledEmailCollector(
            EmailSpoolManager spoolManager,
            ErrorHandler errorHandler, EmailerFactory emailerFactory) {
        this.errorHandler = Objects.requireNonNull(errorHandler);
        this.emailerFactory = Objects.requireNonNull(emailerFactory);
        this.sendCounter = new AtomicLong();
        this.started = new CountDownLatch(1);
        this.inProgress = new ArrayList<>();

        this.cycle = cycleCounter.incrementAndGet();
        
        // Thread pool of daemon sender threads, sized by the maximum number of concurrent sends
        this.executor = Executors.newFixedThreadPool(
                spoolManager.getMaxSendingThreads(),
                new NamedThreadFactory(String.format("email-sender-%d", this.cycle),
                        NamedThreadFactory.ThreadMode.DAEMON));

        this.thread = new Thread(this, String.format("email-collector-%d", this.cycle));
        this.thread.setDaemon(true);
        this.pause = spoolManager.getCollectorPauseMillis();
        this.workDir = spoolManager.getWorkingDir();
            
        if (log.isDebugEnabled()) {
            log.debug(String.format("Configured (%d)", this.cycle));
        }
    }

    /**
     * Sets the flag before starting the thread, so the loop's first check sees true.
     */
    public synchronized void start() {
        this.running = true;
        this.thread.start();
        log.info(String.format("Collector started (%d)", this.cycle));
    }

    public synchronized void shutdown() {
        // A thread that never started or has already ended is left alone, so calling shutdown
        // before start does nothing.
        if (this.thread.isAlive()) {
            this.running = false;
            // The interrupt breaks out of Thread.sleep or latch.await, which the loop reports as
            // InterruptedException.
            this.thread.interrupt();
        }
    }

    @Override
    public void run() {
        try {
            this.started.countDown();
            runLoop();
        }
        catch (InterruptedException e) {
            if (log.isDebugEnabled()) {
                log.debug(String.format(
                    "Worker interrupted (%d): running=%s",
                    this.cycle, this.running),
                e);
            }
        }
        catch (Throwable t) {
            log.fatal(String.format(
                "Fatal exception in collector loop (%d)", this.cycle), t);
        }
        finally {
            // Runs on every exit path, including fatal errors, so the sender pool is always shut
            // down.
            completeShutdown();
            log.info(String.format("Collector shutdown (%d)", this.cycle));
        }
    }

    long getSends() {
        return sendCounter.longValue();
    }

    boolean isAlive() {
        return this.thread.isAlive();
    }

    void awaitStart(long timeout, TimeUnit unit)
            throws InterruptedException {
        this.started.await(timeout, unit);
    }

    void awaitShutdown(long timeout, TimeUnit unit)
            throws InterruptedException {
        this.thread.join(unit.toMillis(timeout));
    }

    private void runLoop()
            throws InterruptedException {
        // Example with the 10000 ms pause: a round that takes 3 s starts the next scan about 13 s
        // after the previous one.
        while (this.running) {
            try {
                sendEmails(getReadySpooledMails());
            }
            catch (InterruptedException e) {
                // Needs to stop
                throw e;
            }
            catch (Exception e) {
                // Don't die - keep trying
                log.error(String.format(
                    "Non-fatal exception in collector loop; continuing execution (%d)",
                    this.cycle), e);
            }

            if (log.isDebugEnabled()) {
                log.debug(String.format(
                        "Sleeping for %ds... (%d)",
                        this.pause / 1000L, this.cycle));
            }
            Thread.sleep(pause);
        }
    }

    private void completeShutdown() {
        // Maybe we should block until these finish, but that could keep things
        // alive for a long time...need to discuss what should be done
        for (Future<?> future : this.inProgress) {
            // Passing false lets running sends finish; only tasks still waiting in the pool are
            // kept from starting.
            future.cancel(false);
        }
        this.executor.shutdown();
    }

    // Runs a round of emails, one per spooled email directory. Returns when all finish.
    private void sendEmails(List<File> dirs)
            throws InterruptedException {
        if (dirs.isEmpty()) {
            return;
        }
        // One count per directory; each Emailer counts down in its finally block, so await returns
        // only after every worker in this round has ended.
        CountDownLatch latch = new CountDownLatch(dirs.size());

        for (File dir : dirs) {
            if (log.isDebugEnabled()) {
                log.debug(String.format(
                    "Queuing email (%d): dir=[%s]",
                    this.cycle, dir));
            }
            Emailer emailer = this.emailerFactory.create(latch, dir);
            this.inProgress.add(this.executor.submit(emailer));
            // Counts emails queued, whether or not they are sent later.
            this.sendCounter.incrementAndGet();
        }

        log.debug(String.format("Waiting for all emails to send (%d)", this.cycle));
        latch.await();
        this.inProgress.clear();
        processErrors();
    }

    private void processErrors() {
        // Copy, then reset; all workers of the round are done at this point, so no error can be
        // added between the two calls.
        List<Error> errors = this.errorHandler.getErrors();
        this.errorHandler.reset();
        if (!errors.isEmpty()) {
            log.info(String.format("Sending errors (%d): %d", this.cycle, errors.size()));
            for (Error error : errors) {
                File failedEmailDir = error.getSpooledEmailDir();
                // A mail the server could not be reached for (bad host, refused login) stays
                // spooled and is tried again on the next pass. One the server refused (addresses,
                // content) or that cannot be read is deleted: a retry cannot succeed and could
                // repeat it to the recipients it did reach.
                if (!isRetried(error.getError())) {
                    new RestoredEmail(failedEmailDir).delete();
                }

                String msg = String.format("%s (%d)", error.getError().getMessage(), this.cycle);
                // The stack trace is logged only when debug logging is on.
                if (log.isDebugEnabled()) {
                    log.error(msg, error.getError());
                }
                else {
                    log.error(msg);
                }
            }
        }
        else {
            log.info(String.format("All emails sent successfully (%d)", this.cycle));
        }
    }

    /**
     * EmailService passes the transport's failure on only as the text of its cause.
     */
    private static boolean isRetried(Throwable error) {
        return error instanceof NotificationException && error.getCause() instanceof MessagingException
                && !String.valueOf(error.getCause().getMessage()).contains(SendFailedException.class.getSimpleName());
    }

    /**
     * Finds, filters by ready, and orders spooled mails by last modification.
     */
    private List<File> getReadySpooledMails() {
        // listFiles returns null when the working directory is missing or unreadable, which is
        // treated as nothing to send.
        File[] array = this.workDir.listFiles(this::isReady);
        if (array == null || array.length == 0) {
            return Collections.emptyList();
        }

        List<File> dirs = Arrays.asList(array);
        if (log.isDebugEnabled()) {
            log.debug(String.format(
                "Found ready emails (%d): %d",
                this.cycle, dirs.size()));
        }
        // Orders oldest first by the directory's modification time, so earlier spools are queued
        // first; the list from Arrays.asList allows sorting in place.
        dirs.sort(this::compareLastModified);
        return dirs;
    }

    private int compareLastModified(File first, File second) {
        return Long.compare(first.lastModified(), second.lastModified());
    }

    private boolean isReady(File file) {
        // A directory counts only once its _ready marker exists, and the sender writes that marker
        // after the message file.
        return file.isDirectory() && new File(file, EmailSpoolManager.READY_FILE_NAME).exists();
    }
}
